/*
 * Turns a tap on the permission notification into an ACTIONS_NOTIFICATION_CLICKED call on the
 * concierge provider.
 */
package com.garrobex.concierge.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Forwards taps on the permission notification to the concierge service.
 */
public class NotificationResultReceiver extends BroadcastReceiver {
    private static final String TAG = "ConciergeNotifRcvr";
    private static final Uri SERVICE_URI = Uri.parse("content://com.garrobex.concierge.service");


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received Intent");
        try {
            // Errors from the provider call are logged and swallowed, so a failed call leaves the
            // notification as it was.
            context.getContentResolver().call(SERVICE_URI, "com.garrobex.concierge.ACTIONS_NOTIFICATION_CLICKED", null, null);
        } catch (Exception e) {
            Log.e(TAG, "error calling runtime permission check in service", e);
        }
    }
}
