/*
 * Shared broadcast handling for snooze triggers and account-provider changes. handleTriggerIntent
 * points the intent at the concrete receiver and returns if the ConciergeManager permission check
 * fails. It then routes by action: snooze triggers go to handleSnoozeTrigger and provider changes
 * to relayAccountChange. Each route can start SystemStateIntentService in the foreground with a
 * new intent carrying the data. The snooze route does this only when parsing reports error 0, and
 * it cancels the triggered intent first.
 */
package infrastructure.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.common.AppLogger;
import app.common.NotificationHelper;
import app.common.PendingIntentFlags;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.triggeredintent.TriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntentNotification;
import com.garrobex.triggeredintent.TriggeredIntentUtility;

import ea.SnoozeUtils;

public abstract class SnoozeTriggerReceiverBase extends BroadcastReceiver {

    /**
     * Forwards the changed URI and MIME type as the string extras "uri" and "mime_type" under the
     * AccountChange action.
     */
    private void relayAccountChange(Context context, Intent intent) {

        Intent i = new Intent();

        i.setComponent(
                new ComponentName(
                        "com.garrobex.infrastructure",
                        "com.garrobex.pim.providers.SystemStateIntentService"));

        i.setAction("com.garrobex.action.AccountChange");

        Uri accounts = intent.getData();
        String type = intent.getType();

        // intent.getData() must be non-null here, because toString is called on it without a
        // check.
        i.putExtra("uri", accounts.toString());
        i.putExtra("mime_type", type);

        NotificationHelper.startForegroundServiceSafely(context, i);
    }

    private void handleSnoozeTrigger(Context context, Intent intent) {

        TriggeredIntentNotification triggeredIntentNotification = TriggeredIntentNotification.parse(intent);

        // 0 means the notification parsed cleanly. Codes 54 to 59 update the connectivity
        // notification, and any other code is dropped without logging.
        int err = triggeredIntentNotification.getError();

        if (err == 0) {

            TriggeredIntent triggeredIntent = triggeredIntentNotification.getTriggeredIntent();

            // Log the entity URIs being snoozed.

            if (AppLogger.isLoggable("SnTrigReceiver", Log.DEBUG)) {

                // The URI loop runs only when debug logging is enabled for the tag, so the work is
                // skipped otherwise.
                for (Uri entityUri : triggeredIntent.getEntityUris()) {
                    AppLogger.debug("SnTrigReceiver", "[SNOOZE] - SnoozeTriggerReceiver() received uri: %s", entityUri.toString());
                }
            }

            // Cancel the triggered intent now that it has been handled.
            int cancelErr = TriggeredIntentUtility.cancel(context, triggeredIntent.getIntent(), triggeredIntent.getEntityUris());
            // A failed cancel is only logged, and the relay below still runs.
            if (cancelErr != 0) {
                AppLogger.error("SnTrigReceiver", "Failed to cancel, err=" + cancelErr);
            }

            // Relay to the SystemStateIntentService.
            Intent i = new Intent();

            i.setComponent(
                    new ComponentName(
                            "com.garrobex.infrastructure",
                            "com.garrobex.pim.providers.SystemStateIntentService"));

            i.setAction("com.garrobex.intent.snooze.TRIGGER_RELAY");

            // The whole TriggeredIntent is attached under "intent.krb", so the service gets both
            // its intent and its entity URIs.
            i.putExtra("intent.krb", triggeredIntent);

            NotificationHelper.startForegroundServiceSafely(context, i);
        } else if (err == 54
                || err == 55
                || err == 56
                || err == 57
                || err == 58
                || err == 59) {
            SnoozeUtils.updateConnectivityNotification(context, err);
        }
    }

    protected void handleTriggerIntent(Context context, Intent intent) {

        // Ensure the correct receiver will be matched.
        intent.setClass(context, getClass());

        // Request code 0 and PendingIntentFlags.of(0) are used. The PendingIntent serves only the
        // permission check below.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntentFlags.of(0));

        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pendingIntent, intent).isGranted()) {
            AppLogger.warn("SnTrigReceiver", "missing BBCI essential permissions, skipping");
            return;
        }

        String action = intent.getAction();

        // Actions other than these two are ignored once the permission check has passed.
        if ("com.garrobex.intent.snooze.TRIGGER".equals(action)) {

            handleSnoozeTrigger(context, intent);

        } else if ("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED".equals(action)) {

            relayAccountChange(context, intent);
        }
    }
}
