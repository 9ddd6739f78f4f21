package com.garrobex.pimbase.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import app.common.NotificationHelper;

import com.garrobex.concierge.ConciergeManager;

/**
 * IntentService base that starts the foreground notification on create, on every start command and
 * before each handled intent.
 */
public abstract class PimIntentServiceBase extends IntentService {

    public PimIntentServiceBase(Class classObject) {
        // The worker thread is named after the concrete subclass.
        super(classObject.getSimpleName());
    }

    /**
     * Check to see if we have the runtime permissions we need.
     */
    public boolean checkRuntimePermissions(Intent intent) {
        PendingIntent pendingIntent =
                NotificationHelper.getForegroundPendingIntent(this, 0, intent, 0);
        return ConciergeManager.getInstance().checkPermissionsWithIntent(this, pendingIntent, intent).getAllGranted();
    }

    /**
     * @param workIntent: handle the intent on the IntentService
     */
    @Override
    public final void onHandleIntent(final Intent workIntent) {
        NotificationHelper.startForegroundNotification(this);
        // IntentService can pass a null intent after a restart. It is dropped here, so
        // onHandleIntentImpl never receives null.
        if (workIntent != null) {
            onHandleIntentImpl(workIntent);
        }
    }

    /**
     * Start the foreground notification for this intent service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    protected abstract void onHandleIntentImpl(Intent workIntent);

    /**
     * Start the foreground notification when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.startForegroundNotification(this);
    }
}
