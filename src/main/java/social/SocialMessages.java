package social;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import common.AppLogger;
import resources.AppResources;

import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageValue;

import crypto.BatchExecutor;
import crypto.BatchOperation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility methods for use by social hub applications.
 */
public final class SocialMessages {
    /**
     * Insert the authorize message and its sender address for the account.
     */
    private static void insertAuthorizeMessage(Context context, long accountid, long folderId, String accountType) {

        // An account that cannot be loaded adds nothing and logs nothing.
        AccountValue account = AccountValue.load(context, accountid);
        if (account == null) {
            return;
        }
        AppLogger.info("BBSocial", "Add authorize message for account %d application %s", accountid, account.applicationName);
        ContentValues messageContent = buildMessageValues(context, accountid, folderId, accountType, account);

        // Building the address record to insert to the DB.
        ContentValues addressContent = buildAddressValues(accountid, accountType);

        // Both inserts go in one batch. The address insert takes message_id from the result of
        // operation 0, the row id of the new message, so the message insert must stay first in the
        // list.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation
                .newInsert(MessageContract.MessageTable.contentUri)
                .withValues(messageContent)
                .build()
        );
        ops.add(ContentProviderOperation
                .newInsert(MessageContract.AddressTable.contentUri)
                .withValues(addressContent)
                .withValueBackReference("message_id", 0)
                .build());

        try {
            ContentResolver resolver = context.getContentResolver();
            // Any exception from the batch or the notification is logged and swallowed, so callers
            // can't tell whether the message was added.
            resolver.applyBatch(MessageContract.authority, ops);
            resolver.notifyChange(MessageContract.MessageTable.baseUri, null, false);
        } catch (Exception e) {
            AppLogger.error("BBSocial", e, "Unable to save authorize message");
        }
    }

    /**
     * Add a message to the database for this account in its folder.
     *
     * @param context     required
     * @param accountId   must exist
     * @param accountType the application provider id
     */
    public static void addAuthorizationMessage(Context context, long accountId, String accountType) {

        // A folder id of -1 means the account has no folder, and then no message is added.
        long folderId = FolderUtils.findFolderId(context, accountId);
        if (folderId != -1) {
            insertAuthorizeMessage(context, accountId, folderId, accountType);
        } else {
            AppLogger.warn("BBSocial", "Unable to add authorization message, no folderId");
        }
    }

    /**
     * Delete all messages belonging to this account.
     *
     * @param context   application or activity context.
     * @param accountId the account containing messages to be removed.
     */
    static void deleteAllMessages(Context context, long accountId) {
        String accountIdStr[] = {Long.toString(accountId)};
        AppLogger.info("BBSocial", "Deleting all messages for account %d", accountId);
        // Deletes every row with this account_id whatever its state or folder. The count is only
        // logged.
        int countOfDeletedRows = context.getContentResolver().delete(MessageContract.MessageTable.contentUri, "account_id = ?", accountIdStr);
        AppLogger.info("BBSocial", "Deleted %d messages for account %d", countOfDeletedRows, accountId);
    }

    /**
     * Build a delete batch operation for a given message uri.
     *
     * @param messageUri the message to delete.
     */
    public static BatchOperation createDeleteOperation(Uri messageUri) {
        AppLogger.debug("BBSocial", "Create delete operation for message uri=%s ", messageUri);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(messageUri);
        return new BatchOperation(builder.build());
    }


    /**
     * Provided the conversation uri from the social hub cursor, will query the social hub database
     * to extract the underlying message id and load that message.
     *
     * @param uri     the uri of the conversation.
     * @param context the application or activity context, required for the content resolver.
     * @return a message value object for the last message of the conversation provided.
     */
    public static MessageValue loadConversationMessage(Uri uri, Context context) {

        Cursor cursorSH = null;
        Cursor cursorMsg = null;
        MessageValue msg = null;
        try {
            String projection[] = {"last_message_id"};
            // The conversation row's last_message_id is read as a string and used as the _id to
            // look up the message. The method returns null when either query gives no row.
            cursorSH = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursorSH != null && (cursorSH.moveToFirst())) {
                String messageUri = cursorSH.getString(0);
                String msgId[] = {messageUri};
                cursorMsg = context.getContentResolver().query(MessageContract.MessageTable.baseUri, MessageContract.MessageTable.fullProjection, "_id=?", msgId, null);
                if (cursorMsg != null && cursorMsg.moveToFirst()) {
                    msg = new MessageValue(cursorMsg);
                }
            }
        } finally {
            // Both cursors are closed here even if the second query throws.
            if (cursorSH != null) {
                cursorSH.close();
            }
            if (cursorMsg != null) {
                cursorMsg.close();
            }
        }
        return msg;
    }

    /**
     * Generate a batch update operation for a given uri and read flag setting.  This message could
     * represent a single messages, or if called with a conversation uri, would mark the entire
     * conversation with the read status.
     *
     * @param uri    identifies the message(s) to change.
     * @param isRead true means read, and false means unread.
     * @return a batch operation ready to apply or add to a list of batch operations.
     */
    public static BatchOperation createReadStateOperation(Uri uri, boolean isRead) {
        AppLogger.debug("BBSocial", "Create update operation for uri=%s read=%b ", uri, isRead);
        ContentValues setReadStateValues = new ContentValues(2);
        if (isRead) {
            // 64 is the read bit and 128 the unread bit. STATE_MASK 192 is 64 | 128, the two bits
            // this operation deals with.
            setReadStateValues.put("state", Long.valueOf(64L));
        } else {
            setReadStateValues.put("state", Long.valueOf(128L));
        }
        setReadStateValues.put("STATE_MASK", Long.valueOf(192L));

        ContentProviderOperation.Builder setReadStateBuilder = ContentProviderOperation.newUpdate(uri);
        setReadStateBuilder.withValues(setReadStateValues);

        return new BatchOperation(setReadStateBuilder.build());
    }


    /**
     * Load a message value using the uri provided.
     * Note: the uri may be a conversation uri, and if so a message is derived from it otherwise
     * we will assume it is a message uri and simply create that message.
     *
     * @param uri     conversation provided from the social hub, or a messageURI.
     * @param context application or activity context.
     * @return null if not found, otherwise the message value record for the uri given.
     */
    public static MessageValue loadMessage(Uri uri, Context context) {
        MessageValue msg;
        // Any uri containing "conversations" is treated as a conversation. Otherwise its last path
        // segment must be a numeric id, since ContentUris.parseId throws for a non-numeric one.
        if (isConversationUri(uri)) {
            msg = loadConversationMessage(uri, context);
        } else {
            msg = MessageValue.loadById(context, ContentUris.parseId(uri), true);
        }
        return msg;
    }

    /**
     * Build the address content values for the given account using the address format desired.
     *
     * @param accountId the account that owns the address.
     * @param address   the format of the address to be added.
     * @return a content value object for the address.
     */
    static ContentValues buildAddressValues(long accountId, String address) {
        // The same string fills address, name and friendly_name.
        ContentValues addressContent = new ContentValues(6);
        addressContent.put("account_id", accountId);
        addressContent.put("address", address);
        addressContent.put("name", address);
        addressContent.put("friendly_name", address);
        addressContent.put("address_type", 0);
        addressContent.put("field_type", 1);
        return addressContent;
    }

    static ContentValues buildMessageValues(Context context, long accountId, long folderId, String accountType, AccountValue account) {
        ContentValues messageContent = new ContentValues(10);
        messageContent.put("sender", accountType);
        messageContent.put("subject", context.getString(AppResources.authorizeSubject) + " " + account.displayName);
        // The clock is read twice, so timestamp and creation_timestamp can differ slightly.
        messageContent.put("timestamp", System.currentTimeMillis());
        messageContent.put("creation_timestamp", System.currentTimeMillis());
        messageContent.put("account_id", accountId);
        // 130 = 128 | 2, so the new message has the unread bit set and counts in
        // hasUnreadMessages.
        messageContent.put("state", 130L);

        messageContent.put("folder_id", folderId);

        // Using accountType as conversation_server_id gives every authorize message for that type
        // the same value.
        messageContent.put("conversation_server_id", accountType);
        return messageContent;
    }


    /**
     * Check if the provided account has any unread message that is not deleted.
     *
     * @param context   required activity or app context.
     * @param accountId the account to test.
     * @return true if the account has at least one such message.
     */
    static boolean hasUnreadMessages(Context context, long accountId) {
        String accountIdStr[] = {Long.toString(accountId)};
        // LIMIT 1 is appended to the selection so at most one row comes back. A null cursor yields
        // false.
        Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.contentUri, MessageContract.MessageTable.idProjection, "account_id = ? AND deleted = 0 AND (state & 128) != 0 LIMIT 1", accountIdStr, null);
        int count = 0;
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return (count > 0);
    }


    private static boolean isConversationUri(Uri uri) {
        boolean result = false;
        if (uri != null) {
            // The check is a case-insensitive substring match on the whole uri, query included. A
            // null uri is not a conversation.
            String sUri = uri.toString().toLowerCase();
            result = sUri.contains("conversations");
        }
        return result;
    }

    /**
     * Mark all of the unread items in an account as read.
     *
     * @param context   the context, should not be null
     * @param accountId the account to mark
     */
    public static void markAllRead(Context context, long accountId) {
        String accountIdStr[] = {Long.toString(accountId)};

        ContentValues values = MessageValue.buildStateContentValues(64L, 128L);

        // Only rows with the unread bit (state & 128) are updated, and the uri carries
        // user_action=true.
        Uri uri = MessageContract.MessageTable.contentUri.buildUpon().appendQueryParameter("user_action", "true").build();
        context.getContentResolver().update(
                uri, values, "account_id = ? AND ( state & 128 = 128 ) ", accountIdStr);

    }

    /**
     * Mark the messages as read, as the sync adapter and on behalf of the user.
     *
     * @param msgUri  the criteria with which to find the messages to be marked in the provider.
     * @param context the activity or application context that requested the operation.
     */
    public static void markReadByUser(Uri msgUri, Context context) {
        // Both query parameters stay on the uri passed through setReadState to the provider.
        Uri uri = msgUri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("user_action", "true").build();
        setReadState(uri, context, true);
    }

    /**
     * Mark either a single message with the given uri, or a collection of messages from a thread.
     *
     * @param messageUri the criteria with which to find the messages to be marked in the provider.
     * @param context    the activity or application context that requested the operation.
     * @param markAsRead true for marking as read, and false for marking as unread.
     */
    public static void setReadState(Uri messageUri, Context context, boolean markAsRead) {
        try {
            boolean isConversationUri = isConversationUri(messageUri);
            // A conversation uri is updated by one batch operation covering the whole
            // conversation. A single message goes through MessageValue.markAsRead.
            if (isConversationUri) {
                AppLogger.debug("BBSocial", "Mark conversation read, uri=%s", messageUri);
                ArrayList<BatchOperation> opList = new ArrayList<>();
                BatchOperation o = createReadStateOperation(messageUri, markAsRead);
                opList.add(o);
                BatchExecutor.execute(context.getContentResolver(), MessageContract.authority, opList);

            } else {
                AppLogger.debug("BBSocial", "Mark message read=%b uri=%s", markAsRead, messageUri);
                MessageValue.markAsRead(context, messageUri, markAsRead);
            }
            // Notifications are refreshed for either kind of uri. On an IOException this refresh
            // is skipped and the error is only logged.
            SocialNotifications.refreshForMessage(context, messageUri, false);
        } catch (IOException e) {
            AppLogger.warn("BBSocial", e, "Unable to mark read uri:%s", messageUri);
        }
    }
}
