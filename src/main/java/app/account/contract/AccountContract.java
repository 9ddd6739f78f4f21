package app.account.contract;

import android.net.Uri;

/**
 * The secure email settings of each account, kept by the secure message provider ("settings"
 * table, one row per account_id).
 */
public final class AccountContract {
    public static final Uri contentUri = Uri.parse("content://com.garrobex.securemessage.provider/settings");

    private AccountContract() {
    }
}
