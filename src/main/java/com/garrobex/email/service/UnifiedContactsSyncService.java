/*
 * Gives the sync framework a contacts adapter, created once on first request under a static lock
 * and kept in a static field shared by all instances of this service.
 */
package com.garrobex.email.service;

import android.content.AbstractThreadedSyncAdapter;

import app.sync2.ContactsSyncAdapter;

/**
 * <p>
 * Service for syncing Unified accounts via Android's Sync Framework.
 */
public class UnifiedContactsSyncService extends UnifiedSyncServiceBase {

    private static AbstractThreadedSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {

        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext());
            }
        }
        return syncAdapter;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Once cleared, the next bind creates a fresh ContactsSyncAdapter.
        syncAdapter = null;
    }
}
