/*
 * Supplies the sync framework with an email adapter, lazily building one EmailSyncAdapter under a
 * static lock and reusing it for all later requests from any instance.
 */
package com.garrobex.email.service;

import android.content.AbstractThreadedSyncAdapter;

import app.sync2.EmailSyncAdapter;

/**
 * <p>
 * Service for syncing Unified accounts via Android's Sync Framework.
 */
public class UnifiedEmailSyncService extends UnifiedSyncServiceBase {

    private static AbstractThreadedSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {

        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new EmailSyncAdapter(getApplicationContext());
            }
        }
        return syncAdapter;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Resetting the static field forces getSyncAdapter to create a new adapter next time.
        syncAdapter = null;
    }
}
