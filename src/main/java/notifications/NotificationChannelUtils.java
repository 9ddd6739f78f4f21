package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import app.common.Logger2;

/**
 * Every public path goes through createChannelIfAbsent, so an existing channel keeps its settings;
 * changing importance, lights or description below only affects devices where the channel id is
 * new.
 */
public final class NotificationChannelUtils {
    /**
     * Checks if a notification channel exists and creates it if it doesn't.
     *
     * @param ctx context
     * @param channelType The {@link ChannelType} of the channel.
     * @param channelId The Id of the channel
     * @param channelName The user readable channel name
     * @param channelDescription The description of the channel.
     */
    public static void ensureChannel(final Context ctx, final ChannelType channelType, final String channelId,
            final String channelName, final String channelDescription) {
        NotificationManager mgr = (NotificationManager) ctx.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService can return null; then no channel is created and only a warning is
        // logged.
        if (mgr != null) {
            // ensureChannel never passes a group, so sync and security channels created this way
            // get setGroup(null).
            createChannel(mgr, channelType, channelId, channelName, channelDescription, null);
        } else {
            Logger2.w("NotifChannelUtils", "Unable to check Notification channel for %s, mgr is null", channelId);
        }
    }

    /**
     * Checks if a notification channel exists and creates it if it doesn't.
     *
     * @param mgr The notification manager
     * @param channelType The {@link ChannelType} of the channel.
     * @param channelId The Id of the channel
     * @param channelName The user readable channel name
     * @param channelDescription The description of the channel.
     * @param groupName the group name, if any, to assign the channel to (null otherwise).
     */
    public static void createChannel(final NotificationManager mgr, final ChannelType channelType,
            final String channelId, final String channelName, final String channelDescription,
            final String groupName) {
        createChannelIfAbsent(mgr, channelType, channelId, channelName, channelDescription,
                groupName);
    }

    /**
     * Create a default channel.
     * @param mgr The notification manager
     * @param channelId The Id of the channel
     * @param channelName The channel name
     */
    private static void createDefaultChannel(final NotificationManager mgr, final String channelId,
            final String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);

        mgr.createNotificationChannel(channel);
    }

    private static void createSyncChannel(final NotificationManager mgr, final String channelId,
            final String channelName, final String channelDescription, final String groupName) {
        // Sync and security channels are built with identical settings; a change to one does not
        // carry over to the other.
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);

        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setGroup(groupName);
        channel.setDescription(channelDescription);

        mgr.createNotificationChannel(channel);
    }

    private static void createSecurityChannel(final NotificationManager mgr, final String channelId,
            final String channelName, final String channelDescription, final String groupName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);

        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setGroup(groupName);
        channel.setDescription(channelDescription);

        mgr.createNotificationChannel(channel);
    }

    private static void createChannelIfAbsent(final NotificationManager mgr, final ChannelType channelType,
            final String channelId, final String channelName, final String channelDescription,
            final String groupName) {
        // The check is by id only: a channel that already exists under this id is left as it is,
        // whatever type is requested now.
        if (mgr.getNotificationChannel(channelId) == null) {
            // A null channelType throws NullPointerException here, but only when the channel does
            // not exist yet.
            switch (channelType) {
                case SOCIAL:
                    createSocialChannel(mgr, channelId, channelName, channelDescription);
                    break;

                case ACCOUNT_SYNC:
                    createSyncChannel(mgr, channelId, channelName, channelDescription, groupName);
                    break;

                case ACCOUNT_SECURITY:
                    createSecurityChannel(mgr, channelId, channelName, channelDescription, groupName);
                    break;

                // GENERAL and any unlisted type get a high-importance channel with no description
                // or group, so channelDescription and groupName are ignored.
                case GENERAL:
                default:
                    createDefaultChannel(mgr, channelId, channelName);
            }
        }
    }

    /**
     * Creates the general notification channel.
     *
     * @param ctx context
     */
    public static void createGeneralChannel(Context ctx) {
        String channelId = ctx.getString(NotificationStrings.generalChannelName);
        String channelName = ctx.getString(NotificationStrings.generalChannelDescription);
        // GENERAL ignores the description argument, so passing null has no effect.
        NotificationChannelUtils.ensureChannel(ctx, ChannelType.GENERAL, channelId, channelName, null);
    }

    /**
     * Social is the only type created with low importance, and it never gets a group.
     */
    private static void createSocialChannel(final NotificationManager mgr, final String channelId, final String channelName,
                                            final String channelDescription) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(channelDescription);
        mgr.createNotificationChannel(channel);
    }

    /**
     * The list of channel types.
     */
    public enum ChannelType {
        ACCOUNT_SECURITY, ACCOUNT_SYNC, GENERAL, SOCIAL
    }
}
