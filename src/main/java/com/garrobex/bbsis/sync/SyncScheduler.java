package com.garrobex.bbsis.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import app.galsarel.provider.MessageContract;

/**
 * Asks the system's sync manager to sync a Twitter account into the message provider. Its sync
 * adapter (TwitterSyncService in this package) hands each sync to the Twitter sync service.
 */
public final class SyncScheduler {

    /**
     * A user-asked sync: manual, so it is a full sync, and expedited, so it is not taken for an
     * automatic hub refresh.
     */
    public static void triggerSync(Account account) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, MessageContract.AUTHORITY, extras);
    }

    /**
     * For a newly signed-in account: makes it syncable, with automatic syncs on, then syncs it.
     */
    public static void createAndTriggerSync(Account account) {
        ContentResolver.setIsSyncable(account, MessageContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, MessageContract.AUTHORITY, true);
        triggerSync(account);
    }

    private SyncScheduler() {
    }
}
