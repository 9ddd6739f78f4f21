/*
 * Hosts the CalDAV sync adapter for the sync framework and gates sync requests on runtime
 * permissions. One adapter instance lives in a static field guarded by syncAdapterLock. onCreate
 * builds it early, onBind hands out its binder, and onDestroy clears it so that the next creation
 * builds a new one. onStartCommand checks permissions with a PendingIntent that targets this
 * service. It then forwards any SyncRequest carried in the intent to ContentResolver and stops.
 */
package com.garrobex.caldav;

import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncRequest;
import android.os.IBinder;

import app.common.Logger2;
import app.common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.pimbase.service.SyncAdapterServiceBase;

import app.caldav.CalDAVSyncAdapter;

public class CalDAVSyncService extends SyncAdapterServiceBase {

    private static final Object syncAdapterLock = new Object();
    private static CalDAVSyncAdapter syncAdapter;
    ContentResolver contentResolver = null;

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new CalDAVSyncAdapter(getApplicationContext());
            }
        }
        return syncAdapter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.verbose("CalDAVSyncService", "onBind()");
        // Reads the field without the lock and relies on onCreate having created the adapter,
        // since the platform calls onCreate before onBind.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EmailContent.init(this);

        contentResolver = getContentResolver();

        // Ensure that the sync adapter is created at the earliest opportunity
        getSyncAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        syncAdapter = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is replaced with an explicit one for this class, so the PendingIntent
        // always has a target.
        Intent target = (intent != null) ? intent : new Intent(this, getClass());
        PendingIntent pi = PendingIntent.getService(this, 0, target,
                PendingIntentFlags.toPlatformFlags(0));

        if (ConciergeManager.getInstance().checkPermissionsWithIntent(this, pi, target).isGranted()) {
            if (intent != null) {
                SyncRequest sr = intent.getParcelableExtra("__SYNC_REQUEST__");
                // If permissions are granted but there is no SyncRequest extra, the service keeps
                // running. Only a denied check or a forwarded request stops it.
                if (sr != null) {
                    Logger2.info("CalDAVSyncService", "Permissions granted, requesting sync");
                    ContentResolver.requestSync(sr);

                    // Stop the service altogether
                    stopSelf(startId);
                }
            }
        } else {
            Logger2.warn("CalDAVSyncService", "Missing runtime permissions, stopping service");
            stopSelf(startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
