/*
 * Hosts a SyncAdapter for the sync framework and also accepts start commands carrying a
 * SyncRequest. A request is passed to ContentResolver only after a runtime permission check
 * passes. The adapter is static, so all instances of the service in the process bind to the same
 * one.
 */
package com.garrobex.lib.belnono;

import app.sync.SyncAdapter;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncRequest;
import android.os.IBinder;

import app.common.Logger2;
import common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;

@SuppressLint("Registered")
public class SyncService extends Service {
    /**
     * Guards the lazy creation below, so two onCreate calls cannot each build an adapter.
     */
    private static final Object syncLock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run, which the service lifecycle ensures before any bind.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Intent requestIntent;
        if (intent != null) {
            requestIntent = intent;
        } else {
            // The system may restart a service with a null intent, so an explicit intent to this
            // class is built and a PendingIntent can still be made for the permission check.
            requestIntent = new Intent(this, getClass());
        }

        final PendingIntent filterIntent = PendingIntent.getService(this, 0, requestIntent, PendingIntentFlags.flagsFor(0));

        // The request extra is read only when permission is granted; without permission the
        // service stops at once.
        if (ConciergeManager.getInstance().checkPermissionsWithIntent(this, filterIntent, requestIntent).isGranted()) {
            if (intent != null) {
                SyncRequest request = intent.getParcelableExtra("__SYNC_REQUEST__");
                if (request != null) {
                    Logger2.info("SyncService", "Permissions granted, requesting sync");
                    ContentResolver.requestSync(request);
                    // Stops only for this start id, so a newer start delivered in the meantime
                    // keeps the service running.
                    stopSelf(startId);
                }
            }
        } else {
            Logger2.warn("SyncService", "Missing runtime permissions, stopping service");
            stopSelf(startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
