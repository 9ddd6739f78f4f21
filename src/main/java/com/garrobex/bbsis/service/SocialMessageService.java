/*
 * Handles message actions delivered as intents: marking one message read or unread, deleting one
 * message, clearing tray notifications for a package, and applying read or delete to every message
 * older than a header date. Each request first passes a permission check. handleIntent then loads
 * the shared list of known tray notification mime types and routes by action. Prior actions take
 * one of two paths. With an MCP content query they become a single provider update or delete,
 * whose selection is built from the query, the mime types and the date. Otherwise matching rows
 * are queried and turned into a batch of per-message operations.
 */
package com.garrobex.bbsis.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.common.BitmaskUtils;
import app.common.Logger2;

import app.galsarel.provider.MessageContract;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.service.PimIntentServiceBase;

import crypto.BatchExecutor;
import crypto.BatchOperation;

import social.MimeTypes;
import social.SocialMessages;
import social.SocialNotifications;
import social.SocialAccounts;
import social.ProviderRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PIM intent service which processes the various message actions for social messages.
 */
public class SocialMessageService extends PimIntentServiceBase {
    private final static String LOG_TAG = "BBSocial";
    /**
     * Guards the one-time build of mimeTypes, which is static and so shared by every instance of
     * the service.
     */
    private static final Object lock = new Object();
    /**
     * Null until ensureMimeTypesLoaded first runs. After that it holds the SMS and call log types
     * plus a plain and a conversation tray type for each enabled provider, and it is only read. It
     * decides which messages any prior action may touch.
     */
    private static List<String> mimeTypes;
    private static final List<String> smsMimeTypes = Arrays.asList(
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.group.sms",
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.group.sms.conversation");
    private static final List<String> callLogMimeTypes = Arrays.asList(
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.incoming.calllogs",
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.incoming.calllogs.conversation",
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.outgoing.calllogs",
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.outgoing.calllogs.conversation",
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.missed.calllogs",
            "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.missed.calllogs.conversation");

    public SocialMessageService() {
        super(SocialMessageService.class);

    }

    /**
     * The permission check runs before any work; when it fails the intent is dropped.
     */
    @Override
    protected void onHandleIntentImpl(Intent intent) {
        if (!SocialAccounts.hasRequiredPermissions(this, "SocialMessageService.onHandleIntent")) {
            return;
        }

        handleIntent(intent);
    }

    /**
     * Perform a conversation action e.g. mark prior read, delete prior.
     */
    private void performConversationAction(String action, String mimeType, final ContentQuery mcpQuery, long headerDate) {
        // A mime type outside the loaded list, including null, makes the whole conversation action
        // do nothing.
        if (mimeTypes.contains(mimeType)) {
            String selection = buildPriorSelection(action, mimeType, mcpQuery.getSelection(), headerDate);

            // The delete and the update both go through this URI carrying user_action=true. The
            // selection args come unchanged from the MCP query, so the clauses appended by
            // buildPriorSelection inline their values and add no placeholders.
            Uri uri = MessageContract.MessageTable.CONTENT_URI.buildUpon().appendQueryParameter("user_action", "true").build();

            if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
                // Action delete conversation
                getContentResolver().delete(uri, selection, mcpQuery.getSelectionArgs());
            } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
                // Action mark read conversation
                ContentValues values = new ContentValues();
                // The state value comes from BitmaskUtils.formatMask over the two bit constants.
                // 128 is the same bit buildPriorSelection tests for mark-read, so only rows with
                // that bit set are updated.
                values.put("state", BitmaskUtils.formatMask("state", 64L, 128L));
                getContentResolver().update(uri, values, selection, mcpQuery.getSelectionArgs());
            } else {
                Logger2.warn(LOG_TAG, "Unknown conversation action:'%s'", action);
            }
        }
    }

    /**
     * Retrieve matching messages and apply the action prior to the header.
     */
    private void applyPriorAction(String action, final ContentQuery priorContentQuery, long headerDate) {
        // Operations are collected first and applied as one batch against the message authority,
        // so a failure is handled once for the whole set.
        ArrayList<BatchOperation> ops = new ArrayList<>();

        // Do a single query for all messages prior to the header
        ArrayList<Intent> priorIntents = queryMessageIntents(priorContentQuery, headerDate);

        for (Intent priorIntent : priorIntents) {

            // Read operations carry caller_is_syncadapter as well as user_action, while delete
            // operations carry only user_action. An action matching neither branch adds nothing,
            // which leaves ops empty and skips the batch.
            if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ".equals(action)) {
                ops.add(SocialMessages.createReadStateOperation(
                                priorIntent.getData().buildUpon()
                                        .appendQueryParameter("caller_is_syncadapter", "true")
                                        .appendQueryParameter("user_action", "true").build(),
                                true)
                );
            } else if ("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR".equals(action)) {
                ops.add(SocialMessages.createDeleteOperation(
                        priorIntent.getData().buildUpon()
                                .appendQueryParameter("user_action", "true").build()));
            }
        }

        // An empty list means no provider call, for example when the query matched nothing or
        // headerDate was -1. Any exception from the batch is logged and swallowed, with the same
        // message for deletes as for read marking.
        if (!ops.isEmpty()) {
            try {
                BatchExecutor.applyBatch(getContentResolver(), MessageContract.AUTHORITY,
                        ops);
            } catch (Exception e) {
                Logger2.error(LOG_TAG, e, "Error marking conversation read");
            }
        }
    }

    /**
     * Construct SQL WHERE clause to request the MCP action prior to a specific header.
     *
     * @return selection
     */
    private String buildPriorSelection(String action, String mimeType, String selection, long headerDate) {

        // Expand the requested mime type into all related tray notification mime types
        List<String> mimeTypes = expandMimeTypes(mimeType);
        // selection must be non-null, because the StringBuilder constructor rejects null. The
        // caller's selection comes first, and every later clause is joined to it with AND.
        StringBuilder builder = new StringBuilder(selection);
        builder.append(" AND ");

        builder.append("(");
        builder.append("mime_type");
        builder.append("='");
        // expandMimeTypes always returns at least one entry, so remove(0) always has an element to
        // take. The first type opens the group and the loop adds the rest with OR. For the SMS
        // tray type the group has two terms, the SMS type and the group SMS type, joined by one OR
        // inside the parentheses.
        builder.append(mimeTypes.remove(0));
        builder.append("'");
        for (String type : mimeTypes) {
            builder.append(" OR ");
            builder.append("mime_type");
            builder.append("='");
            builder.append(type);
            builder.append("'");
        }
        builder.append(")");

        builder.append(" AND ");
        builder.append("timestamp");
        builder.append(" < ");
        // headerDate is written as a plain number, so a date of 1000 gives "timestamp < 1000". The
        // mime types above are quoted inline rather than passed as arguments.
        builder.append(headerDate);

        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
            // Ignore already read messages
            builder.append(" AND ");
            // Mark-read requests add "state&128!=0", which limits the update to rows with that bit
            // set; delete requests have no such filter.
            builder.append("state");
            builder.append("&");
            builder.append(128L);
            builder.append("!=0");
        }

        return builder.toString();
    }

    /**
     * Maps one tray mime type to every type a prior action should cover. Any ".conversation" text
     * is removed first, so the conversation and plain forms expand the same way. Call logs become
     * the incoming, outgoing and missed types. SMS becomes itself plus the group SMS type, and
     * anything else stays as the single entry. The returned list is new and mutable, so the caller
     * may shorten it.
     */
    private List<String> expandMimeTypes(String mimeType) {
        List<String> mimeTypes = new ArrayList<>();

        if (mimeType.endsWith(".conversation")) {
            // Remove to convert to non-conversational type
            mimeType = mimeType.replace(".conversation", "");
        }

        // The input is compared against the generic calllogs type, but that type is not added
        // itself; only the three direction-specific types are.
        if (mimeType.equals(MimeTypes.trayNotificationMimeType("calllogs"))) {
            // Call log type
            mimeTypes.add(MimeTypes.trayNotificationMimeType("incoming.calllogs"));
            mimeTypes.add(MimeTypes.trayNotificationMimeType("outgoing.calllogs"));
            mimeTypes.add(MimeTypes.trayNotificationMimeType("missed.calllogs"));
        } else if (mimeType.equals(MimeTypes.trayNotificationMimeType("sms"))) {
            // SMS type
            mimeTypes.add(mimeType);
            mimeTypes.add(MimeTypes.trayNotificationMimeType("group.sms"));
        } else {
            mimeTypes.add(mimeType);
        }

        return mimeTypes;
    }

    /**
     * Process the intent request for various messaging actions.
     */
    private void handleIntent(Intent intent) {
        // Runs on every intent before routing; only the first call in the process builds the list.
        ensureMimeTypesLoaded(getApplicationContext());

        String action = intent.getAction();
        Logger2.debug(LOG_TAG, "Intent received. Action:%s", action);

        // Only the two prior actions go to handlePriorAction; every other action is handled here.
        if (!TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")
                && !TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {

            // Notification clearing needs no data URI and returns before the URI check. The
            // package extra is passed on as read, even when it is absent.
            if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ACTION_NOTIFICATION_CLEAR")) {
                String notificationPackage = intent.getStringExtra("com.garrobex.intent.extra.PIM_EXTRA_NOTIFICATION_PACKAGE");
                Logger2.info(LOG_TAG, "Clear notifications for %s", notificationPackage);
                NotificationTrayService.cancelTrayNotifications(notificationPackage);
                return;
            }

            Uri uri = intent.getData();

            // Actions without a uri are ignored
            if (uri != null) {

                // Marking read adds caller_is_syncadapter and then refreshes the notification for
                // that message using the modified URI. Marking unread sets the state but leaves
                // notifications alone.
                if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ")) {
                    uri = uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                    SocialMessages.setReadState(uri, getApplicationContext(), true);
                    SocialNotifications.refreshForMessage(getApplicationContext(), uri, false);
                } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD")) {
                    uri = uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
                    SocialMessages.setReadState(uri, getApplicationContext(), false);
                } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE")) {
                    // PIM ACTION Delete Message
                    Logger2.info(LOG_TAG, "Delete message for uri:%s", uri);
                    // The message is loaded before the delete so that its account id and sync1
                    // value are still available afterwards. If it cannot be loaded, nothing is
                    // deleted.
                    MessageValue messageValue = SocialMessages.loadMessage(uri, getApplicationContext());
                    if (messageValue != null) {
                        getApplicationContext().getContentResolver().delete(uri, null, null);

                        // Update the account's notification after the delete
                        SocialNotifications.clearNoUnreadNotifications(getApplicationContext(), messageValue.accountId, true, messageValue.sync1);
                    }
                } else {
                    // Unrecognised actions that carry a URI are only logged at debug level.
                    Logger2.debug(LOG_TAG, "Unknown uri=%s action=%s", uri, action);
                }
            }
        } else {
            handlePriorAction(intent);
        }
    }

    /**
     * The lock is held for the whole build, so a concurrent first call cannot see a half-filled
     * list. Later calls find the list non-null and leave it as it is.
     */
    private void ensureMimeTypesLoaded(Context context) {
        synchronized (lock) {
            if (mimeTypes == null) {
                mimeTypes = new ArrayList<>();
                mimeTypes.addAll(smsMimeTypes);
                mimeTypes.addAll(callLogMimeTypes);
                // Each enabled provider name gives two entries: its tray type and the conversation
                // form of that type.
                for (String providerName : ProviderRegistry.getEnabledProviderNames(context)) {
                    mimeTypes.add(MimeTypes.trayNotificationMimeType(providerName));
                    mimeTypes.add(MimeTypes.toConversationMimeType(MimeTypes.trayNotificationMimeType(providerName)));
                }
            }
        }
    }

    /**
     * For the given query content query this method returns the list of all qualifying messages with prior dates.
     *
     * @param priorContentQuery
     * @param headerDate
     * @return
     */
    private ArrayList<Intent> queryMessageIntents(final ContentQuery priorContentQuery, long headerDate) {
        ArrayList<Intent> messageIntents = new ArrayList<>();

        // A null query, or the default headerDate of -1, yields an empty list and no query.
        if (priorContentQuery != null && headerDate != -1) {
            // Uses the same date clause as buildPriorSelection but no mime type terms. Mime
            // filtering is done row by row against the loaded list instead.
            StringBuilder builder = new StringBuilder(priorContentQuery.getSelection());
            builder.append(" AND ");
            builder.append("timestamp");
            builder.append(" < ");
            builder.append(headerDate);

            // The projection must include the mime_type and uri columns, because getColumnIndex
            // returns -1 for a missing column and getString then fails.
            Cursor cursor = getContentResolver().query(priorContentQuery.getUri(), priorContentQuery.getProjection(), builder.toString(),
                    priorContentQuery.getSelectionArgs(), priorContentQuery.getSortOrder());
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                        if (mimeTypes.contains(mimeType)) {
                            // Only messages of a known mime type need processing
                            Intent newIntent = new Intent();
                            // Each kept row becomes an intent whose data is the row's uri column
                            // and whose type is its mime type; applyPriorAction reads only the
                            // data.
                            newIntent.setDataAndType(Uri.parse(cursor.getString(cursor.getColumnIndex("uri"))), mimeType);
                            messageIntents.add(newIntent);
                        }
                    }
                } finally {
                    // The cursor is closed in finally, so an exception while reading rows still
                    // releases it.
                    cursor.close();
                }
            }
        }
        return messageIntents;
    }

    /**
     * Handles the various MCP prior related actions.
     */
    private void handlePriorAction(Intent intent) {
        String action = intent.getAction();
        String conversationMimeType = intent.getType();
        ContentQuery priorContentQuery = intent.getParcelableExtra("prior_content_query");
        // Defaults to -1 when the extra is missing; only the non-MCP path checks for that value.
        long headerDate = intent.getLongExtra("header_date", -1);

        // There are two main types of request to handle: conversation or non-conversation

        ContentQuery mcpContentQuery = intent.getParcelableExtra("prior_mcp_content_query");
        // Whether the MCP query is present picks the path. The intent type is used as the mime
        // type only on the MCP path, and prior_content_query is used only on the other path.
        if (mcpContentQuery != null) {
            // This is a MCP conversation request
            performConversationAction(action, conversationMimeType, mcpContentQuery, headerDate);

        } else {
            // This is a non-MCP related conversation request
            applyPriorAction(action, priorContentQuery, headerDate);
        }
    }
}
