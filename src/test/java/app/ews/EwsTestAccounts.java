package app.ews;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.MessageContract;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;

/** Adds an e-mail account "me@example.com" the way account setup does, for the EWS job tests. */
final class EwsTestAccounts {
    private EwsTestAccounts() {
    }

    static long insert(Context context) {
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("displayName", "Ews");
        values.put("emailAddress", "me@example.com");
        long accountId = ContentUris.parseId(resolver.insert(Account.accountUri, values));
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
        return accountId;
    }
}
