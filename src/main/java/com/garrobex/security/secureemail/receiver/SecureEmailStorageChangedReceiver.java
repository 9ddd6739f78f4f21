/*
 * Forwards a received broadcast to SecureEmailStorageChangedService as a foreground service start,
 * once ConciergeManager reports the permission granted. The same intent object is reused. It is
 * first made explicit to this receiver so the PendingIntent for the check targets it, then
 * retargeted at the service before the start.
 */
package com.garrobex.security.secureemail.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.common.NotificationHelper;
import app.common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.security.secureemail.processor.SecureEmailStorageChangedService;

public class SecureEmailStorageChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent makes the receiver return silently, without logging.
        if ((context != null) && (intent != null)) {
            ConciergeManager api = ConciergeManager.getInstance();

            intent.setClass(context, this.getClass());

            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.getFlags(0));

            if (api.checkPermissionsWithIntent(context, pending, intent).isGranted()) {
                // Only the component changes, so the service receives the original action, data
                // and extras.
                intent.setClassName(context.getPackageName(), SecureEmailStorageChangedService.class.getName());

                NotificationHelper.startForegroundServiceSafely(context, intent);
            } else {
                Log.w("SecureEmail", "Change Receiver missing BBCI essential permissions, skipping");
            }
        }
    }
}
