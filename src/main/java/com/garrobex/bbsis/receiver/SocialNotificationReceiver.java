package com.garrobex.bbsis.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.device2.KnownBlackBerryPackages;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.MessageContract;
import app.notification.NotificationCategory;
import app.notification2.NotificationMessageBuilder;
import app.profile.ProfileHelper;

import com.garrobex.bbsis.util.SocialIntentUtils;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import notifications.PimNotifications;

import social.FolderUtils;
import social.MessageSyncHelper;
import social.PendingIntentCache;
import social.ProviderRegistry;
import social.SocialAccounts;

/**
 * This class ingests the intents sent by the notification service. It does
 * everything to save the message.
 */
public class SocialNotificationReceiver extends BroadcastReceiver {
    /**
     * sync1 holds the key built by SyncKeyUtils.buildSyncKey from the notification key and post
     * time. Rows flagged deleted are never matched.
     */
    private static final String SELECT_UNSYNCED_NOT_DELETED = "sync1 = ? AND deleted = 0";
    private static final String SELECT_BY_ACCOUNT = "account_id = ?";
    /**
     * Matches only rows of the account whose state has bit 128 set. The update in
     * markAccountMessagesRead touches no other rows.
     */
    private static final String SELECT_UNREAD_BY_ACCOUNT = "account_id = ? AND ( state & 128 = 128 ) ";
    private static final String SELECT_BY_ID = "_id = ?";

    private static final String[] PROJECTION_ACCOUNT_ID = new String[] { "account_id" };
    private static final String[] PROJECTION_STATUS = new String[] { "status" };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is logged and swallowed so that a bad intent never escapes onReceive,
        // where it would crash the receiving process.
        try {
            intent.setClass(context, this.getClass());

            // Validate this is a request to have this receiver handle this
            // message
            if (SocialIntentUtils.isValidNotificationIntent(context, intent)) {
                Bundle bundle = intent.getBundleExtra("notification_event");
                if (bundle != null && !bundle.isEmpty()) {
                    LogUtils.d("BBSocial", "Received intent:%s, bundle:%s", intent.toString(), bundle.toString());

                    // Null or empty bundles are ignored, as are bundles with neither a "notice"
                    // nor a "remove" key. When both keys are present, "notice" wins and the remove
                    // branch is skipped.
                    if (bundle.containsKey("notice")) {
                        LogUtils.i("BBSocial", "Received 'notice' intent, key:'%s'", bundle.getString("string_key"));

                        // This is a request to save a notification
                        String packageName = bundle.getString("string_package_name");

                        // Get account to which this message should belong
                        if (!TextUtils.isEmpty(packageName)) {
                            for (NotificationCategory serviceInfo : ProviderRegistry.getAllProviders(context, false)) {
                                if (packageName.equalsIgnoreCase(serviceInfo.summary)) {
                                    // Confirm account is allowed to be saved
                                    AccountValue accountValue = SocialAccounts.findAccount(context, serviceInfo.title);
                                    if (accountValue != null) {
                                        // Only status 2 counts as active. A notice for an account
                                        // with any other status is dropped with a log line.
                                        if (accountValue.status == 2) {
                                            saveNotificationMessage(context, serviceInfo, bundle, accountValue);
                                        } else {
                                            LogUtils.i("BBSocial", "Account '%s' is not active", serviceInfo.title);
                                        }
                                    }
                                    // Stops at the first service info whose package matches,
                                    // ignoring case, even when its account is missing or inactive.
                                    // Later matches are never tried.
                                    break;
                                }
                            }
                        }
                    } else if (bundle.containsKey("remove")) {
                        LogUtils.i("BBSocial", "Received 'remove' intent, key:'%s'", bundle.getString("string_key"));

                        // This is a request to remove a notification
                        String packageName = bundle.getString("string_package_name");
                        // A missing "remove_splat" extra counts as true. Partner packages
                        // therefore get splat-only removal unless the sender passes false
                        // explicitly.
                        boolean removeSplatOnly = bundle.getBoolean("remove_splat", true);

                        if (KnownBlackBerryPackages.KNOWN_PACKAGES.contains(packageName) && removeSplatOnly) {
                            removeSplatForPackage(context, bundle);
                        }
                        else {
                            // Fallback, mark all messages for related account
                            // read.
                            long accountId = findAccountIdForBundle(context, bundle);
                            // -1 means no stored message matched the bundle's sync key or its
                            // account is not active. In either case no messages are changed.
                            if (accountId != -1) {
                                LogUtils.i("BBSocial", "Mark all messages for account %d read", accountId);
                                markAccountMessagesRead(context, accountId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("BBSocial", e, "Problem processing received intent.");
        }
    }

    /**
     * Handles a notice or remove request carried by the given intent.
     * 
     * @param context
     *            The context.
     * @param intent
     *            Intent with the notification event bundle.
     */
    private static void handleIntent(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("notification_event");
        if (bundle != null && !bundle.isEmpty()) {
            LogUtils.d("BBSocial", "Received intent:%s, bundle:%s", intent.toString(), bundle.toString());

            if (bundle.containsKey("notice")) {
                LogUtils.i("BBSocial", "Received 'notice' intent, key:'%s'", bundle.getString("string_key"));
                handleNotice(context, bundle);
            } else if (bundle.containsKey("remove")) {
                LogUtils.i("BBSocial", "Received 'remove' intent, key:'%s'", bundle.getString("string_key"));

                String packageName = bundle.getString("string_package_name");
                boolean removeSplatOnly = bundle.getBoolean("remove_splat", true);

                if (KnownBlackBerryPackages.KNOWN_PACKAGES.contains(packageName) && removeSplatOnly) {
                    removeSplatForPackage(context, bundle);
                }
                else {
                    markAccountReadForBundle(context, bundle);
                }
            }
        }
    }

    /**
     * Saves the notification in the bundle to the account of its package,
     * if that account is active.
     * 
     * @param context
     *            The context.
     * @param bundle
     *            Bundle with notification data.
     */
    private static void handleNotice(Context context, Bundle bundle) {
        String packageName = bundle.getString("string_package_name");
        if (!TextUtils.isEmpty(packageName)) {
            for (NotificationCategory serviceInfo : ProviderRegistry.getAllProviders(context, false)) {
                if (packageName.equalsIgnoreCase(serviceInfo.summary)) {
                    AccountValue accountValue = SocialAccounts.findAccount(context, serviceInfo.title);
                    if (accountValue != null) {
                        if (accountValue.status == 2) {
                            saveNotificationMessage(context, serviceInfo, bundle, accountValue);
                        } else {
                            LogUtils.i("BBSocial", "Account '%s' is not active", serviceInfo.title);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Marks all messages read for the account of the message matching the
     * given bundle.
     * 
     * @param context
     *            The context.
     * @param bundle
     *            Bundle for the remove notification request.
     */
    private static void markAccountReadForBundle(Context context, Bundle bundle) {
        long accountId = findAccountIdForBundle(context, bundle);
        if (accountId != -1) {
            LogUtils.i("BBSocial", "Mark all messages for account %d read", accountId);
            markAccountMessagesRead(context, accountId);
        }
    }

    /**
     * Marks all messages of the given account read.
     * 
     * @param context
     *            The context.
     * @param accountId
     *            The account ID.
     */
    private static void markAccountMessagesRead(Context context, long accountId) {
        String[] selectionArgs = new String[] { Long.toString(accountId) };
        ContentValues values = MessageValue.buildStateContentValues(64L, 128L);
        Uri uri = MessageContract.MessageTable.contentUri.buildUpon().appendQueryParameter("user_action", "true").build();
        context.getContentResolver().update(uri, values, SELECT_UNREAD_BY_ACCOUNT, selectionArgs);
    }

    /**
     * Returns the account ID for the message matching the given bundle.
     * 
     * @param context
     *            Context to query.
     * @param bundle
     *            Bundle for the remove notification request.
     * @return The account ID for the message or -1 if not found or the account
     *         is not active.
     */
    private static long findAccountIdForBundle(Context context, Bundle bundle) {
        long accountId = -1;

        // Bundle.getLong returns 0 when the extra is missing. A request without a post time still
        // builds a sync key, with 0 as the time, and matches only a message saved with that same
        // key and time.
        Long postTime = bundle.getLong("long_post_time");
        String key = bundle.getString("string_key");
        String syncStr = PendingIntentCache.buildCacheKey(key, postTime);

        String selection = SELECT_UNSYNCED_NOT_DELETED;
        String[] selectionArgs = new String[] { syncStr };

        // Find message with matching notification key and post time.
        try (Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.contentUri, PROJECTION_ACCOUNT_ID, selection, selectionArgs, null)) {
            if (cursor != null) {
                // Only the first returned row is used. No sort order is given, so if several
                // messages share the sync key, which account is chosen is not fixed.
                if (cursor.moveToFirst()) {
                    accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                }
            }
        }

        // Only apply changes if account is active.
        if (accountId != -1) {
            // An account row whose status is anything other than 2 clears the result to -1. If no
            // account row is found at all, the ID taken from the message is kept.
            try (Cursor cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI, PROJECTION_STATUS, SELECT_BY_ID, new String[] { Long.toString(accountId) }, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int i = cursor.getColumnIndex("status");
                    if (cursor.getInt(i) != 2) {
                        accountId = -1;
                    }
                }
            }
        }

        return accountId;
    }

    /**
     * Removes the splat notification for the account of the given package.
     * 
     * @param context
     *            The context.
     * @param bundle
     *            Bundle for the remove notification request of the partner package.
     */
    private static void removeSplatForPackage(Context context, Bundle bundle) {
        String packageName = bundle.getString("string_package_name");
        LogUtils.i("BBSocial", "Process to remove splat only, pkg:'%s'", packageName);
        long accountId = SocialAccounts.getAccountIdForPackage(context, bundle);
        // A zero or negative ID means no account was found for the package, and then no intent is
        // sent.
        if (accountId > 0) {
            ProfileValue profile = ProfileHelper.getActiveProfile(context);
            LogUtils.i("PIMNotification", "hubHandle3rdPartyMessagesConsumedByAccount: %s, %d, %d", context, accountId, profile.serialNumber);

            Intent intent = new Intent();
            intent.setComponent(PimNotifications.getNotificationComponent());
            intent.setAction("com.garrobex.intent.action.PIM_HANDLE_3RD_PARTY_MESSAGES_CONSUMED_ACCOUNT");
            intent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", accountId);

            PimNotifications.addPerfTimestamp(intent);

            ProfileManager.sendBroadcastWithPermission(context, profile, intent, "com.garrobex.pim.permission.INTERNAL");
        }
    }

    /**
     * Save the notification received from the intent.
     * 
     * @param context
     *            Context to use.
     * @param serviceInfo
     *            Service information for package.
     * @param bundle
     *            Bundle with notification data.
     * @param accountValue
     *            Account value for account receiving message.
     */
    private static void saveNotificationMessage(Context context, NotificationCategory serviceInfo, Bundle bundle, AccountValue accountValue) {
        // Parse and save failures are logged here with their own message and go no further, so one
        // bad notification never aborts the rest of the receive.
        try {
            NotificationMessageBuilder parser = new NotificationMessageBuilder();
            MessageValue messageValue = parser.buildMessage(context, bundle, serviceInfo);
            // The parser may yield no message. The notice is then dropped without any log line.
            if (messageValue != null) {
                LogUtils.d("BBSocial", "Parsed 1 message for %s", serviceInfo.title);
                // Save the message
                long folderId = FolderUtils.findFolderId(context, accountValue.id);
                // When the account has no folder, the message is dropped and only a warning is
                // logged.
                if (folderId == -1) {
                    LogUtils.w("BBSocial", "Unable to save message, no folderId");
                } else {
                    MessageSyncHelper.syncMessage(serviceInfo, accountValue.id, folderId, context, messageValue);
                }
            }
        } catch (Exception e) {
            LogUtils.e("BBSocial", e, "Exception processing notification");
        }

    }
}
