/*
 * Gives the sync framework a tasks adapter, making one TasksSyncAdapter on first request under a
 * static lock and reusing it for all instances of this service.
 */
package com.garrobex.email.service;

import android.content.AbstractThreadedSyncAdapter;

import app.sync2.TasksSyncAdapter;

/**
 * <p>
 * Service for syncing Unified accounts via Android's Sync Framework.
 */
public class UnifiedTaskSyncService extends UnifiedSyncServiceBase {

    private static AbstractThreadedSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {

        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new TasksSyncAdapter(getApplicationContext());
            }
        }
        return syncAdapter;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // With the reference cleared, getSyncAdapter builds a new adapter on its next call.
        syncAdapter = null;
    }
}
