package com.garrobex.bbsis.sync;

import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.os.IBinder;

import com.garrobex.pimbase.service.SyncAdapterServiceBase;

/**
 * Hosts one sync adapter for the whole process: a subclass creates it in onCreate, under syncLock,
 * and the system binds to it.
 */
public abstract class BaseSyncService extends SyncAdapterServiceBase {
    protected static final Object syncLock = new Object();
    protected static TwitterSyncAdapter syncManager;

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {
        return syncManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncManager.getSyncAdapterBinder();
    }
}
