/*
 * Registers per-account display styles for social notification mime types and removes them again.
 * For each base tray type, one StyleBatch for the type and one for its conversation form attach
 * icon and text styles to the primary icon and primary text positions, keyed by numeric values
 * passed to setAccountId. Drawables come from fixed DrawableIds for sms and calllogs, and from the
 * NotificationCategory that ProviderRegistry returns for any other application. updateHubIcons
 * deletes and then re-registers the styles, and copies the application icon into the account row.
 * registerIconStyles is also called directly by MimeTypes during registration.
 */
package social;

import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.AccountsContract;
import common.AppLogger;
import app.notification.NotificationCategory;
import resources.DrawableIds;

import com.garrobex.account.registry.DeleteStyleCommand;
import com.garrobex.account.registry.ElementType;
import com.garrobex.account.registry.StyleBatch;
import com.garrobex.message.service.AccountValue;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the Social Hub icon and text styles for social accounts.
 */
public final class SocialHubIcons {

    /**
     * Replace the registered styles of the account and update its application icon.
     *
     * @param account       the social hub account
     * @param applicationId which hub is being initialized
     * @param context       used for the content resolver
     */
    public static void updateHubIcons(AccountValue account, String applicationId, Context context) {
        // A null account skips all work and only logs a warning; nothing is deleted or registered.
        if (account != null) {
            long accountId = account.id;
            // clear out all existing registration.
            deleteAllStyles(accountId, applicationId, context);

            // Registration runs after the deletion, so the new batches replace, rather than add
            // to, the styles left by an earlier call with the same account and application.
            registerIconStyles(accountId, applicationId, context);

            //-----------------------------------------------------------------------------------
            // Update the application icon in the account table.
            //-----------------------------------------------------------------------------------
            ContentValues cv = new ContentValues(2);
            // Both the icon resource id and its resource name from the application's
            // NotificationCategory are written to the account row.
            NotificationCategory appSir = ProviderRegistry.getProviderForApplication(context, applicationId);
            cv.put("application_icon", appSir.iconRes);
            cv.put("application_icon_res_name", appSir.iconName);

            String where = "_id = ?";
            String selectionArgs[] = {String.valueOf(accountId)};
            // Only the row whose _id equals the account id is updated; the returned row count is
            // ignored.
            context.getContentResolver().update(AccountsContract.contentUri, cv, where, selectionArgs);
        } else {
            AppLogger.warn("BBSocial", "Unable to update hub icon for social account");
        }
    }

    /**
     * Chooses the base tray mime types and drawables for the application. sms registers the single
     * and group tray types, and calllogs registers the incoming, outgoing and missed tray types.
     * Any other id falls back to its NotificationCategory icons on its own tray type. Each chosen
     * type also gets a conversation style inside the called method.
     */
    static void registerIconStyles(long accountId, String applicationId, Context context) {
        switch (applicationId) {
            case "sms":
                // The first drawable pair lands on the entries keyed 128 and the second on those
                // keyed 64, because registerSharedStyles passes its arguments in order to the
                // default and unread parameters of registerStyles.
                registerSharedStyles(context, accountId,
                        DrawableIds.smsUnreadIcon, "drawable/social_sms_unread",
                        DrawableIds.smsReadIcon, "drawable/social_sms_read",
                        "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.sms"
                );
                registerSharedStyles(context, accountId,
                        DrawableIds.smsGroupUnreadIcon, "drawable/social_sms_group_unread",
                        DrawableIds.smsGroupReadIcon, "drawable/social_sms_group_read",
                        "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.group.sms"
                );
                break;
            case "calllogs":
                // Call log types reuse one drawable for both pairs, so every primary icon entry of
                // the type, whatever its key, shows the same drawable.
                int incomingCallLogRes = DrawableIds.incomingCallLogsIcon;
                registerSharedStyles(context, accountId,
                        incomingCallLogRes, "drawable/social_calllogs_incoming",
                        incomingCallLogRes, "drawable/social_calllogs_incoming",
                        "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.incoming.calllogs"
                );
                int outgoingCallLogRes = DrawableIds.outgoingCallLogsIcon;
                registerSharedStyles(context, accountId,
                        outgoingCallLogRes, "drawable/social_calllogs_outgoing",
                        outgoingCallLogRes, "drawable/social_calllogs_outgoing",
                        "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.outgoing.calllogs"
                );
                int missedCallLogRes = DrawableIds.missedCallLogsIcon;
                registerSharedStyles(context, accountId,
                        missedCallLogRes, "drawable/social_calllogs_missed",
                        missedCallLogRes, "drawable/social_calllogs_missed",
                        "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.missed.calllogs"
                );
                break;
            default:
                // Other applications are registered only on their tray type, with drawables looked
                // up at run time.
                registerApplicationStyles(context, accountId, MimeTypes.trayNotificationMimeType(applicationId), applicationId);
                break;
        }
    }

    /**
     * Applies two batches for one base type: the main batch, and then one for the conversation
     * form built by MimeTypes.toConversationMimeType. The drawable pairs map onto keys as follows:
     * default to 128, unread to 64, group unread to the nine listed values and group default to
     * 192. The two group pairs are used only in the conversation batch.
     */
    static private void registerStyles(Context context, long accountId,
                          int cardPrimaryIconDefaultRes, String cardPrimaryIconDefaultName,
                          int cardPrimaryIconUnreadRes, String cardPrimaryIconUnreadName,
                          int cardPrimaryIconGroupDefaultRes, String cardPrimaryIconGroupDefaultName,
                          int cardPrimaryIconGroupUnreadRes, String cardPrimaryIconGroupUnreadName,
                          String baseMimeType) {
        // The context package name goes into every createDefault call, while the per-style
        // setPackageName receives a drawable resource name instead.
        String packageName = context.getPackageName();

        //-----------------------------------------------------------------------------------------
        // MAIN ACCOUNT STYLE
        // Styles for the base mime type (not within a conversation).
        //-----------------------------------------------------------------------------------------
        StyleBatch mainTileBatch = StyleBatch.createDefault(context, accountId, packageName, baseMimeType, 0);
        // Both primary icon entries share one element position and differ only in their key, 128
        // or 64, so they are told apart only by that key.
        mainTileBatch.addIconStyle()
                .setStyleResourceId(cardPrimaryIconDefaultRes).setPackageName(cardPrimaryIconDefaultName)
                .setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());
        mainTileBatch.addIconStyle()
                .setPackageName(cardPrimaryIconUnreadName).setStyleResourceId(cardPrimaryIconUnreadRes)
                .setAccountId(64L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());

        // Text styles on the primary text pair key 128 with flag 4 and key 64 with flag 1. The
        // same pairing is repeated in the conversation batch and in registerApplicationStyles.
        mainTileBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);
        mainTileBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(64L)
                .addFlag(1);

        // add the attachment indicator to the status icon area.
        mainTileBatch.addIconStyle()
                .setStyleResourceId(DrawableIds.attachmentIcon)
                .setPackageName("drawable/social_ic_attachment")
                .setAccountId(65536L)
                .setElementPosition(ElementType.Status2.getIndex());

        // By this point the main batch holds three icon entries, including the attachment entry
        // keyed 65536 at Status2, and two text entries.
        mainTileBatch.apply();

        //-----------------------------------------------------------------------------------------
        // CONVERSATION STYLE
        // Setup another style that matches the conversation mimetype.
        //-----------------------------------------------------------------------------------------
        StyleBatch conversationBatch = StyleBatch.createDefault(context, accountId, packageName, MimeTypes.toConversationMimeType(baseMimeType), 0);

        // The conversation batch repeats the two primary icon entries and the attachment entry of
        // the main batch unchanged.
        conversationBatch.addIconStyle()
                .setPackageName(cardPrimaryIconDefaultName).setStyleResourceId(cardPrimaryIconDefaultRes)
                .setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());
        conversationBatch.addIconStyle()
                .setPackageName(cardPrimaryIconUnreadName).setStyleResourceId(cardPrimaryIconUnreadRes)
                .setAccountId(64L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());

        // add the attachment indicator to the status icon area.
        conversationBatch.addIconStyle()
                .setStyleResourceId(DrawableIds.attachmentIcon)
                .setPackageName("drawable/social_ic_attachment")
                .setAccountId(65536L)
                .setElementPosition(ElementType.Status2.getIndex());

        // Each of these nine keys includes 64 and excludes 128, for example 324 = 256 + 64 + 4 and
        // 72 = 64 + 8. They all get the group unread drawable, which registerSharedStyles makes
        // equal to the unread pair.
        List<Long> iconMasks = Arrays.asList(68L, 72L, 80L, 96L, 320L, 352L, 324L, 328L, 336L);
        for (Long state : iconMasks) {
            conversationBatch.addIconStyle()
                    .setPackageName(cardPrimaryIconGroupUnreadName).setStyleResourceId(cardPrimaryIconGroupUnreadRes)
                    .setAccountId(state)
                    .setElementPosition(ElementType.PrimaryIcon.getIndex());
        }

        // Key 192 is 128 + 64 and gets the group default drawable, which for callers of
        // registerSharedStyles equals the default pair.
        conversationBatch.addIconStyle()
                .setPackageName(cardPrimaryIconGroupDefaultName).setStyleResourceId(cardPrimaryIconGroupDefaultRes)
                .setAccountId(192L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());

        // add the text styles to the conversation style.
        conversationBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);
        conversationBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(64L)
                .addFlag(1);
        // Only the conversation batch adds a text style for key 192, reusing flag 1.
        conversationBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(192L)
                .addFlag(1);

        conversationBatch.apply();
    }

    /**
     * Register the styles using the same icons for the conversation states.
     */
    private static void registerSharedStyles(Context context, long accountId,
                          int smsCardPrimaryIconDefaultRes, String smsCardPrimaryIconDefaultName,
                          int smsCardPrimaryIconUnreadRes, String smsCardPrimaryIconUnreadName,
                          String baseMimeType
    ) {
        // Passes each pair twice, so the group drawables equal the plain ones: for sms, the nine
        // keys get the drawable of the second pair and key 192 gets the drawable of the first
        // pair.
        registerStyles(context, accountId,
                smsCardPrimaryIconDefaultRes, smsCardPrimaryIconDefaultName,
                smsCardPrimaryIconUnreadRes, smsCardPrimaryIconUnreadName,
                smsCardPrimaryIconDefaultRes, smsCardPrimaryIconDefaultName,
                smsCardPrimaryIconUnreadRes, smsCardPrimaryIconUnreadName,
                baseMimeType);
    }

    /**
     * Same batch layout as registerStyles, minus the attachment entries, but with drawables taken
     * from the application's NotificationCategory. The unread icon goes on keys 128 and 192, and
     * the read icon goes on key 64 and on the nine keys that include 64 and exclude 128.
     */
    private static void registerApplicationStyles(Context context, long accountId, String mimeType, String applicationId) {
        String packageName = context.getPackageName();

        NotificationCategory notificationCategory = ProviderRegistry.getProviderForApplication(context, applicationId);
        final int cardPrimaryIconUnreadTintColouredRes = notificationCategory.unreadIconRes;
        final String cardPrimaryIconUnreadTintColouredName = notificationCategory.unreadIconName;

        final int cardPrimaryIconReadRes = notificationCategory.readIconRes;
        final String cardPrimaryIconReadName = notificationCategory.readIconName;
        //-----------------------------------------------------------------------------------------
        // MAIN ACCOUNT STYLE
        // Styles for the base mime type (not within a conversation).
        //-----------------------------------------------------------------------------------------
        StyleBatch mainTileBatch = StyleBatch.createDefault(context, accountId, packageName, mimeType, 0);
        mainTileBatch.addIconStyle()
                .setPackageName(cardPrimaryIconUnreadTintColouredName).setStyleResourceId(cardPrimaryIconUnreadTintColouredRes)
                .setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());
        mainTileBatch.addIconStyle()
                .setPackageName(cardPrimaryIconReadName).setStyleResourceId(cardPrimaryIconReadRes)
                .setAccountId(64L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());

        mainTileBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);
        mainTileBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(64L)
                .addFlag(1);

        mainTileBatch.apply();

        //-----------------------------------------------------------------------------------------
        // CONVERSATION STYLE
        // Setup another style that matches the conversation mimetype.
        //-----------------------------------------------------------------------------------------
        StyleBatch conversationBatch = StyleBatch.createDefault(context, accountId, packageName, MimeTypes.toConversationMimeType(mimeType), 0);

        conversationBatch.addIconStyle()
                .setPackageName(cardPrimaryIconUnreadTintColouredName).setStyleResourceId(cardPrimaryIconUnreadTintColouredRes)
                .setAccountId(128L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());
        conversationBatch.addIconStyle()
                .setPackageName(cardPrimaryIconReadName).setStyleResourceId(cardPrimaryIconReadRes)
                .setAccountId(64L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());

        // State combinations that use the read icon.
        List<Long> readModeStateList = Arrays.asList(68L, 72L, 80L, 96L, 320L, 352L, 324L, 328L, 336L);

        // The nine keys here are the same values as in registerStyles, but they get the read
        // drawable rather than a separate group drawable.
        for (Long state : readModeStateList) {
            conversationBatch.addIconStyle()
                    .setPackageName(cardPrimaryIconReadName).setStyleResourceId(cardPrimaryIconReadRes)
                    .setAccountId(state)
                    .setElementPosition(ElementType.PrimaryIcon.getIndex());
        }

        // Key 192 reuses the unread drawable, matching key 128.
        conversationBatch.addIconStyle()
                .setPackageName(cardPrimaryIconUnreadTintColouredName).setStyleResourceId(cardPrimaryIconUnreadTintColouredRes)
                .setAccountId(192L)
                .setElementPosition(ElementType.PrimaryIcon.getIndex());

        // add the text styles to the conversation style.
        conversationBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(128L)
                .addFlag(4);
        conversationBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(64L)
                .addFlag(1);
        conversationBatch.addTextStyle()
                .setElementPosition(ElementType.PrimaryText.getIndex())
                .setAccountId(192L)
                .addFlag(1);

        conversationBatch.apply();
    }

    /**
     * Removes styles for the same types that registerIconStyles writes for sms and calllogs,
     * always together with their conversation forms, because deleteStyles adds the suffix itself.
     * The explicit .conversation entries are therefore also deleted once more under their own
     * names. For any other application, the plain and tray notification types are cleared.
     */
    private static void deleteAllStyles(long accountId, String applicationId, Context context) {
        // clear out all existing registration.
        switch (applicationId) {
            case "sms":
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.sms");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.sms.conversation");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.group.sms.conversation");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.group.sms");
                break;
            case "calllogs":
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.incoming.calllogs");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.incoming.calllogs.conversation");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.outgoing.calllogs");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.outgoing.calllogs.conversation");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.missed.calllogs");
                deleteStyles(context, accountId, "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.missed.calllogs.conversation");
                break;
            default:
                // Clears the plain and tray notification types and, through deleteStyles, both
                // conversation forms, making four delete commands in total.
                deleteStyles(context, accountId, MimeTypes.notificationMimeType(applicationId));
                deleteStyles(context, accountId, MimeTypes.trayNotificationMimeType(applicationId));
                break;
        }
    }

    /**
     * Delete all SIR registrations for the given mime type and its conversation mime type.
     *
     * @param context  the activity or application context.
     * @param accountId the account that owns the registration.
     * @param mimeType the type of data to delete.
     */
    private static void deleteStyles(Context context, long accountId, String mimeType) {
        // Commits two DeleteStyleCommands, first for the given type and then for its conversation
        // form. Each gets the context package name and the trailing 0 that
        // StyleBatch.createDefault also receives in this class. For an input already ending in
        // .conversation, the second command targets a doubled suffix.
        String packageName = context.getPackageName();
        DeleteStyleCommand deleteStyleCommand = DeleteStyleCommand.create(context, accountId, packageName, mimeType, 0);
        deleteStyleCommand.commit();
        deleteStyleCommand = DeleteStyleCommand.create(context, accountId, packageName, MimeTypes.toConversationMimeType(mimeType), 0);
        deleteStyleCommand.commit();
    }
}
