package davsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

/**
 * Keeps the DAV provider's accounts in step with the system's DAV accounts.
 */
public final class CalDavSyncManager {

    private static final Uri ACCOUNT_URI = Uri.parse("content://com.garrobex.dav.provider/account");

    /**
     * Deletes the DAV accounts whose system account (name = emailAddress, type = type) is gone.
     */
    public static void onAccountChanged(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(ACCOUNT_URI,
                new String[] {"_id", "emailAddress", "type"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                final Account account = new Account(cursor.getString(1), cursor.getString(2));
                if (!Arrays.asList(accountManager.getAccountsByType(account.type)).contains(account)) {
                    resolver.delete(ContentUris.withAppendedId(ACCOUNT_URI, cursor.getLong(0)),
                            null, null);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
