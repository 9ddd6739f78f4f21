package com.garrobex.lbs.proximityservice.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.garrobex.common.logging.Logger;
import com.garrobex.concierge.ConciergeManager;

/**
 * This class is the entry point for all connectivity related broadcast Intents.
 * All received Intents are examined, and some are passed to the {@link ConnectionService}
 * for further processing.
 */
public class ConnectionManager extends BroadcastReceiver {

    private static final String TAG = "ConMgr";

    /**
     * Process received broadcast Intents.
     *
     * @param context - A valid Android Context
     * @param intent  - The intent to be processed.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent or null action is logged and dropped before any permission check.
        if (intent == null) {
            Log.e(TAG, "Error: null intent received.");
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "Error: null action received.");
            return;
        }

        // The intent is retargeted at this receiver before it is wrapped in a PendingIntent, so
        // that PendingIntent names this class explicitly rather than an implicit broadcast.
        intent.setClass(context, getClass());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Without the runtime permissions the broadcast stops here and nothing reaches
        // ConnectionService.
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pi, intent).isGranted()) {
            Logger.d("lbs.proximity.geofence", "ConnectionManager missing runtime permissions to handle %s", intent.getAction());
            return;
        }

        Intent serviceIntent;
        // Only the action and extras are carried over. Uri.EMPTY replaces any data URI, and the
        // explicit class sends it to ConnectionService.
        serviceIntent = new Intent(intent.getAction(), Uri.EMPTY, context, ConnectionService.class);
        serviceIntent.putExtras(intent);
        ConnectionService.enqueueWork(context, ConnectionService.class, ConnectionService.JOB_ID, serviceIntent);
    }

    private boolean hasRuntimePermissions(final Context context, final Intent intent) {
        intent.setClass(context, getClass());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        return ConciergeManager.getInstance().checkPermissionsWithIntent(context, pi, intent).isGranted();
    }
}
