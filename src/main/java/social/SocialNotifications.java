package social;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.common.Logger2;
import app.common.PendingIntentFlags;

import app.notification.NotificationCategory;
import notifications.NotificationChannelUtils;

import com.garrobex.alert.AlertMessage;
import com.garrobex.bbsis.activity.SocialNotificationAccessActionHandler;
import com.garrobex.bbsis.service.NotificationTrayService;
import com.garrobex.message.service.MessageValue;

import resources.AppResources;
import resources.DrawableIds;

/**
 * Static helpers that post and cancel the tray notifications and alerts for new social accounts
 * and for BBCI notification access.
 */
public final class SocialNotifications {

    private static final String TAG = "BBSocial";

    // Identifiers for displayed notifications
    private static final int ACCESS_NOTIFICATION_ID = 256;
    /**
     * An account notification's id is this base plus an offset. For example, an importance of 3
     * gives id 515. cancelNotification must be passed the same offset to remove it.
     */
    private static final int ACCOUNT_NOTIFICATION_ID = 512;
    private static final String NOTIFICATION_GO_TO_SETTINGS = "com.garrobex.bbsis.notification.NOTIFICATION_GO_TO_SETTINGS";
    private static final String NOTIFICATION_DO_NOT_ASK = "com.garrobex.bbsis.notification.NOTIFICATION_DO_NOT_ASK";
    private static final String BBCI_ID = "com.garrobex.infrastructure";

    private SocialNotifications() {
    }

    /**
     * If no unread messages exist, delete the existing tray notification.
     *
     * @param context the application context
     * @param accountId the account ID
     * @param clearCache clear message cache
     * @param key the Intent cache key
     */
    public static void clearNoUnreadNotifications(final Context context, final long accountId, final boolean clearCache, final String key) {
        // The tray is cleared only when the account has no unread messages left. The cache removal
        // below does not depend on this check.
        if (!SocialMessages.hasUnreadMessages(context, accountId)) {
            // A null or empty package name means nothing is cancelled, but the cache entry can
            // still be removed.
            final String packageName = ProviderRegistry.getPackageForAccount(context, accountId);
            if (!TextUtils.isEmpty(packageName)) {
                Logger2.info(TAG, "No unread messages for account %s (%s), clear tray notification(s)", accountId, packageName);
                NotificationTrayService.cancelTrayNotifications(packageName);
            }
        }
        if (clearCache && !TextUtils.isEmpty(key)) {
            PendingIntentCache.removeCachedPendingIntent(key);
        }
    }

    /**
     * Refresh the notification tray for a message.
     * The message is queried from the data store using its URI.
     *
     * @param context the application context
     * @param messageUri the URI identifying the message
     * @param clearCache clear message cache
     */
    public static void refreshForMessage(final Context context, final Uri messageUri, final boolean clearCache) {
        final MessageValue message = SocialMessages.loadMessage(messageUri, context);
        if (message != null) {
            // The message's sync1 value serves as the pending-intent cache key. An unknown URI
            // (null message) does nothing at all.
            clearNoUnreadNotifications(context, message.accountId, clearCache, message.sync1);
        }
    }

    /**
     * Post a new account notification to the tray.
     * Display alert if there is no BBCI notification access.
     *
     * @param context the application context
     * @param application the notification application
     * @param text the notification text
     * @param accountId the authorized account id
     */
    public static void postNewAccountNotification(final Context context, final NotificationCategory application, final String text, final long accountId) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist before notify(). On Android 8 and later, a notification posted
        // to a missing channel is not shown.
        createNotificationChannel(context);

        // The alert is only an extra prompt. The account notification is still posted whether or
        // not BBCI has access.
        if (!hasNotificationAccess(context)) {
            // Show an alert if BBCI does not have notification access
            if (NotificationFilter.requiresProfileWorkaround(context)) {
                showAccessAlert(context);
            }
        }

        Logger2.info(TAG, "Adding new account notification for application %s", application.name);

        // If the hub is not installed, no notification is posted. The channel and any alert above
        // have already been created by then.
        final PendingIntent mainActivity = SocialLaunchHelper.createHubLaunchIntent(context, accountId);
        if (mainActivity == null) {
            Logger2.warn(TAG, "Unable to find hub launch intent");
            return;
        }
        // This channel id must match the id passed to ensureChannel in createNotificationChannel.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "social_channel_id");
        final String title = String.format(context.getString(AppResources.newAccountTitle), application.name);
        final String ticker = context.getString(AppResources.newAccountText, application.name);

        // The remove-authorization extras, built from application.summary, are attached only when
        // vibrateEnabled is set.
        if (application.vibrateEnabled) {
            builder.addExtras(createRemoveAuthBundle(application.summary));
        }
        final Notification notification = builder
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setSmallIcon(application.iconRes)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(mainActivity)
                .build();

        // The notification is built even when the manager is missing; it is then dropped with a
        // warning.
        if (notificationManager != null) {
            final int id = application.importance + ACCOUNT_NOTIFICATION_ID;
            notificationManager.notify(id, notification);
        } else {
            Logger2.warn(TAG, "Unable to post notification Manager was null");
        }
    }

    /**
     * Show a notification asking user to allow notification access.
     *
     * @param context the application context
     */
    private static void postAccessRequestNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        createNotificationChannel(context);

        // Create the "Go To Settings" action to build a PendingIntent
        final Intent goToSettings = new Intent(NOTIFICATION_GO_TO_SETTINGS);
        goToSettings.setClass(context, SocialNotificationAccessActionHandler.class);

        // Both actions use request code 0. Their intents differ by action, so with
        // FLAG_UPDATE_CURRENT they stay separate PendingIntents instead of overwriting each other.
        final PendingIntent goToSettingsPendingIntent = PendingIntent.getActivity(context, 0, goToSettings, PendingIntentFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Create the "Don't ask" action to build a PendingIntent
        final Intent doNotAsk = new Intent(NOTIFICATION_DO_NOT_ASK);
        doNotAsk.setClass(context, SocialNotificationAccessActionHandler.class);

        final PendingIntent doNotAskPendingIntent = PendingIntent.getActivity(context, 0, doNotAsk, PendingIntentFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "social_channel_id");
        builder
            .setContentTitle(context.getString(AppResources.accessNotificationTitle))
            .setContentText(context.getString(AppResources.accessNotificationText))
            .setTicker(context.getString(AppResources.accessNotificationSummary))
            .setSmallIcon(DrawableIds.notificationIcon)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(AppResources.accessNotificationText)))
            .setContentIntent(goToSettingsPendingIntent)
            .addAction(DrawableIds.allowIcon, context.getString(AppResources.allowLabel), goToSettingsPendingIntent)
            .addAction(DrawableIds.doNotAskIcon, context.getString(AppResources.doNotAskLabel), doNotAskPendingIntent);

        // The fixed id means a repeat request replaces the earlier access notification rather than
        // stacking. cancelAccessNotification removes it by the same id.
        notificationManager.notify(ACCESS_NOTIFICATION_ID, builder.build());
    }

    public static void createNotificationChannel(Context context) {
        final String channelName = context.getString(AppResources.channelName);
        final String channelDescription = context.getString(AppResources.channelDescription);
        NotificationChannelUtils.ensureChannel(context, NotificationChannelUtils.ChannelType.SOCIAL,
                "social_channel_id",
                channelName,
                channelDescription);
    }

    /**
     * Show the access request notification, skipping the social enabled check.
     *
     * @param context the application context
     */
    public static void forceShowAccessNotification(Context context) {
        // Forcing skips only the social-enabled check. The workaround, permission and access
        // checks in showAccessNotificationIf still apply.
        showAccessNotificationIf(context, true);
    }

    public static Intent getNotificationAccessSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // NEW_TASK is needed because this intent can be started from a non-activity context, as
        // the alert in showAccessAlert does.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Create the extras bundle for a notification builder.
     * Contains the remove-notification authorization value.
     *
     * @param authEmail the authorization value
     * @return the extras bundle
     */
    private static Bundle createRemoveAuthBundle(String authEmail) {
        final Bundle removeAuthBundle = new Bundle();
        removeAuthBundle.putString("EXTRA_REMOVE_NOTIFICATION_AUTH", authEmail);
        return removeAuthBundle;
    }

    /**
     * Check whether the BBCI app has notification access.
     *
     * @param context the application context
     * @return true if BBCI has notification access
     */
    public static boolean hasNotificationAccess(final Context context) {
        // Access counts as granted only when the returned collection contains BBCI_ID.
        final boolean isListener = NotificationManagerCompat.getEnabledListenerPackages(context).contains(BBCI_ID);

        Logger2.info(TAG, "BBCI notification access=%b", isListener);
        return isListener;
    }

    /**
     * Cancel account notification.
     *
     * @param context the application context
     * @param notificationOrdinal the notification ordinal
     */
    public static void cancelNotification(final Context context, final int notificationOrdinal) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(ACCOUNT_NOTIFICATION_ID + notificationOrdinal);
        }
    }

    /**
     * Cancel access notification and alert.
     *
     * @param context the application context
     */
    public static void cancelAccessNotification(final Context context) {
        // The alert is cancelled even when the notification manager is unavailable.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(ACCESS_NOTIFICATION_ID);
        }
        final AlertMessage alertMessage = new AlertMessage.Builder()
                .setSource(AlertMessage.AlertSource.SOCIAL_NOTIFICATION_ACCESS)
                .setMode(AlertMessage.AlertMode.CANCEL)
                .build();
        alertMessage.show(context);
    }

    /**
     * Display alert requiring the user to allow notification access for BBCI.
     *
     * @param context the application context
     */
    private static void showAccessAlert(final Context context) {
        final String message = context.getString(AppResources.accessAlertMessage);
        final AlertMessage alertMessage = new AlertMessage.Builder()
                .setMessage(message)
                .setMode(AlertMessage.AlertMode.ATTENTION)
                .setSource(AlertMessage.AlertSource.SOCIAL_NOTIFICATION_ACCESS)
                .setIntent(getNotificationAccessSettingsIntent())
                .build();
        alertMessage.show(context);
    }

    /**
     * Show the access request notification if BBCI has no notification access
     * and the social enabled check allows it.
     *
     * @param context the application context
     */
    public static void showAccessNotification(final Context context) {
        showAccessNotificationIf(context, false);
    }

    /**
     * Display a notification requiring the user to allow notification access for BBCI.
     *
     * @param context the application context
     * @param showNotification show notification regardless of the social enabled check if true
     */
    private static void showAccessNotificationIf(final Context context, final boolean showNotification) {
        // The checks run in order, and any failure returns silently. The notification is posted
        // only when the workaround applies, permissions are held and access is missing. It also
        // needs either forcing or social disabled.
        if (!NotificationFilter.requiresProfileWorkaround(context)) {
            return;
        }
        if (!SocialAccounts.hasRequiredPermissions(context, SocialNotifications.class.getSimpleName())) {
            return;
        }
        if (!hasNotificationAccess(context)) {
            if ((showNotification || !GenericPackageStore.isSocialEnabled(context))) {
                postAccessRequestNotification(context);
            }
        }
    }
}
