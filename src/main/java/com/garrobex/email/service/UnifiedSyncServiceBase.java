/*
 * Base for the sync services: onBind returns the binder of the adapter the subclass's
 * getSyncAdapter supplies, onCreate sets up email content and logging, and onStartCommand runs a
 * queued SyncRequest only when runtime permissions are granted. Subclasses hold the adapter; this
 * class keeps none.
 */
package com.garrobex.email.service;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncRequest;
import android.os.IBinder;

import app.common.Logger2;
import app.common.PendingIntentFlags;
import app.common.UnifiedEmailConfig;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.pimbase.service.SyncAdapterServiceBase;

/**
 * <p>
 * Service for syncing Unified accounts via Android's Sync Framework.
 */
public abstract class UnifiedSyncServiceBase extends SyncAdapterServiceBase {

    protected static final String TAG = UnifiedEmailConfig.getAppName();

    @Override
    public IBinder onBind(Intent intent) {

        // Runs on each bind, so getSyncAdapter must return a usable adapter every time; the
        // subclasses build it lazily.
        return getSyncAdapter().getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {

        Logger2.debug(TAG, "AbstractUnifiedSyncService onCreate");
        super.onCreate();
        EmailContent.init(this);
        Logger2.init(getBaseContext());
    }

    /**
     * Intent extra holding the SyncRequest to run once permissions are granted.
     */
    private static final String __SYNC_REQUEST__ = "__SYNC_REQUEST__";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Fall back to an intent for this service when started without one.
        Intent pendingIntent =
                intent != null ? intent : new Intent(UnifiedSyncServiceBase.this, getClass());
        // The intent is wrapped in a PendingIntent with request code 0 and passed to the
        // permission check along with the raw intent.
        final PendingIntent pending =
                PendingIntent.getService(UnifiedSyncServiceBase.this, 0, pendingIntent,
                        PendingIntentFlags.of(0));
        final ConciergeManager conciergeManager = ConciergeManager.getInstance();
        if (conciergeManager.checkPermissionsWithIntent(this, pending, pendingIntent).isGranted()) {
            if (intent != null) {
                // A start without this extra, or with a null intent, requests nothing and does not
                // stop the service here.
                SyncRequest syncRequest = intent.getParcelableExtra(__SYNC_REQUEST__);
                if (syncRequest != null) {
                    Logger2.info(TAG, "Permissions granted, requesting sync");
                    ContentResolver.requestSync(syncRequest);
                    stopSelf(startId);
                }
            }
        } else {
            Logger2.warn(TAG, "Missing runtime permissions, stopping service");
            stopSelf(startId);
        }

        // The superclass result is returned on every path, even after stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }
}
