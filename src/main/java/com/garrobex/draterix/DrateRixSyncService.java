/*
 * Hosts a sync adapter created once and shared across service instances, and hands its binder to
 * the framework. When started with a command, it checks runtime permissions through
 * ConciergeManager, passing a pending intent that restarts the service. If the permissions are
 * granted and the intent carries a SyncRequest, the request is submitted and the service stops
 * itself; if they are missing, the service stops right away.
 */
package com.garrobex.draterix;

import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncRequest;
import android.os.IBinder;

import common.AppLogger;
import common.PendingIntentFlags;

import app.draterix.sync.DrateRixSyncAdapter;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.pimbase.service.SyncAdapterServiceBase;

/**
 * The implementation of a contacts-related sync service, simply delegating the framework called methods to the associated
 * {@link DrateRixSyncAdapter}.
 */
public class DrateRixSyncService extends SyncAdapterServiceBase {
    /**
     * Static and guarded by SYNC_ADAPTER_LOCK, so concurrent callers create only one adapter.
     */
    private static DrateRixSyncAdapter syncAdapter;
    private static final Object SYNC_ADAPTER_LOCK = new Object();
    ContentResolver contentResolver;

    public DrateRixSyncService() {
        contentResolver = null;
    }

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {
        synchronized (SYNC_ADAPTER_LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new DrateRixSyncAdapter(getApplicationContext(), true);
            }
        }
        return syncAdapter;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        AppLogger.verbose("DrateRixSyncService", "onBind()");
        // Relies on onCreate having called getSyncAdapter, since onDestroy resets the field to
        // null.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contentResolver = getContentResolver();
        getSyncAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that the next onCreate builds a fresh adapter.
        syncAdapter = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is replaced by one aimed at this service, so the permission pending intent
        // always has a target.
        Intent intentToUseForPermissions = intent != null ? intent : new Intent(this, getClass());
        PendingIntent permissionGrantedPendingIntent = PendingIntent.getService(this, 0, intentToUseForPermissions,
                PendingIntentFlags.getFlags(0));
        if (ConciergeManager.getInstance()
                .checkPermissionsWithIntent(this, permissionGrantedPendingIntent, intentToUseForPermissions)
                .isGranted()) {
            // A granted start without a SyncRequest extra neither requests a sync nor stops the
            // service.
            if (intent != null) {
                SyncRequest syncRequest = intent.getParcelableExtra("__SYNC_REQUEST__");
                if (syncRequest != null) {
                    AppLogger.info("DrateRixSyncService", "Permissions granted, requesting sync");
                    ContentResolver.requestSync(syncRequest);
                    stopSelf(startId);
                }
            }
        } else {
            AppLogger.warn("DrateRixSyncService", "Missing runtime permissions, stopping service");
            stopSelf(startId);
        }
        // The base class decides the restart behaviour in every branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
