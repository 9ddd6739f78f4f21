/*
 * Shared broadcast handling for receivers such as ChangeReceiver. The intent is first pointed at
 * the concrete receiver class and wrapped in a PendingIntent for the ConciergeManager permission
 * check. Handling stops if the check is not granted. For the two listed actions, content observers
 * on two fixed URIs are then notified; any other action does nothing further.
 */
package infrastructure.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;

public abstract class ChangeReceiverBase extends BroadcastReceiver {

    protected void handleStateChange(Context context, Intent intent) {

        // The intent is pointed at the runtime subclass before it is wrapped in the PendingIntent
        // that goes to the permission check.
        intent.setClass(context, getClass());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntentFlags.of(0));

        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pendingIntent, intent).isGranted()) {
            Log.w("ChangeReceiver", "missing BBCI essential permissions, skipping");
            return;
        }

        // On a cross-profile state change or PIM upgrade completion, notify observers of the
        // infrastructure content.
        String action = intent.getAction();
        if ("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED".equals(action)
                || "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE".equals(action)) {
            ContentResolver cr = context.getContentResolver();
            // A null observer argument means no observer is left out of the notification.
            cr.notifyChange(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"), null);
            cr.notifyChange(Uri.parse("content://com.garrobex.infrastructure.bootstrap.policy.changed"), null);
        }
    }
}
