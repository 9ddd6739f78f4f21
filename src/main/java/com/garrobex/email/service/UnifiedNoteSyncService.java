/*
 * Hands the sync framework a notes adapter, creating a single NotesSyncAdapter on first request
 * under a static lock and sharing it through a static field.
 */
package com.garrobex.email.service;

import android.content.AbstractThreadedSyncAdapter;

import app.sync2.NotesSyncAdapter;

/**
 * <p>
 * Service for syncing Unified accounts via Android's Sync Framework.
 */
public class UnifiedNoteSyncService extends UnifiedSyncServiceBase {

    private static AbstractThreadedSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {

        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new NotesSyncAdapter(getApplicationContext());
            }
        }
        return syncAdapter;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Clearing the shared reference means the next request builds a new adapter.
        syncAdapter = null;
    }
}
