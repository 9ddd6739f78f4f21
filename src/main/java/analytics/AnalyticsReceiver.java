package analytics;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;
import app.common.NotificationHelper;
import app.common.PendingIntentFlags;
import app.common.UnifiedEmailConfig;

import com.garrobex.concierge.ConciergeManager;

/**
 * Receiver implementation that handles intents for analytics processing as they're received.
 * Hands off processing to service when necessary.
 */
public class AnalyticsReceiver extends android.content.BroadcastReceiver {
    private static final String logTag = UnifiedEmailConfig.getAppName();

    /**
     * Handle an intent provided by Android to the system.
     *
     * @param context the context
     * @param intent  the intent that triggered the callback
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger2.verbose(logTag, "received %s", intent);
        // pass the intent to AnalyticsDataProcessorService for processing
        // ensure the sent intent comes back to this receiver
        intent.setClass(context, getClass());
        // The pending intent is built while the intent still targets this receiver, and is handed
        // to the permission check with it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntentFlags.compatFlags(0));
        // Without every permission the intent is dropped here and nothing is forwarded to the
        // processor service.
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pendingIntent, intent).getAllGranted()) {
            // we do not have all permissions to do our job
            Logger2.warn(logTag, "%s: Missing runtime permission handling %s", getClass().getName(), intent.getAction());
            return;
        }
        //  start the processor service in the infrastructure app
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.analytics.processor.AnalyticsDataProcessorService"));
        NotificationHelper.startForegroundServiceSafely(context, intent);
    }
}
