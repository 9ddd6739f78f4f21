package com.garrobex.gravatar.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Asks the sync manager to run the Gravatar contacts sync for each Gravatar account.
 */
public final class SyncController {

    public static final String ACCOUNT_TYPE = "com.garrobex.gravatar";

    private SyncController() {
    }

    public static void requestSync(Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }

    /** Whether a Gravatar sync is running. */
    public static boolean isSyncing(Context context) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY)) {
                return true;
            }
        }
        return false;
    }
}
