package notifications;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * Utility class for sending PIM notifications to the PIM Notification module.
 */
public final class PimNotifications {

    /**
     * Identifies the type of message operation.
     */
    public enum ChangeOp {
        INSERT_OP,
        UPDATE_OP,
        DELETE_OP
    }



    /**
     * Sends an intent to the PIM Notification Module to indicate that an account has been removed.
     *
     * @param context    the context of the application sending the intent.
     * @param account_id the id of the account.
     */
    public static void sendAccountRemoved(final Context context, final long account_id) {
        // The context is dereferenced for logging, so a null context throws before any intent is
        // built.
        Logger2.i("PIMNotification", "accountRemoved: " + context.toString() + " " + account_id);

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_ACCOUNT_REMOVED");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", account_id);
        addPerfTimestamp(intent);
        // context.sendBroadcast delivers in the caller's own profile, unlike the ByAccount
        // methods, which target an explicit ProfileValue.
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    public static void addPerfTimestamp(Intent intent) {
        // uptimeMillis pauses in deep sleep and restarts at boot, so this value only compares with
        // uptime readings from the same boot.
        intent.putExtra("com.garrobex.intent.extra.API_PERF_TIME", SystemClock.uptimeMillis());
    }

    /**
     * Sends an intent to the PIM Notification Module to indicate that a sync completed.
     *
     * @param context    the context of the application sending the intent.
     * @param account_id the id of the account.
     */
    public static void sendSyncComplete(final Context context, final long account_id) {
        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_SYNC_COMPLETE");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", account_id);
        addPerfTimestamp(intent);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Clears a notification for one or more messages in the Hub.
     *
     * @param context           the context of the application sending the intent.
     * @param msUri             The uri of the message to clear.
     * @param values            The message values (account id, state and sender address), may be null.
     */
    public static void clearNotificationByMessage(final Context context,
            final String msUri, ContentValues values) {
        Logger2.i("PIMNotification", "clearNotificationByMsgEntity: " + context.toString());

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR");
        intent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", msUri);

        // With null values only the URI and timestamp are sent. getAsLong returns null for a
        // missing key, and the boxed Long is still accepted by putExtra, so the extra is present
        // but null.
        if (values != null) {
            intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID",
                    values.getAsLong("account_id"));
            intent.putExtra("com.garrobex.intent.extra.MSG_STATE",
                    values.getAsLong("state"));
            intent.putExtra("com.garrobex.intent.extra.FROM_EMAIL_STRING",
                    values.getAsString("sender_address"));
        }
        addPerfTimestamp(intent);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Clears all the notifications for an account in the current profile.
     *
     * @param context    the context of the application sending the intent.
     * @param account_id the id of the account.
     */
    public static void clearAllNotifications(final Context context, final long account_id) {
        // This path always sends false under EXCLUDE_LEVEL1; suspending with clearing sends true.
        clearAllNotificationsByAccount(context, account_id, ProfileManager.getCurrentProfile(context), false);
    }

    /**
     * Clears all the notifications for an entire account.
     *
     * @param context      the context of the application sending the intent.
     * @param account_id   the id of the account.
     * @param profileValue the profile to send the intent to.
     * @param inclScheduledEventNotifications sent as the exclude-level-1 flag.
     */
    public static void clearAllNotificationsByAccount(final Context context, final long account_id,
            final ProfileValue profileValue,
            final boolean inclScheduledEventNotifications) {
        // profileValue must be non-null: its serialNumber is read for logging before anything is
        // sent.
        Logger2.i("PIMNotification", "clearAllNotificationsByAccount: %s, %d, %s, %d", context,
                account_id, inclScheduledEventNotifications, profileValue.serialNumber);

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR_ALL");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", account_id);
        // The flag is sent unchanged under the EXCLUDE_LEVEL1 key, with no inversion.
        intent.putExtra("com.garrobex.intent.extra.EXCLUDE_LEVEL1",
                inclScheduledEventNotifications);
        addPerfTimestamp(intent);
        ProfileManager.sendBroadcastWithPermission(context, profileValue, intent,
                "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Sends an intent to the PIM Notification Module to suspend notifications for an entire account.
     *
     * @param context           the context of the application sending the intent.
     * @param account_id        the id of the account.
     * @param profileValue      the profile to send the intent to.
     * @param clearNotifications whether to also clear notifications for the suspended account
     *                           or not.
     */
    public static void suspendNotificationsByAccount(final Context context, final long account_id,
            final ProfileValue profileValue,
            final boolean clearNotifications) {
        Logger2.i("PIMNotification", "suspendNotificationsByAccount: " + context.toString()
                + ", clearOutstanding=" + clearNotifications + ", serialNumber="
                + profileValue.serialNumber);

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_SUSPEND");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", account_id);
        addPerfTimestamp(intent);
        ProfileManager.sendBroadcastWithPermission(context, profileValue, intent,
                "com.garrobex.pim.permission.INTERNAL");

        // Clearing is a second broadcast, sent after the suspend one and always with the
        // EXCLUDE_LEVEL1 flag set to true.
        if (clearNotifications) {
            clearAllNotificationsByAccount(context, account_id, profileValue, true);
        }
    }

    /**
     * Sends an intent to the PIM Notification Module to resume notifications for an entire account.
     *
     * @param context              the context of the application sending the intent.
     * @param account_id           the id of the account.
     * @param profileValue         the profile to send the intent to.
     * @param dropAllPendingAlerts whether to clear notifications if the account was suspended.
     */
    public static void  resumeNotificationsByAccount(final Context context, final long account_id,
            final ProfileValue profileValue, final boolean dropAllPendingAlerts) {
        Logger2.i("PIMNotification", "resumeNotificationsByAccount: " + context.toString()
                + ", account=" + account_id + ", clearOutstanding=" + dropAllPendingAlerts
                + ", serialNumber=" + profileValue.serialNumber);

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_RESUME");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", account_id);
        // Resume sends no separate clear; clearing is only requested through this extra.
        intent.putExtra("com.garrobex.intent.extra.CLEAR_NOTIFICATIONS_IF_SUSPENDED",
                dropAllPendingAlerts);
        addPerfTimestamp(intent);
        ProfileManager.sendBroadcastWithPermission(context, profileValue, intent,
                "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Resume notifications for an account in the current profile.
     *
     * @param context              the context of the application sending the intent.
     * @param account_id           the id of the account.
     * @param clearOutstanding whether to clear notifications if the account was suspended.
     *
     * @see #resumeNotificationsByAccount(Context, long, ProfileValue, boolean)
     */
    public static void resumeNotifications(Context context, long account_id, boolean clearOutstanding) {
        resumeNotificationsByAccount(context, account_id, ProfileManager.getCurrentProfile(context), clearOutstanding);
    }

    /**
     * Suspend notifications for an account in the current profile.
     *
     * @param context              the context of the application sending the intent.
     * @param account_id           the id of the account.
     * @param clearOutstanding whether to also clear the account's notifications.
     *
     * @see #suspendNotificationsByAccount
     */
    public static void suspendNotifications(final Context context, final long account_id,
            boolean clearOutstanding) {
        suspendNotificationsByAccount(context, account_id, ProfileManager.getCurrentProfile(context), clearOutstanding);
    }

    /**
     * Sends an intent to the PIM Notification Module to indicate that a sync is starting.
     *
     * @param context    the context of the application sending the intent.
     * @param account_id the id of the account.
     */
    public static void sendSyncStarted(final Context context, final long account_id) {
        Logger2.i("PIMNotification", "syncStartedForAccount: " + context.toString() + " " +
                account_id);

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_SYNC_START");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", account_id);
        addPerfTimestamp(intent);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Sends an intent to the PIM Notification Module to post a notification for a received
     * message.
     *
     * @param context         the context of the application sending the intent.
     * @param accountId       the account this message arrived on.
     * @param msUri           the message URI.
     * @param arrivalTime     the server time of the message.
     * @param contactUri      the contact's URI. Optional.
     * @param fromString      the contact's display name.
     * @param fromEmailString the contact's email address.
     * @param subjectString   the message subject.
     * @param bodyTextString  the first portion of the message.
     * @param mimeString      the message mime type.
     * @param customAlertUri  the custom alert URI, if any.
     * @param recipients      the message state.
     */
    public static void postNotification(final Context context, final long accountId,
            final String msUri, final long arrivalTime, final String contactUri,
            final String fromString, final String fromEmailString, final String subjectString,
            final String bodyTextString, final String mimeString, final String customAlertUri, final long recipients) {
        Logger2.i("PIMNotification", "postNotification: " + context.toString());

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_POST");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", accountId);
        intent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", msUri);
        intent.putExtra("com.garrobex.intent.extra.MSG_SERVER_TIME", arrivalTime);
        // The recipients argument is what goes out as MSG_STATE.
        intent.putExtra("com.garrobex.intent.extra.MSG_STATE", recipients);
        // Null strings are accepted by putExtra, so optional values such as contactUri arrive as
        // null extras.
        intent.putExtra("com.garrobex.intent.extra.CONTACT_URI", contactUri);
        intent.putExtra("com.garrobex.intent.extra.FROM_STRING", fromString);
        intent.putExtra("com.garrobex.intent.extra.FROM_EMAIL_STRING", fromEmailString);
        intent.putExtra("com.garrobex.intent.extra.SUBJECT_TEXT", subjectString);
        intent.putExtra("com.garrobex.intent.extra.BODY_TEXT", bodyTextString);
        intent.putExtra("com.garrobex.intent.extra.MSG_MIME_TYPE", mimeString);
        intent.putExtra("com.garrobex.intent.extra.CUSTOM_ALERT_URI", customAlertUri);
        addPerfTimestamp(intent);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Get the account id for the snooze 'account'.
     *
     * @param context The context
     * @return Snooze account id
     */
    public static long getSnoozeAccountId(final Context context) {
        // The first successful call caches the id for the process; it can return -1 when lookup
        // and creation both fail.
        return SnoozeAccount.getOrCreateSnoozeAccountId(context);
    }

    /**
     * Send a message to Hub notifying that a message from a third party has been consumed.
     *
     * @param context         The context used to send the broadcast.
     * @param messageUri      The message URI.
     */
    private static void send3rdPartyMessageConsumed(final Context context, final String messageUri) {
        Logger2.i("PIMNotification", "handle3rdPartyMessageConsumed: %s", messageUri);
        Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_HANDLE_3RD_PARTY_MESSAGE_CONSUMED");
        intent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", messageUri);
        addPerfTimestamp(intent);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Send a message to Hub notifying that a message from a third party has been received.
     *
     * @param context         The context used to send the broadcast.
     * @param msgAccountId    The message account id.
     * @param messageUri         The message URI.
     * @param msgServerTime   The server time of the message.
     * @param msgMimeType     The mime type of the message.
     */
    private static void send3rdPartyMessageReceived(final Context context, final long msgAccountId,
            final String messageUri,
            final long msgServerTime, final String msgMimeType) {
        Logger2.i("PIMNotification", "handle3rdPartyMessageReceived: URI=%s, accountId=%d",
                messageUri, msgAccountId);
        Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_3RD_PARTY_MESSAGE_RECEIVED");
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", msgAccountId);
        intent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", messageUri);
        intent.putExtra("com.garrobex.intent.extra.MSG_SERVER_TIME", msgServerTime);
        intent.putExtra("com.garrobex.intent.extra.MSG_MIME_TYPE", msgMimeType);
        addPerfTimestamp(intent);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Dispatch an intent notifying the Hub that a message has been deleted or changed (which includes inserts).
     *
     * @param context         The context used to send the broadcast
     * @param type            The mime type
     * @param accountId       The account id.
     * @param messageUri         The message URI
     * @param flags           The message flags
     * @param deletedFlagSet  On update, whether a received message is reported again.
     * @param op              The type of operation.
     */
    public static void dispatchMessageChange(final Context context, String type,
            final long accountId, final String messageUri,
            final long flags, final boolean deletedFlagSet, final ChangeOp op) {

        // A null type matches no email type, so it goes through third-party dispatch.
        if (!isEmailItemType(type)) {

            // A null op throws NullPointerException here, but only for non-email types.
            switch (op) {

                case INSERT_OP: {
                    // Insert reports only when bit 0x80 is set. Both received paths send -1 as the
                    // server time.
                    if ((flags & 0x80L) != 0) {
                        send3rdPartyMessageReceived(context, accountId, messageUri, -1, type);
                    }
                    break;
                }

                case UPDATE_OP: {
                    // Bit 0x40 takes priority on update. With flags 0xC0 and deletedFlagSet true,
                    // only consumed is sent. With flags 0x80 and deletedFlagSet false, nothing is
                    // sent.
                    if ((flags & 0x40L) != 0) {
                        send3rdPartyMessageConsumed(context, messageUri);
                    } else if (deletedFlagSet && ((flags & 0x80L) != 0)){
                        send3rdPartyMessageReceived(context, accountId, messageUri, -1, type);
                    }
                    break;
                }

                // Delete always reports consumed, whatever the flags.
                case DELETE_OP: {
                    // Message deleted, so send to handle3rdPartyMessageConsumed
                    send3rdPartyMessageConsumed(context, messageUri);
                    break;
                }
            }
        }
    }

    /**
     * Email item types are not dispatched as third party messages.
     *
     * @param itemType The mime item type
     * @return true if the type is to be ignored.
     */
    private static boolean isEmailItemType(final String itemType) {
        // Matching is exact and case-sensitive. Calling equals on the literal makes a null
        // itemType return false instead of throwing.
        return "vnd.android.cursor.item/vnd.bb.email-message".equals(itemType) ||
                "vnd.android.cursor.item/vnd.bb.email-folder".equals(itemType) ||
                "vnd.android.cursor.item/vnd.bb.email-conversation".equals(itemType) ||
                "vnd.android.cursor.item/vnd.bb.meeting-message".equals(itemType);
    }

    /**
     * Posts a notification for an expired snooze.
     *
     * @param context           the context of the application sending the intent.
     * @param accountUID        the account id of the snoozed item.
     * @param wiPeUID           The uri of the snoozed message.
     * @param mimeMsgType       the mime message type
     * @param fromString        the from string
     * @param subjectString     the subject string.
     * @param bodyTextString    the bodyTextString
     */
    public static void postExpiredSnoozeNotification(final Context context,
            final long accountUID,
            final String wiPeUID,
            final String mimeMsgType,
            final String fromString,
            final String subjectString,
            final String bodyTextString) {
        Logger2.i("PIMNotification", "postExpiredSnoozeNotification: " + context.toString());

        final Intent intent = new Intent();
        intent.setComponent(getNotificationComponent());
        intent.setAction("com.garrobex.intent.action.PIM_NOTIFICATION_POST_EXPIRED_SNOOZE");
        // ACCOUNT_ID carries the snooze account, not the item's account. The item's account goes
        // under ENTITY_ACCOUNT_ID, whose key must be read exactly as written here.
        // getSnoozeAccountId may query or insert through the content resolver on this thread.
        intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", getSnoozeAccountId(context));
        intent.putExtra("blackberry.intent.extra.ENTITY_ACCOUNT_ID", accountUID);
        intent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", wiPeUID);
        intent.putExtra("com.garrobex.intent.extra.MSG_MIME_TYPE", mimeMsgType);
        intent.putExtra("com.garrobex.intent.extra.FROM_STRING", fromString);
        intent.putExtra("com.garrobex.intent.extra.SUBJECT_TEXT", subjectString);
        intent.putExtra("com.garrobex.intent.extra.BODY_TEXT", bodyTextString);
        // The server time is the wall clock at posting, not the time of the snoozed item.
        intent.putExtra("com.garrobex.intent.extra.MSG_SERVER_TIME", System.currentTimeMillis());
        addPerfTimestamp(intent);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Every intent names this component explicitly, so only it is targeted. Each broadcast also
     * requires the receiver to hold the internal permission.
     */
    public static ComponentName getNotificationComponent() {
        return new ComponentName("com.garrobex.hub",
                "com.garrobex.hub.notifications.ProtectedNotificationStartup");
    }
}
