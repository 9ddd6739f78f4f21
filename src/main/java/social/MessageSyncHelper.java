package social;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.common.ContentValueStore;
import app.common.Logger2;

import app.galsarel.provider.MessageContract;
import app.galsarel.provider.MessageContract.AccountTable;
import app.galsarel.provider.MessageContract.MessageTable;
import app.notification.NotificationCategory;

import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Queues ContentProviderOperations into a per-call batch and applies it to the message provider.
 * The public entry points are static synchronized, so they share one class lock and a lookup
 * followed by an insert cannot interleave with another call.
 */
public final class MessageSyncHelper {

    private static final String TAG = "BBSocial";

    /**
     * Select by account and folder Ids.
     */
    private static final String WHERE_ACCOUNT_FOLDER_ID = "account_id = ? AND folder_id = ?";

    /**
     * Select by account Id and message source id.
     */
    private static final String WHERE_MESSAGE_UNIQUE_ID = WHERE_ACCOUNT_FOLDER_ID
            + " AND ( sync1 = ? OR ( ( sync4 = ? OR sender = ? ) AND subject = ? ) )";

    /**
     * Select deleted messages without a conversation Id.
     */
    private static final String WHERE_DELETED = WHERE_ACCOUNT_FOLDER_ID + " AND sync4 = ? AND deleted = 1 AND conversation_id IS NULL";

    /**
     * Select messages by account, folder and conversation Id.
     */
    private static final String WHERE_NON_DELETED_CONVERSATION = WHERE_ACCOUNT_FOLDER_ID + " AND conversation_id = ? AND deleted = 0";

    /**
     * Select conversation Id by remote Id and account Id.
     */
    private static final String WHERE_CONVERSATION_REMOTE_ID = "account_id = ? AND server_id = ?";

    /**
     * Only the row id is read from conversation lookups.
     */
    private static final String[] ID_PROJECTION = {BaseColumns._ID};

    /**
     * Execute a batch of insert, update and delete operations.
     *
     * @param syncResult sync result statistics
     * @param context the application context
     * @param dmlBuffer the batched operations
     */
    private static void applyBatch(final SyncResult syncResult, final Context context, final ArrayList<ContentProviderOperation> dmlBuffer) {
        // The counts logged here are the operations queued in this batch, before they are applied.
        Logger2.info(TAG, "Apply batch to MCP, %d insert(s), %d delete(s), %d update(s), batch size %d", syncResult.stats.numInserts, syncResult.stats.numDeletes,
                syncResult.stats.numUpdates, dmlBuffer.size());

        try {
            // An empty batch skips the provider call but still reaches notifyChange below.
            if (dmlBuffer.size() > 0) {
                context.getContentResolver().applyBatch(MessageContract.AUTHORITY, dmlBuffer);
            }
        } catch (final RemoteException e) {
            Logger2.error(TAG, e, "Remote error applying batch");
            // On failure, databaseError is set and the return skips the change notification.
            syncResult.databaseError = true;
            return;
        } catch (final OperationApplicationException e) {
            Logger2.error(TAG, e, "Operational error applying batch");
            syncResult.databaseError = true;
            return;
        }

        // Notify all changes
        context.getContentResolver().notifyChange(MessageTable.NOTIFY_URI, null, false);
    }

    /**
     * Insert contact information for a message.
     *
     * @param accountId the account id
     * @param dmlBuffer the iterable list of operations
     * @param msg the message
     */
    protected static void insertContactValues(final long accountId, final ArrayList<ContentProviderOperation> dmlBuffer, final MessageValue msg) {
        // The caller-is-syncadapter query parameter is set on this insert only. The message insert
        // and the updates go to the plain content URI.
        final Builder builder = ContentProviderOperation.newInsert(
            AccountTable.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build());
            builder.withValue("account_id", accountId);
            builder.withValue("address", msg.sender);
            builder.withValue("name", msg.sender);
            builder.withValue("friendly_name", msg.sender);
            builder.withValue("address_type", 0);
            builder.withValue("field_type", 1);
            // Set the message_id reference
            builder.withValueBackReference("message_id", (dmlBuffer.size() - 1));
        dmlBuffer.add(builder.build());
    }

    /**
     * Add message insert operation to a list of operations.
     *
     * @param dmlBuffer the iterable list of operations
     * @param accountId the account id
     * @param folderId the folder id
     * @param msg the Message
     */
    protected static void insertMessage(final ArrayList<ContentProviderOperation> dmlBuffer, final long accountId, final long folderId, final MessageValue msg) {
        // The caller's MessageValue is modified: its account and folder ids are overwritten before
        // its values are copied into the insert.
        msg.setFolderId(folderId, 1L);
        msg.setAccountId(accountId);

        final ContentProviderOperation operation = ContentProviderOperation.newInsert(MessageTable.CONTENT_URI)
            .withValues(msg.toContentValues(true))
            .build();
        dmlBuffer.add(operation);
    }

    /**
     * Queue message update operation.
     *
     * @param dmlBuffer the iterable list of operations
     * @param msg the message
     * @param syncResult SyncResult sync statistics
     */
    private static void queueMessageUpdate(final ArrayList<ContentProviderOperation> dmlBuffer, final MessageValue msg, final SyncResult syncResult) {
        final ContentValues contentValues = msg.getPendingValues();
        if (contentValues != null && contentValues.size() > 0) {
            // The update targets the row by the existing message's id appended to the table URI.
            final Builder builder = ContentProviderOperation.newUpdate(MessageTable.CONTENT_URI.buildUpon().appendPath(Long.toString(msg.id)).build());
            // Counted only when an update is actually queued.
            syncResult.stats.numUpdates++;

            dmlBuffer.add(builder.withValues(contentValues).build());
        } else {
            Logger2.error(TAG, "Update message, content values should not be null or empty.");
        }
    }

    /**
     * Whether the message must be inserted as a new message even if a matching message exists.
     *
     * @param msg a MessageValue
     * @return true if the message must be inserted as a new message
     */
    protected static boolean isValidMessage(final MessageValue msg) {
        // Returns true when the message must be inserted even though a match exists. A null
        // message or empty sync5 gives false. A plain (non-encoded) sync5 gives true. An encoded
        // sync5 gives true only with a non-empty "force_new_message" value.
        if (msg == null) {
            return false;
        }
        if (TextUtils.isEmpty(msg.sync5)) {
            return false;
        }

        if (!ContentValueStore.isEncoded(msg.sync5)) {
            return true;
        }

        final ContentValueStore contentValues = new ContentValueStore(msg.sync5);
        final String forceNewMessage = contentValues.get("force_new_message");
        return !TextUtils.isEmpty(forceNewMessage);
    }

    /**
     * Find the conversation id with a remote id and account id.
     *
     * @param context the Context
     * @param accountId id of the Account
     * @param remoteId server id of the Conversation
     * @return conversation id or MIN_VALUE if no match
     */
    private static long findConversationId(final Context context, final long accountId, final String remoteId) {
        // Long.MIN_VALUE is the no-match sentinel, returned for a null cursor or no rows. Only the
        // first row is used.
        long conversationId = Long.MIN_VALUE;
        final String[] args = {Long.toString(accountId), remoteId};
        final Cursor cursor = context.getContentResolver().query(MessageContract.ConversationTable.CONTENT_URI, ID_PROJECTION, WHERE_CONVERSATION_REMOTE_ID, args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex(BaseColumns._ID);
                    conversationId = cursor.getLong(index);
                    Logger2.debug(TAG, "Found conversation id:%d for remote id:%s", conversationId, remoteId);
                }
            } finally {
                cursor.close();
            }
        } // end if

        return conversationId;
    }

    /**
     * Find existing message in data store for a given account and folder.
     * If a message has the same unique id (#1) or is from the same
     * sender and has the same subject line (#2), return it.
     *
     * @param context The Context
     * @param msg MessageValue
     * @param accountId account id
     * @param folderId folder id
     * @return existing message or null if not found
     */
    protected static MessageValue findExistingMessage(final Context context, final MessageValue msg, final long accountId, final long folderId) {
        MessageValue existingMsg = null;
        // Lookup existing message based on the sync1 value or the sync4/sender and subject values
        final String selection = WHERE_MESSAGE_UNIQUE_ID;
        // The argument order must follow the placeholders: account, folder, sync1, sync4, sender,
        // subject. With no sort order, any matching row may be the one returned.
        final String[] args = {Long.toString(accountId), Long.toString(folderId), msg.sync1, msg.sync4, msg.sender, msg.subject};
        final Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, MessageTable.PROJECTION, selection, args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    existingMsg = new MessageValue(cursor);
                }
            } finally {
                cursor.close();
            }
        } // end if

        return existingMsg;
    }

    /**
     * Delete deleted messages with the same sync4 value as this message
     * that have no conversation id.
     *
     * @param context the Context
     * @param msg MessageValue
     * @param dmlBuffer list of DML operations
     * @param syncResult sync statistics
     * @param accountId the account id
     * @param folderId folder id
     */
    private static void deleteStaleDeletedMessages(final Context context, final MessageValue msg, final ArrayList<ContentProviderOperation> dmlBuffer, final SyncResult syncResult, final long accountId, final long folderId) {
        final String[] args = {Long.toString(accountId), Long.toString(folderId), msg.sync4};
        final Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, MessageTable.PROJECTION_ID, WHERE_DELETED,
                args, null);
        if (cursor != null) {
            try {
                // Every matching row gets its own delete, and each is counted.
                while (cursor.moveToNext()) {
                    final int index = cursor.getColumnIndex(BaseColumns._ID);
                    final long messageId = cursor.getLong(index);
                    Logger2.debug(TAG, "Delete stale deleted message id:%d", messageId);
                    final Builder builder = ContentProviderOperation.newDelete(MessageTable.CONTENT_URI.buildUpon().appendPath(Long.toString(messageId)).build());
                    dmlBuffer.add(builder.build());
                    syncResult.stats.numDeletes++;
                }
            } finally {
                cursor.close();
            }
        } // end if
    }

    /**
     * Delete the most recent message from a conversation.
     *
     * @param context the Context
     * @param dmlBuffer list of DML operations
     * @param syncResult sync statistics
     * @param accountId the account id
     * @param folderId folder id
     * @param conversationId id of conversation
     */
    private static void deleteStaleConversationMessage(final Context context, final ArrayList<ContentProviderOperation> dmlBuffer, final SyncResult syncResult, final long accountId, final long folderId, final long conversationId) {
        final String[] args = {Long.toString(accountId), Long.toString(folderId), Long.toString(conversationId)};
        // Sorting newest first makes the first row the most recent message. Only that one row is
        // deleted.
        final String sortOrder = "timestamp DESC";

        final ContentResolver contentResolver = context.getContentResolver();
        final Uri contentUri = MessageContract.MessageTable.CONTENT_URI;
        // The selection filters only by account, folder and conversation.
        final Cursor cursor = contentResolver.query(contentUri, MessageTable.PROJECTION_ID, WHERE_NON_DELETED_CONVERSATION, args, sortOrder);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex(BaseColumns._ID);
                    final long messageId = cursor.getLong(index);
                    Logger2.debug(TAG, "Delete stale message id:%d from conversation", messageId);
                    final Builder builder = ContentProviderOperation.newDelete(contentUri.buildUpon().appendPath(Long.toString(messageId)).build());
                    dmlBuffer.add(builder.build());
                    syncResult.stats.numDeletes++;
                }
            } finally {
                cursor.close();
            }
        } // end if
    }

    /**
     * Delete the most recent message of the message's conversation from data store (MCP).
     *
     * @param accountId the account id
     * @param folderId folder id
     * @param context The Context
     * @param msg MessageValue
     */
    public static synchronized void deleteStaleMessages(final long accountId, final long folderId, final Context context, final MessageValue msg) {
        // Each call builds and applies its own batch. Nothing is applied, and no change is
        // notified, when the conversation is not found.
        final ArrayList<ContentProviderOperation> dmlBuffer = new ArrayList<>();
        final SyncResult syncResult = new SyncResult();

        Logger2.debug(TAG, "Delete stale messages (key:%s)", msg.sync1);

        final long conversationId = findConversationId(context, accountId, msg.conversationServerId);
        if (conversationId != Long.MIN_VALUE) {
            deleteStaleConversationMessage(context, dmlBuffer, syncResult, accountId, folderId, conversationId);
            applyBatch(syncResult, context, dmlBuffer);
        }
    }

    /**
     * Deletes are queued before the insert that follows in syncMessage, so they run first in the
     * same batch. Stale deleted rows are always removed. Conversation messages are removed only
     * when the icon is visible and the message has a conversation server id.
     */
    private static void syncMessageConversation(final Context context, final NotificationCategory application, final MessageValue msg, final ArrayList<ContentProviderOperation> dmlBuffer, final SyncResult syncResult, final long accountId, final long folderId) {
        // Always delete deleted messages (regardless of icon visible)
        deleteStaleDeletedMessages(context, msg, dmlBuffer, syncResult, accountId, folderId);

        if (!application.iconVisible) {
            // Only process conversation notifications if icon is visible
            return;
        }

        if (TextUtils.isEmpty(msg.conversationServerId)) {
            // Stop if no conversation id
            return;
        }

        // Find the local conversation id that corresponds to this message
        final long conversationId = findConversationId(context, accountId, msg.conversationServerId);
        if (conversationId != Long.MIN_VALUE) {
            // Always delete conversation messages
            deleteConversationMessages(context, dmlBuffer, syncResult, accountId, folderId, conversationId);
        }
    }

    /**
     * Unlike deleteStaleConversationMessage, this deletes every matching row, not only the newest.
     */
    private static void deleteConversationMessages(final Context context, final ArrayList<ContentProviderOperation> dmlBuffer, final SyncResult syncResult, final long accountId, final long folderId, final long conversationId) {
        final String[] args = {Long.toString(accountId), Long.toString(folderId), Long.toString(conversationId)};
        final Cursor cursor = context.getContentResolver().query(MessageTable.CONTENT_URI, MessageTable.PROJECTION_ID, WHERE_NON_DELETED_CONVERSATION,
                args, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final int index = cursor.getColumnIndex(BaseColumns._ID);
                    final long messageId = cursor.getLong(index);
                    Logger2.debug(TAG, "Delete stale message id:%d from conversation", messageId);
                    final Builder builder = ContentProviderOperation.newDelete(MessageTable.CONTENT_URI.buildUpon().appendPath(Long.toString(messageId)).build());
                    dmlBuffer.add(builder.build());
                    syncResult.stats.numDeletes++;
                }
            } finally {
                cursor.close();
            }
        } // end if
    }

    /**
     * Synchronize a message with the data store (MCP).
     * If a message exists for the sourceId, update if with changes.
     * If not, create it.
     *
     * @param application the social application
     * @param accountId the account id
     * @param folderId folder id
     * @param context The Context
     * @param msg MessageValue
     */
    public static synchronized void syncMessage(final NotificationCategory application, final long accountId, final long folderId, final Context context, final MessageValue msg) {

        final ArrayList<ContentProviderOperation> dmlBuffer = new ArrayList<>();
        final SyncResult syncResult = new SyncResult();

        final MessageValue existingMessage = findExistingMessage(context, msg, accountId, folderId);
        final boolean valid = isValidMessage(msg);
        // A new row is inserted when there is no match, or when isValidMessage forces it.
        // Otherwise the matched row is updated.
        if ((existingMessage == null) || valid) {
            Logger2.debug(TAG, "Insert message (key:%s)", msg.sync1);

            // Insert new message
            if (application.defaultSound) {
                // Delete stale messages before inserting
                syncMessageConversation(context, application, msg, dmlBuffer, syncResult, accountId, folderId);
            }

            // insertContactValues must follow directly. Its back reference points at whatever
            // operation is last in the buffer.
            insertMessage(dmlBuffer, accountId, folderId, msg);
            insertContactValues(accountId, dmlBuffer, msg);
            // Counted once for the message, although the contact insert is queued too.
            syncResult.stats.numInserts++;
        } else {
            Logger2.debug(TAG, "Update message (key:%s)", msg.sync1);

            // Update existing message
            final boolean keepReadAndTimestamp = false;
            // False here means a changed timestamp marks the message unread again.
            updateMessage(syncResult, dmlBuffer, existingMessage, msg, keepReadAndTimestamp);
        } // end if

        // Applied even when the update queued nothing. An empty batch still sends a change
        // notification.
        applyBatch(syncResult, context, dmlBuffer);
    }

    /**
     * Synchronize a fetched set of messages with the data store (MCP) in one batch: each message is
     * inserted, or its match updated. A full sync fetched everything the server keeps, so the
     * folder's synced messages (those with a key) that it did not return are deleted.
     *
     * @param syncResult sync statistics
     * @param full whether the messages are the server's full set
     * @param context The Context
     * @param messages the fetched messages
     * @param accountId the account id
     * @param folderId folder id
     */
    public static synchronized void syncMessages(final SyncResult syncResult, final boolean full, final Context context, final List<MessageValue> messages, final long accountId, final long folderId) {
        final ArrayList<ContentProviderOperation> dmlBuffer = new ArrayList<>();
        final Set<String> keys = new HashSet<>();
        final Set<Long> matchedIds = new HashSet<>();
        for (final MessageValue msg : messages) {
            keys.add(msg.sync1);
            final MessageValue existingMessage = findExistingMessage(context, msg, accountId, folderId);
            if (existingMessage == null) {
                insertMessage(dmlBuffer, accountId, folderId, msg);
                insertContactValues(accountId, dmlBuffer, msg);
                syncResult.stats.numInserts++;
            } else {
                matchedIds.add(existingMessage.id);
                updateMessage(syncResult, dmlBuffer, existingMessage, msg, false);
            }
        }
        if (full) {
            final String[] args = {Long.toString(accountId), Long.toString(folderId)};
            final Cursor cursor = context.getContentResolver().query(MessageTable.SYNC_CONTENT_URI, new String[] {BaseColumns._ID, "sync1"},
                    WHERE_ACCOUNT_FOLDER_ID + " AND sync1 IS NOT NULL", args, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        if (!keys.contains(cursor.getString(1)) && !matchedIds.contains(cursor.getLong(0))) {
                            dmlBuffer.add(ContentProviderOperation.newDelete(MessageTable.CONTENT_URI.buildUpon().appendPath(Long.toString(cursor.getLong(0))).build()).build());
                            syncResult.stats.numDeletes++;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        applyBatch(syncResult, context, dmlBuffer);
    }

    /**
     * Update changed field values in existing message.
     * Update the MCP database if values have changed.
     *
     * @param syncResult sync statistics
     * @param dmlBuffer list of DML operations
     * @param existingMessage the Message to update
     * @param message the possibly different content values
     * @param keepReadAndTimestamp keep the existing timestamp and read value if true
     */
    protected static void updateMessage(final SyncResult syncResult, final ArrayList<ContentProviderOperation> dmlBuffer, final MessageValue existingMessage, final MessageValue message, final boolean keepReadAndTimestamp) {
        // subject (not always present)
        boolean update = false;
        // Null incoming values never clear existing ones; only non-null values that differ are
        // copied.
        if ((message.subject != null) && !message.subject.equals(existingMessage.subject)) {
            existingMessage.setSubject(message.subject);
            update = true;
        }

        // The non-short-circuit |= ensures copyChangedFields always runs, even when update is
        // already true.
        update |= copyChangedFields(existingMessage, message); // sync

        // compare timestamps, update timestamp and mark unread if it differs
        if (!keepReadAndTimestamp && (message.timestamp != existingMessage.timestamp)) {
            existingMessage.setTimestamp(message.timestamp);
            existingMessage.setRead(false);
            update = true;
        }

        // Nothing is queued when no field changed.
        if (update) {
            Logger2.info(TAG, "Update message %d (key:%s)", existingMessage.id, existingMessage.sync1);
            queueMessageUpdate(dmlBuffer, existingMessage, syncResult);
        }
    }

    /**
     * Compares only sync1 to sync3. A null incoming value leaves the existing one unchanged.
     */
    private static boolean copyChangedFields(final MessageValue existingMessage, final MessageValue message) {
        boolean changed = false;
        if ((message.sync1 != null) && !message.sync1.equals(existingMessage.sync1)) {
            existingMessage.setSync1(message.sync1);
            changed = true;
        }
        if ((message.sync2 != null) && !message.sync2.equals(existingMessage.sync2)) {
            existingMessage.setSync2(message.sync2);
            changed = true;
        }
        if ((message.sync3 != null) && !message.sync3.equals(existingMessage.sync3)) {
            existingMessage.setSync3(message.sync3);
            changed = true;
        }

        return changed;
    }
}
