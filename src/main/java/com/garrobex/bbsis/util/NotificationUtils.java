/*
 * Manages the social notifications: it clears an account's tray notifications once the account has
 * no unread messages, and it posts a prompt asking the user to grant notification listener access.
 * showNotificationIfNeeded posts the prompt under id 256 when access is missing. The prompt's
 * content tap and its settings action both broadcast to NotificationActionReceiver, which cancels
 * the prompt and opens the listener settings; its other action opens SocialNotificationStopAsking.
 * Access is judged by whether one fixed package is an enabled notification listener.
 */
package com.garrobex.bbsis.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.garrobex.alert.AlertMessage;
import com.garrobex.bbsis.R;
import com.garrobex.bbsis.activity.SocialNotificationStopAsking;
import com.garrobex.bbsis.service.NotificationTrayService;
import com.garrobex.common.utils.Logger2;
import com.garrobex.message.service.MessageValue;
import com.garrobex.notification.NotificationChannels;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Set;

public final class NotificationUtils {

    public static void handleMessageUri(Context context, Uri uri, boolean forceDismiss) {
        //gets a the message data from the uri
        MessageValue msg = UnreadMessageHelper.messageFromUri(uri,context);
        // A URI that yields no message does nothing.
        if(msg != null) {
            // The caller's flag decides whether the UI notification is dismissed as well as the
            // tray notifications.
            clearTrayNotifications(context, msg.accountId, forceDismiss, msg.notificationTag);
        }
    }


    /**
     * The tray is cleared only when the account has no unread messages and a non-empty name is
     * found for it. The UI notification is handled separately, so with account 7 still unread,
     * clearUiNotification true and id "abc", the tray stays but "abc" is dismissed.
     */
    public static void clearTrayNotifications(Context context, long accountId, boolean clearUiNotification, String notificationId) {
        if (!UnreadMessageHelper.hasUnreadMessages(context, accountId)) {
            final String accountName = AccountNameLookup.getAccountName(context, accountId);
            if (!TextUtils.isEmpty(accountName)) {
                Logger2.info("BBSocial", "No unread messages for account %s (%s), clear tray notification(s)", accountId, accountName);
                NotificationTrayService.clearNotifications(accountName);
            }
        }

        if (clearUiNotification && !TextUtils.isEmpty(notificationId)) {
            NotificationDismisser.dismiss(notificationId);
        }
    }


    /**
     * Show the notification if we don't have notification access and we are allowed to show
     * notification.
     *
     * @param context The context
     */
    static void showNotificationIfNeeded(Context context, boolean isFirstTime) {
        //if user has not granted notification access yet and the prompt was not suppressed
        if (!hasNotificationAccess(context)
                && (isFirstTime || !NotificationSettings.isPromptSuppressed(context))) {
            // isFirstTime bypasses the suppression setting but not the access check, so a first
            // call with access already granted posts nothing.
            postStopAskingNotification(context);
        }
    }


    /**
     * The static method for posting the notification.
     */
    private static void postStopAskingNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a notification service nothing is posted and the channel is not created.
        if (mNotificationManager == null) {
            return;
        }

        // make sure notification channel is set up
        createNotificationChannel(context);

        // The content tap and the settings action both use this broadcast, so either one reaches
        // NotificationActionReceiver with this action; FLAG_UPDATE_CURRENT reuses a matching
        // pending intent when the prompt is posted again.
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("NOTIFICATION_SETTINGS_ACTION");
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent doNotAskIntent = new Intent();
        doNotAskIntent.setAction("com.garrobex.bbsis.notification.NOTIFICATION_DO_NOT_ASK");
        // The intent carries an explicit class plus an action and a MIME type. getActivity below
        // opens SocialNotificationStopAsking directly, and request code 0 does not clash with the
        // broadcast above because activity and broadcast pending intents are kept apart.
        doNotAskIntent.setClass(context, SocialNotificationStopAsking.class);
        doNotAskIntent.setType("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.do_not_ask");
        PendingIntent doNotAskPendingIntent = PendingIntent.getActivity(context, 0, doNotAskIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "social_channel_id")
                .setContentTitle(context.getString(R.string.social_HubAccessTrayTitle))
                .setContentText(context.getString(R.string.social_HubTrayAccessText))
                .setTicker( (CharSequence) context.getString(R.string.social_HubAccessTrayTicker) )
                .setSmallIcon(R.drawable.social_bbci_icon_monochrome)
                .setAutoCancel( true );

        // Describe the notification
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.social_HubTrayAccessText));
        mBuilder.setStyle(style);
        mBuilder.setContentIntent(pIntent);

        // Add action buttons to notification below
        mBuilder.addAction(
                R.drawable.social_ic_settings_black_18dp,
                context.getString(R.string.social_go_to_setting),
                pIntent);
        mBuilder.addAction(
                R.drawable.social_ic_report_problem_black_18dp,
                context.getString(R.string.social_do_not_show_again),
                doNotAskPendingIntent);
        // Posting again under 256 replaces the prompt already shown. setAutoCancel covers only the
        // content tap, so the receiver cancels id 256 itself when the action button is used.
        mNotificationManager.notify(256, mBuilder.build());
    }


    /**
     * Builds the intent that opens the notification listener settings.
     *
     * @param context The application context.
     * @return The intent to be used to startActivity.
     */
    static Intent createNotificationAccessIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

        // The flag is needed because the receiver starts this intent from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ensure we open the settings of the target profile
        ProfileValue targetProfile = ProfileManager.getTargetProfile(context);
        // The profile extra is added only when a target profile exists.
        if (targetProfile != null) {
            intent.putExtra("targetProfile", targetProfile.profileId);
        }
        return intent;
    }

    /**
     * Gets a value indicating whether or not notification access was granted to the
     * infrastructure package.
     *
     * @return If we have notification access.
     */
    public static boolean hasNotificationAccess(Context context) {

        boolean accessAllowed = false;
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
        // Only that exact package name counts as granted access; any other enabled listener
        // package leaves the result false.
        accessAllowed = packageNames.contains("com.garrobex.infrastructure");
        Logger2.info("BBSocial", "BBCI notification access=%b", accessAllowed);
        return accessAllowed;
    }

    /**
     * Create the notification channel used for social notifications
     */
    public static void createNotificationChannel(Context context) {
        String name = context.getString(R.string.social_notification_channel_name);
        String description = context.getString(R.string.social_notification_channel_description);
        // Called before each prompt is posted, so the channel id used by the builder exists.
        NotificationChannels.createChannel(context, NotificationChannels.Channel.SOCIAL, "social_channel_id", name, description);
    }


    public static void cancelNotification(Context context, int hearthBeatCycleId) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationMgr != null) {
            // Heartbeat notifications are cancelled at the cycle id plus 512, so cycle 3 cancels
            // id 515.
            notificationMgr.cancel(hearthBeatCycleId + 512);
        }
    }

    public static void cancelSocialNotification(Context context) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationMgr != null) {
            // Cancels the access prompt posted under 256, then sends a CANCEL alert for the
            // notification-access source; the alert is sent even when no notification service is
            // found.
            notificationMgr.cancel(256);
        }
        AlertMessage.Builder builder = new AlertMessage.Builder();
        AlertMessage alertNotification = builder
                .setSource(AlertMessage.AlertSource.SOCIAL_NOTIFICATION_ACCESS)
                .setMode(AlertMessage.AlertMode.CANCEL)
                .build();
        alertNotification.send(context);
    }


    public static class NotificationActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, or a missing one, is ignored.
            if (intent != null && intent.getAction() != null
                    && "NOTIFICATION_SETTINGS_ACTION"
                    .equals(intent.getAction())) {
                cancelSocialNotification(context);

                // Closing system dialogs collapses the notification shade, so the settings screen
                // opened next is not hidden behind it.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                context.startActivity(createNotificationAccessIntent(context));
            }
        }
    }

}
