/*
 * Points each incoming broadcast back at this receiver, wraps it as a permission callback, and
 * only once every required permission is granted forwards the same intent to a processor service
 * started in the foreground.
 */
package com.garrobex.security.secureemail.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.common.NotificationHelper;
import app.common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;

public class SecureEmailDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConciergeManager conciergeManager = ConciergeManager.getInstance();

        // An explicit target on this class lets the callback below deliver the intent here again.
        intent.setClass(context, getClass());

        PendingIntent callback = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.getFlags(0));

        if(!conciergeManager.checkPermissionsWithIntent(context, callback, intent).getAllGranted()) {
            Log.w("SecureEmail", "DataReceiver missing BBCI essential permissions, skipping");
            return;
        }

        // The component set here replaces the class set above, so the service receives the intent
        // with its original extras.
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.security.secureemail.processor.SecureEmailProcessorService"));
        NotificationHelper.startForegroundServiceSafely(context, intent);
    }
}
