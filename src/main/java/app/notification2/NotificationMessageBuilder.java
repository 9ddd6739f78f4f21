/*
 * Turns a posted notification, carried as a Bundle of typed keys, into a MessageValue record.
 * buildMessage finds the posting app among the installed packages and resolves a display name and
 * ticker text. createMessage then fills the fields, picks a MIME type, attaches a way to reopen
 * the notification's target and sets the conversation id. The target is stored in one of two ways:
 * as a serialized Intent in sync2 when its activity is exported, or else as a PendingIntent cached
 * under the same key that is written to sync1.
 */
package app.notification2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.AppLogger;
import app.common.ContentValueStore;
import app.common.PendingIntentFlags;

import app.notification.NotificationCategory;

import com.garrobex.message.service.MessageValue;

import social.PendingIntentCache;
import social.MimeTypes;

import app.resources.AppResources;

public class NotificationMessageBuilder {
    protected static MessageValue createMessage(NotificationCategory notificationCategory, String tickerText, String appName, Bundle request, Context mContext) {
        // getLong returns 0 when the key is absent, so the timestamp and the cache key then use 0.
        Long longPostTimeInMilliSeconds = request.getLong("long_post_time");
        String postKey = request.getString("string_key");
        // The same key is handed to attachIntent, which caches the PendingIntent under it, so
        // sync1 is how the target is found again.
        String key = PendingIntentCache.buildCacheKey(postKey, longPostTimeInMilliSeconds);
        AppLogger.debug("BBSocial", "Creating message with key:%s", key);

        MessageValue messageValue = new MessageValue();
        messageValue.sync1 = key; // Supply the key to gain access to the pending intent.
        messageValue.sync4 = postKey;
        messageValue.subject = tickerText;
        messageValue.timestamp = longPostTimeInMilliSeconds;
        messageValue.sender = appName;
        // The category's title serves as the category id for the fallback MIME type chosen in
        // getMimeType.
        messageValue.mimeType = getMimeType(request, notificationCategory.title);
        messageValue.conversationMimeType = MimeTypes.toConversationMimeType(messageValue.mimeType);
        messageValue.setRead(request.getBoolean("boolean_mark_read", false));
        // State flag 2 is set on every message, while flag 65536 is added below only when the
        // request reports an attachment.
        messageValue.markStateSet(2L);
        messageValue.creationTimestamp = System.currentTimeMillis();

        ContentValueStore.Builder syncBuilder = new ContentValueStore.Builder();
        // Either value may be null when the Bundle lacks the key; both are packed into sync5
        // through the store's string form.
        syncBuilder.put("force_new_message", request.getString("force_new_message"));
        syncBuilder.put("bundle_id", request.getString("bundle_id"));
        messageValue.sync5 = syncBuilder.toString();


        boolean hasAttachment = request.getBoolean("boolean_has_attachment", false);
        if (hasAttachment) {
            messageValue.markStateSet(65536L);
        }

        // Runs after the key and fields are set because it may write sync2 or cache the
        // PendingIntent under the key.
        attachIntent(request, mContext, key, messageValue, notificationCategory);
        setConversationId(messageValue, request);

        return messageValue;
    }

    /**
     * Flags are checked in a fixed order and the first true one wins, so a request marked both SMS
     * and missed call gets the SMS type; with no flag set the type comes from the category id.
     */
    static String getMimeType(Bundle request, String categoryId) {
        if (request.getBoolean("boolean_is_sms", false)) {
            return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.sms";
        }

        if (request.getBoolean("boolean_is_sms_group", false)) {
            return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.group.sms";
        }

        if (request.getBoolean("boolean_is_incoming_call", false)) {
            return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.incoming.calllogs";
        }

        if (request.getBoolean("boolean_is_outgoing_call", false)) {
            return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.outgoing.calllogs";
        }

        if (request.getBoolean("boolean_is_missed_call", false)) {
            return "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.missed.calllogs";
        }

        return MimeTypes.trayNotificationMimeType(categoryId);
    }

    /**
     * Preference is the given appName, then the package label, then the fallback name.
     */
    private String resolveAppName(String fallbackName, PackageManager packageManager, ApplicationInfo applicationInfo, String appName) {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }

        if (applicationInfo != null) {
            return packageManager.getApplicationLabel(applicationInfo).toString();
        }

        return fallbackName;
    }

    /**
     * The text from the Bundle wins, then a nonzero resource id; otherwise a formatted default
     * built from the app name.
     */
    private String resolveTickerText(Context context, CharSequence chars, int resourceId, String appName) {
        if (!TextUtils.isEmpty(chars)) {
            return chars.toString();
        } else if (resourceId != 0) {
            return context.getString(resourceId);
        } else {
            return context.getString(AppResources.tickerTextFormat, appName);
        }
    }

    private static void attachIntent(Bundle postedNotification, Context context, String key, MessageValue messageValue, NotificationCategory notificationCategory) {
        // A generated Intent takes precedence over the notification's own PendingIntent and is
        // wrapped in a new activity PendingIntent with request code 0.
        Intent generatedIntent = postedNotification.getParcelable("intent_processor_generated_intent");
        PendingIntent contentIntent;

        if (generatedIntent != null) {
            contentIntent = PendingIntent.getActivity(context, 0, generatedIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            contentIntent = postedNotification.getParcelable("pendingintent_notification_pending_intent");
        }


        boolean isSerialisationAttempted = false;
        if (contentIntent != null) {
            // When no Intent can be read from the PendingIntent, serialization is skipped and the
            // PendingIntent is cached instead.
            Intent intent = PendingIntentCache.getIntentFromPendingIntent(contentIntent);
            if (intent != null) {
                // With lights enabled on the category, the action is replaced by ACTION_VIEW
                // before resolving and serializing.
                if (notificationCategory.lightsEnabled)
                    intent.setAction(Intent.ACTION_VIEW);

                ResolveInfo intentInfo = context.getPackageManager().resolveActivity(intent, 0);

                if (intentInfo != null) {
                    ActivityInfo activityInfo = intentInfo.activityInfo;
                    // Serialization is tried only for an exported activity; any other outcome
                    // leaves the flag false.
                    if (activityInfo != null && activityInfo.exported) {
                        AppLogger.debug("BBSocial", "Activity is exported attempt to marshall");
                        String intentString = PendingIntentCache.serializeIntent(intent);
                        if (!TextUtils.isEmpty(intentString)) {
                            messageValue.sync2 = intentString;
                            isSerialisationAttempted = true;
                        }
                    }
                }
            }

            // Caching happens whenever no serialized Intent was stored, including when
            // serializeIntent returns an empty string.
            if (!isSerialisationAttempted) {
                PendingIntentCache.cachePendingIntent(key, contentIntent);
            }
        }
    }

    /**
     * The server conversation id is preferred, with the sender as fallback; when both are empty
     * the field is left as it was.
     */
    static void setConversationId(MessageValue messageValue, Bundle request) {
        String conversationId = request.getString("server_conv_id");

        if (TextUtils.isEmpty(conversationId)) {
            conversationId = request.getString("string_sender");
        }

        if (!TextUtils.isEmpty(conversationId)) {
            messageValue.conversationServerId = conversationId;
        }
    }

    public MessageValue buildMessage(final Context context, final Bundle postedNotification, NotificationCategory notificationCategory) {
        String packageName = postedNotification.getString("string_package_name");
        CharSequence description = postedNotification.getCharSequence("charsequence_ticker_text");
        final int descriptionResource = postedNotification.getInt("int_resource_ticker_text");
        final String sender = postedNotification.getString("string_sender");
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        // Linear scan of installed apps: each installed name is lower-cased before comparison
        // while packageName is used as given, and a null packageName matches nothing.
        for (ApplicationInfo installed : packageManager.getInstalledApplications(0)) {
            if (installed.packageName.toLowerCase().equals(packageName)) {
                applicationInfo = installed;
                break;
            }
        }

        // Callers get null for an unknown package and must handle that case.
        if (applicationInfo == null) {
            AppLogger.warn("BBSocial", "Info not found for package '%s'", packageName);
            return null;
        }

        // The sender is passed as appName, so a non-empty sender overrides the package label;
        // since applicationInfo is non-null here, the label is used whenever the sender is empty.
        String appName = resolveAppName(notificationCategory.title, packageManager, applicationInfo, sender);
        String tickerText = resolveTickerText(context, description, descriptionResource, appName);

        return createMessage(notificationCategory, tickerText, appName, postedNotification, context);
    }
}
