package com.garrobex.email.account.activity.setup;

import android.content.Context;
import android.content.Intent;

/**
 * The request to bring an account's device security up to its policy, the same one the account
 * notifications send (action UPDATE_SECURITY).
 */
public final class AccountSecurity {
    private AccountSecurity() {
    }

    public static Intent createSecurityIntent(Context context, long accountId, boolean showDialog) {
        Intent intent = new Intent("com.garrobex.emailservices.account.security.UPDATE_SECURITY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("ACCOUNT_ID", accountId);
        intent.putExtra("SHOW_DIALOG", showDialog);
        return intent;
    }
}
