/*
 * Gives the Android sync framework a calendar adapter, building one CalendarSyncAdapter on first
 * request under a static lock and sharing it across every instance of this service.
 */
package com.garrobex.email.service;

import android.content.AbstractThreadedSyncAdapter;

import app.sync2.CalendarSyncAdapter;

/**
 * <p>
 * Service for syncing Unified accounts via Android's Sync Framework.
 */
public class UnifiedCalendarSyncService extends UnifiedSyncServiceBase {

    private static AbstractThreadedSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {

        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new CalendarSyncAdapter(getApplicationContext());
            }
        }
        return syncAdapter;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Dropping the static reference makes the next getSyncAdapter call build a new adapter.
        syncAdapter = null;
    }
}
