/*
 * Shows and removes a single notification that tells the user that the device-wide automatic sync
 * setting is off. The notification has a button that sends a broadcast to enable sync again.
 * Showing and cancelling share one fixed notification id, so a later show replaces the earlier one
 * and a cancel removes it. Both public methods catch and log any exception instead of passing it
 * to the caller.
 */
package app.autosync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.common.Logger2;
import app.common.PendingIntentFlags;

import app.res.ResourceIds;
import app.res.StringIds;

import com.garrobex.account.autosync.AutoSyncNotificationReceiver;

import notifications.NotificationChannelUtils;

final class AutoSyncNotifications {

    private static final String TAG = "AutoSync";
    /**
     * The show and cancel calls must use the same id; if they differed, cancelNotification would
     * leave the disabled notice on screen.
     */
    private static final int NOTIFICATION_ID = 41216;
    /**
     * Action put on the button's broadcast intent; the intent also names the receiver class
     * explicitly, so it is delivered only to that class.
     */
    private static final String ACTION_ENABLE_AUTOSYNC = "com.garrobex.account.autosync.ACTION_ENABLE_AUTOSYNC";

    static void cancelNotification(final Context context) {
        try {
            final NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        } catch (final Exception e) {
            Logger2.warn(TAG, e, "Error cancelling auto sync notification: %s", e.getMessage());
        }
    }

    static void showDisabledNotification(final Context context) {
        try {
            // The channel is created before the builder runs because the builder is given this
            // channel's id; on recent platform versions a notification posted to a missing channel
            // is not shown.
            NotificationChannelUtils.createGeneralChannel(context);
            final String channelId = context.getString(StringIds.channelId);
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                    .bigText(context.getString(StringIds.disabledDetails));

            final Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(context.getString(StringIds.disabledTitle))
                    .setContentText(context.getString(StringIds.disabledText))
                    .setStyle(style)
                    .setSmallIcon(ResourceIds.secondaryResId)
                    .addAction(buildEnableAction(context))
                    .setAutoCancel(true)
                    .build();

            final NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, notification);
        } catch (final Exception e) {
            Logger2.warn(TAG, e, "Error notifying that auto sync is disabled: %s", e.getMessage());
        }
    }

    private static NotificationCompat.Action buildEnableAction(final Context context) {
        return new NotificationCompat.Action.Builder(ResourceIds.primaryResId,
                context.getString(StringIds.enableAction),
                buildEnablePendingIntent(context)).build();
    }

    private static PendingIntent buildEnablePendingIntent(final Context context) {
        final Intent enableIntent = new Intent(ACTION_ENABLE_AUTOSYNC)
                .setClass(context, AutoSyncNotificationReceiver.class);

        // Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent
        // for this intent, updated rather than duplicated.
        return PendingIntent.getBroadcast(context, 0, enableIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
