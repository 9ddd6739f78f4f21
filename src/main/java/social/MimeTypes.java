/*
 * Builds the mime type strings used for social notifications and registers them, per account, with
 * a registry through the content resolver. Notification types come in a plain form, a tray form
 * with an extra tray_notification segment, and a conversation form ending in ".conversation".
 * registerMimeTypes is the entry point: it picks the per-application list of types, and
 * registerMimeType turns each one into two registry rows and two query-mode rows. Icon styles and
 * the menu provider application are registered after those rows.
 */
package social;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import common.AppLogger;

import com.garrobex.account.registry.RegistryContract;
import com.garrobex.bbsis.provider.SocialMenuProvider;

/**
 * Implements the convention for the generation of Mime Types.
 */
public final class MimeTypes {
    /**
     * Suffix that marks a conversation mime type; both toConversationMimeType and getModifier rely
     * on this exact text, including the leading dot.
     */
    final private static String SIMPLE_CONVERSATION_DISCRIMINATOR = ".conversation";


    /**
     * Returns the last dot-separated segment before an optional conversation suffix. It returns
     * null for null or empty input, for a string with no dot, or for one whose only preceding dot
     * is at index 0. For example, "a.b.sms.conversation" has length 20, so start becomes 7; the
     * dot search from index 6 finds index 3, and the result is "sms". A multi-segment app such as
     * "group.sms" also yields only "sms".
     */
    public static String getModifier(String mimetype) {

        String modifier = null;
        if (!TextUtils.isEmpty(mimetype)) {
            int start = mimetype.length();
            if (mimetype.endsWith(SIMPLE_CONVERSATION_DISCRIMINATOR)) {
                start = mimetype.length() - SIMPLE_CONVERSATION_DISCRIMINATOR.length();
            }
            // Searching from start - 1 skips the character at start, which is the dot of the
            // stripped suffix; for exactly ".conversation" start is 0, the search from -1 finds
            // nothing and null is returned.
            int i = mimetype.lastIndexOf('.', start - 1);
            if (i > 0) {
                modifier = mimetype.substring(i + 1, start);
            }
        }
        return modifier;
    }


    /**
     * @param mimeType the base mime type
     * @return the conversation mime type for the base mime type
     */
    public static String toConversationMimeType(String mimeType) {
        // Plain concatenation: a null input becomes "null.conversation", and a type that already
        // has the suffix gains a second one.
        return mimeType + SIMPLE_CONVERSATION_DISCRIMINATOR;
    }


    /**
     * Register the mimetypes of the application and return its folder mime type.
     */
    static String registerMimeTypes(Context context, String app, long accountId) {
        String mimeType;
        // Each branch returns the same folder mime type; the switch only chooses which set of
        // types to register. A null app throws NullPointerException from the string switch.
        switch (app) {
            case "calllogs":
                mimeType = folderMimeType(app);
                MimeTypes.registerCallLogMimeTypes(context, accountId);
                break;
            case "sms":
                mimeType = folderMimeType(app);
                MimeTypes.registerSmsMimeTypes(context, accountId);
                break;
            default:
                mimeType = folderMimeType(app);
                MimeTypes.registerApplicationMimeTypes(context, accountId, app);
                break;
        }
        return mimeType;
    }


    static String folderMimeType(String app) {
        return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.folder." + app;
    }

    public static String notificationMimeType(String app) {
        return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification." + app;
    }

    public static String conversationMimeType(String app) {
        return toConversationMimeType(notificationMimeType(app));
    }

    /**
     * The tray notification form of a notification mime type (its conversation form stays one).
     */
    public static String alternateMimeType(String mimeType) {
        // String.replace rewrites every occurrence, so a conversation type keeps its suffix.
        // Applied to a type already in tray form, it would insert a second tray_notification
        // segment.
        return mimeType.replace(".bbsis.notification.", ".bbsis.notification.tray_notification.");
    }

    public static String trayNotificationMimeType(String app) {
        return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification." + app;
    }

    /**
     * Register the call log mimetypes with the Mime Type Registry.
     */
    private static void registerCallLogMimeTypes(Context context, long accountId) {
        AppLogger.debug("BBSocial", "Register sms mimetypes for account %d", accountId);
        // Eight types: the plain and tray forms of calllogs and of its incoming, outgoing and
        // missed variants. registerMimeType adds a conversation type for each, giving sixteen
        // registered mime types.
        registerMimeType(context, accountId, MimeTypes.notificationMimeType("calllogs"));
        registerMimeType(context, accountId, MimeTypes.trayNotificationMimeType("calllogs"));
        registerMimeType(context, accountId, MimeTypes.notificationMimeType("incoming.calllogs"));
        registerMimeType(context, accountId, MimeTypes.trayNotificationMimeType("incoming.calllogs"));
        registerMimeType(context, accountId, MimeTypes.notificationMimeType("outgoing.calllogs"));
        registerMimeType(context, accountId, MimeTypes.trayNotificationMimeType("outgoing.calllogs"));
        registerMimeType(context, accountId, MimeTypes.notificationMimeType("missed.calllogs"));
        registerMimeType(context, accountId, MimeTypes.trayNotificationMimeType("missed.calllogs"));
        SocialHubIcons.registerIconStyles(accountId, "calllogs", context);
        SocialMenuProvider.registerApplication(context, "calllogs");
    }

    /**
     * Register the passed in mime type under the given query mode.
     */
    private static void registerQueryMode(Context context, long accountId, String mimeType, int listMode) {
        // One row per call links the account, the mime type and the mode; registerMimeType passes
        // 1 for the plain type and 2 for its conversation type.
        ContentValues queryModePayload = new ContentValues(3);
        queryModePayload.put("account_id", accountId);
        queryModePayload.put("mime_type", mimeType);
        queryModePayload.put("query_mode", listMode);
        Uri result = context.getContentResolver().insert(RegistryContract.QueryModeTable.contentUri, queryModePayload);
        if (result == null) {
            AppLogger.warn("BBSocial", "Failed to register query mode with mime type registry");
        }
    }

    private static void registerApplicationMimeTypes(Context context, long accountId, String applicationId) {
        AppLogger.debug("BBSocial", "Register %s mimetypes for account %d", applicationId, accountId);
        registerMimeType(context, accountId, MimeTypes.notificationMimeType(applicationId));
        registerMimeType(context, accountId, MimeTypes.trayNotificationMimeType(applicationId));
        SocialHubIcons.registerIconStyles(accountId, applicationId, context);
        SocialMenuProvider.registerApplication(context, applicationId);
    }

    /**
     * Register the SMS mimetypes.
     */
    private static void registerSmsMimeTypes(Context context, long accountId) {
        AppLogger.debug("BBSocial", "Register sms mimetypes for account %d", accountId);
        registerMimeType(context, accountId, MimeTypes.notificationMimeType("sms"));
        registerMimeType(context, accountId, MimeTypes.trayNotificationMimeType("sms"));
        registerMimeType(context, accountId, MimeTypes.notificationMimeType("group.sms"));
        registerMimeType(context, accountId, MimeTypes.trayNotificationMimeType("group.sms"));
        SocialHubIcons.registerIconStyles(accountId, "sms", context);
        SocialMenuProvider.registerApplication(context, "sms");
    }


    private static void registerMimeType(Context context, long accountId, String mimeType) {
        // Four inserts per call, in order: the type with template 0, its query mode 1, the
        // conversation type with template 0, then its query mode 2. Only registerQueryMode checks
        // for a null insert result.
        ContentValues mimeTypePayload = new ContentValues();
        mimeTypePayload.put("account_id", accountId);
        mimeTypePayload.put("mime_type", mimeType);
        mimeTypePayload.put("template_id", 0);
        context.getContentResolver().insert(RegistryContract.MimeTypeTable.contentUri, mimeTypePayload);

        // Register the query mimetype under List Mode.
        registerQueryMode(context, accountId, mimeType, 1);

        // Register the associated conversation mimetype.
        ContentValues conversationMimeTypePayload = new ContentValues();
        conversationMimeTypePayload.put("account_id", accountId);
        conversationMimeTypePayload.put("mime_type", MimeTypes.toConversationMimeType(mimeType));
        conversationMimeTypePayload.put("template_id", 0);
        context.getContentResolver().insert(RegistryContract.MimeTypeTable.contentUri, conversationMimeTypePayload);

        // Register Conversation Mode
        registerQueryMode(context, accountId, MimeTypes.toConversationMimeType(mimeType), 2);
    }

}
