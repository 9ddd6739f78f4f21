/*
 * Reads and writes mail messages, their bodies, contacts and attachments through the message
 * content provider, as static helpers whose only shared state is the date format, the random
 * source and the body-file counter. A downloaded remote message is matched to a local row by
 * account, folder and remote id (findMessageValue), filled, split into text and attachment parts
 * (saveMessageParts), then turned into a batch of operations (buildMessageOperations) whose first
 * entry is the message row and whose child rows refer back to its index. commitOperations runs the
 * batch and, for the message authority, reports committed attachment rows to the download service.
 * Per-message sync metadata is kept as keyed values in the sync3 string through ContentValueStore.
 * Other helpers load dirty or deleted rows for sync, find meeting invites, copy messages between
 * folders in chunks and update the failed-send notification.
 */
package app.account.setup;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Pair;

import app.common.ContentValueStore;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.message.Attachment;
import app.sync3.Event;
import app.sync3.Marker;
import app.torrarel.OutboxHelper;
import app.notification4.AccountNotifier;
import app.galsarel.provider.AttachmentContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.calllog.AttachmentUtilities;
import android.util.LongSparseArray;
import crypto.BatchExecutor;
import crypto.BatchOperation;
import crypto.OperationBatch;
import fill.MessageFiller;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;
import io.util.IOUtils;
import mail.message.MessageWriter;
import parse.ContentSource;
import parse.error.MimeParseException;
import parse.part.HeaderValue;
import parse.part.ParsedHeader;
import parse.part.ParsedPart;
import query.QueryBuilder;
import query2.Criteria;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.email.mail.Body;
import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Part;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.AttachmentDownloadService;
import com.garrobex.email.utils.Utility;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public final class MessageStore {
    private static final String logTag = BuildFlags.TAG;
    /**
     * One formatter shared by every caller; SimpleDateFormat is not thread-safe, so
     * formatTimestamp locks on it for each use.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Each authority is mapped to one of these sync service components by getSyncComponentName;
     * messages, folders and any unknown authority go to the email service.
     */
    private static final ComponentName emailSyncService = new ComponentName(
            "com.garrobex.infrastructure",
            "com.garrobex.email.service.UnifiedEmailSyncService");
    private static final ComponentName calendarSyncService = new ComponentName(
            "com.garrobex.infrastructure",
            "com.garrobex.email.service.UnifiedCalendarSyncService");
    private static final ComponentName contactsSyncService = new ComponentName(
            "com.garrobex.infrastructure",
            "com.garrobex.email.service.UnifiedContactsSyncService");
    private static final ComponentName noteSyncService = new ComponentName(
            "com.garrobex.infrastructure",
            "com.garrobex.email.service.UnifiedNoteSyncService");
    private static final ComponentName taskSyncService = new ComponentName(
            "com.garrobex.infrastructure",
            "com.garrobex.email.service.UnifiedTaskSyncService");

    /**
     * Shared random source for the 24 random characters of each generated Message-ID.
     */
    private static final Random random = new Random();

    // Fallback id for body file names when no remote id is known
    static int uniqueIdCounter = 0;

    /**
     * Returns the "state" and "_id" of the message that owns the attachment, or null when no
     * attachment with that id can be loaded, because messageId then stays -1.
     */
    public static ContentValues getAttachmentStateValues(Context context, long attachmentId) {
        MessageAttachmentValue attachmentValue = MessageAttachmentValue.getById(context, attachmentId);
        long messageId = -1;
        long state = -1;
        if (attachmentValue != null) {
            // The state comes from the owning message row, not from the attachment row.
            Uri uri = ContentUris.withAppendedId(MessageContract.MessageTable.contentUri, attachmentValue.messageId);
            state = Utility.getFirstRowLong(context, uri, new String[] {
                "state" }, null, null, null, 0, -1L);
            messageId = attachmentValue.messageId;
        }
        if (messageId == -1) {
            return null;
        }
        ContentValues values = new ContentValues(2);
        values.put("state", state);
        values.put("_id", messageId);
        return values;
    }

    /**
     * Looks only at the pending message URI and needs both the remote id and the folder to match;
     * returns -1 when no row matches or the cursor is null.
     */
    public static long getMessageIdByRemoteId(Context context, long folderId, String remoteId) {
        long messageId = -1;
        Cursor messageCursor = context.getContentResolver().query(
                MessageContract.MessageTable.pendingUri,
                MessageContract.MessageTable.idProjection,
                "remote_id=? and folder_id=?",
                new String[] { remoteId, Long.toString(folderId) }, null);
        if (messageCursor != null) {
            try {
                if (messageCursor.moveToFirst()) {
                    messageId = messageCursor.getLong(
                            messageCursor.getColumnIndex("_id"));
                }
            } finally {
                messageCursor.close();
            }
        }
        return messageId;
    }

    /**
     * Reads the error count kept in the sync3 key/value string; 0 when the key is missing.
     */
    public static int getErrorCount(String sync3Field) {
        return new ContentValueStore(sync3Field).getInt("__ERROR_COUNT__", 0);
    }

    /**
     * Reads the next retry time kept in sync3; 0 when the key is missing.
     */
    public static long getNextRetryTime(String sync3Field) {
        return new ContentValueStore(sync3Field).getLong("__NEXT_RETRY_TIME__", 0L);
    }

    /**
     * Same as the four-argument form with tag changes not counted toward the result.
     */
    public static boolean updatePendingFlags(MessageRequest request,
            boolean monitorDeletedFlag, boolean monitorSyncedFlag) {
        return updatePendingFlags(request, monitorDeletedFlag, monitorSyncedFlag, false);
    }

    /**
     * Decides whether a pending row must be reported to the server, setting request.deleted, dirty
     * and synced from bits 0x40, 0x4000 and 0x20000 of request.folderId. name2 is read as the
     * earlier bit value; a missing or non-numeric name2 counts as 0, in which case every watched
     * flag is set and true is returned. Otherwise a flag is set only where its bit differs: name2
     * "64" with folderId 0 sets deleted to false, a non-null value, so the method returns true.
     */
    public static boolean updatePendingFlags(MessageRequest request,
            boolean monitorDeletedFlag, boolean monitorSyncedFlag, boolean monitorTagsFlag) {
        // A request with an empty name is never reported, so loadDirtyMessages clears its dirty
        // mark.
        if (TextUtils.isEmpty(request.name)) {
            return false;
        }

        long originalFlags = 0;
        try {
            if (!TextUtils.isEmpty(request.name2)) {
                originalFlags = Long.valueOf(request.name2);
            }
        } catch (NumberFormatException ex) {
            originalFlags = 0;
        }

        if (originalFlags == 0) {
            updateFlagBit40(request);
            if (monitorDeletedFlag) {
                updateFlagBit4000(request);
            }
            if (monitorSyncedFlag) {
                updateFlagBit20000(request);
            }
            return true;
        }

        if ((originalFlags & 0x40) != (request.folderId & 0x40)) {
            updateFlagBit40(request);
        }
        if (monitorDeletedFlag &&
                (originalFlags & 0x4000) != (request.folderId & 0x4000)) {
            updateFlagBit4000(request);
        }
        if (monitorSyncedFlag &&
                (originalFlags & 0x20000) != (request.folderId & 0x20000)) {
            updateFlagBit20000(request);
        }

        // A flag set to false still counts, since only null means nothing changed; tags count only
        // when monitorTagsFlag is true.
        return request.deleted != null
                || request.dirty != null
                || request.synced != null
                || (monitorTagsFlag && request.tags != null);
    }

    /**
     * Builds the list of sync events for dirty messages of one folder, and clears the dirty mark
     * on rows that updatePendingFlags says need no event.
     */
    public static ArrayList<Event> loadDirtyMessages(Context context,
            long accountId, long folderId, boolean deletedMessages,
            boolean syncedMessages, boolean tagChange) {
        ArrayList<Event> events = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // A row belongs to this folder when its folder_id matches and sync2 is null, or when sync2
        // holds this folder id, whatever folder_id it has.
        Cursor cursor = resolver.query(MessageContract.MessageTable.pendingUri,
                MessageColumns.messageProjection,
                "account_id=? and dirty=1 and ((folder_id=? and sync2 is null) or sync2=?)",
                new String[] {
                        String.valueOf(accountId),
                        String.valueOf(folderId),
                        String.valueOf(folderId),
                }, "_id ASC");
        if (cursor == null) {
            Logger2.error(logTag, "%s - null database cursor", Logger2.currentMethodName());
            return events;
        }
        // readPendingMessages closes the cursor, so it is not used after this line.
        LongSparseArray<MessageRequest> messages = readPendingMessages(cursor);
        // Sized for the worst case where every message is cleared; clearedCount tracks how many
        // slots are filled.
        long[] cleared = new long[messages.size()];
        int clearedCount = 0;
        for (int i = 0; i < messages.size(); i++) {
            MessageRequest msg = messages.valueAt(i);
            if (updatePendingFlags(msg, deletedMessages, syncedMessages, tagChange)) {
                events.add(msg);
            } else {
                cleared[clearedCount++] = msg.id;
            }
        }

        if (clearedCount != 0) {
            // One provider update per id; rows that produce an event keep dirty=1.
            clearDirtyFlags(resolver, cleared, clearedCount);
        }

        return events;
    }

    /**
     * Lists (remote id, local id) markers for rows of the folder flagged deleted; rows with no
     * remote id are skipped, as the server has no copy of them.
     */
    public static ArrayList<Marker> loadDeletedMessages(Context context, long folderId) {
        ArrayList<Marker> messages = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MessageContract.MessageTable.pendingUri,
                MessageContract.MessageTable.valueProjection,
                "folder_id=" + folderId + " AND deleted = 1",
                null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uuid = cursor.getString(cursor.getColumnIndex("remote_id"));
                    long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                    if (uuid == null) {
                        continue;
                    }
                    messages.add(new Marker(uuid, messageId));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(logTag, "%s - null database cursor", Logger2.currentMethodName());
        }
        return messages;
    }

    /**
     * Loads full message rows of the account whose remote_id is in the given list, sorted by
     * remote_id, from the main (non-pending) message URI.
     */
    private static Cursor queryMessagesByRemoteIds(
            Context context, String[] remoteIds, long accountId) {
        QueryBuilder builder = new QueryBuilder();
        builder.setProjection(MessageContract.MessageTable.fullProjection)
                .setUri(MessageContract.MessageTable.contentUri)
                .addWhere(Criteria.equal("account_id", accountId))
                .addWhere(Criteria.inArray("remote_id", remoteIds))
                .orderBy("remote_id");

        return executeQuery(context, builder.build());
    }

    private static Cursor executeQuery(Context context, ContentQuery query) {
        return context.getContentResolver().query(query.getUri(), query.getProjection(),
                query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
    }

    /**
     * Returns the local id of the newest meeting-invite message matching the event UID, or -1 when
     * none match or the cursor is null.
     */
    public static long getMeetingInviteId(Context context,
            long accountId, String uidString, String compareString) {
        long messageId = -1;
        Pair<String, String[]> meetingInviteQuery = buildMeetingInviteQuery(accountId, uidString, compareString);
        // Sorting by creation_timestamp DESC makes the first row the latest invite when duplicates
        // exist; try-with-resources closes the cursor on every path.
        try (Cursor cursor = context.getContentResolver().query(
                MessageContract.MessageTable.pendingUri, MessageContract.MessageTable.idProjection,
                meetingInviteQuery.first, meetingInviteQuery.second, "creation_timestamp DESC")) {
            if (cursor == null) {
                Logger2.error(logTag, "%s - null database cursor", Logger2.currentMethodName());
                return messageId;
            }
            int count = cursor.getCount();
            if (count > 1) {
                Logger2.warning(logTag, "There are %d meeting invites for event with UID=%s (expecting 1) -> using latest for meeting reply", count, uidString);
            }
            if (cursor.moveToFirst()) {
                messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
        }
        return messageId;
    }

    /**
     * Same lookup as getMeetingInviteId but returns the invite's remote_id, or null when no row is
     * found.
     */
    public static String getMeetingInviteRemoteId(Context context,
            long accountId, String uidString, String compareString) {
        String remoteId = null;
        Pair<String, String[]> meetingInviteQuery = buildMeetingInviteQuery(accountId, uidString, compareString);
        try (Cursor cursor = context.getContentResolver().query(
                MessageContract.MessageTable.pendingUri, remoteIdProjection,
                meetingInviteQuery.first, meetingInviteQuery.second, "creation_timestamp DESC")) {
            if (cursor == null) {
                Logger2.error(logTag, "%s - null database cursor", Logger2.currentMethodName());
                return remoteId;
            }
            int count = cursor.getCount();
            if (count > 1) {
                Logger2.warning(logTag, "There are %d meeting invites for event with UID=%s (expecting 1) -> using latest for meeting reply", count, uidString);
            }
            if (cursor.moveToFirst()) {
                remoteId = cursor.getString(cursor.getColumnIndexOrThrow("remote_id"));
            }
        }
        return remoteId;
    }

    public static MessageValue getMessageByRemoteId(Context context, long folderId, String remoteId) {
        MessageValue message = null;
        Cursor cursor = context.getContentResolver().query(
                MessageContract.MessageTable.pendingUri,
                MessageContract.MessageTable.defaultProjection,
                "remote_id=? and folder_id=?",
                new String[] { remoteId, Long.toString(folderId) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    message = new MessageValue(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return message;
    }

    private static final String[] remoteIdProjection = { "remote_id" };

    /**
     * Selects meeting messages of the account by mime type and message_class "60" whose
     * meeting_info contains uidString; a non-null compareString adds a second contains test, so
     * both substrings must appear.
     */
    private static Pair<String, String[]> buildMeetingInviteQuery(long accountId, String uidString, String compareString) {
        if (compareString == null) {
            return new Pair<>("account_id=? AND mime_type=? AND message_class=? AND "
                    + "meeting_info IS NOT NULL AND meeting_info LIKE ?",
                    new String[] {
                            "" + accountId,
                            "vnd.android.cursor.item/vnd.bb.meeting-message",
                            "60",
                            "%" + uidString + "%"
                    });
        }
        return new Pair<>("account_id=? AND mime_type=? AND message_class=? AND "
                + "meeting_info IS NOT NULL AND meeting_info LIKE ? AND meeting_info LIKE ?",
                new String[] {
                        "" + accountId,
                        "vnd.android.cursor.item/vnd.bb.meeting-message",
                        "60",
                        "%" + uidString + "%",
                        "%" + compareString + "%"
                });
    }

    /**
     * Reads the original message's server id from the message's sync3 string; null when not set.
     */
    public static String getOriginalMsgServerId(MessageValue msg) {
        return getOriginalMsgServerIdFromString(msg.sync3);
    }

    /**
     * Takes the raw sync3 text so callers without a MessageValue can read it.
     */
    public static String getOriginalMsgServerIdFromString(String syncData) {
        return new ContentValueStore(syncData)
                .getString("__ORIG_MSG_SERVER_ID__");
    }

    public static String getDraftFolderServerId(String syncData) {
        return new ContentValueStore(syncData)
                .getString("__DRAFT_FOLDER_SERVER_ID__");
    }

    public static String getDraftMsgServerId(String syncData) {
        return new ContentValueStore(syncData)
                .getString("__DRAFT_MSG_SERVER_ID__");
    }

    /**
     * 0 when the original local message id was never recorded.
     */
    public static long getOriginalMsgId(MessageValue message) {
        return new ContentValueStore(message.sync3).getLong(
                "__ORIG_MSG_ID__", 0L);
    }

    public static String getOriginalFolderServerId(MessageValue message) {
        return new ContentValueStore(message.sync3).getString(
                "__ORIG_FOLDER_SERVER_ID__");
    }

    public static String getOriginalInternetMessageId(MessageValue message) {
        return new ContentValueStore(message.sync3).getString(
                "__ORIG_INTERNET_MESSAGE_ID__");
    }

    public static String getOriginalEventInstanceTime(MessageValue message) {
        return new ContentValueStore(message.sync3).getString(
                "__ORIG_EVENT_INSTANCE_TIME__");
    }

    /**
     * Prefers the server id of the folder the message was copied from, set by
     * copyLocalMessagesToFolder, over the folder passed in.
     */
    public static String getFolderServerId(MessageValue message, FolderValue folder) {
        return !TextUtils.isEmpty(message.sourceFolderServerId) ? message.sourceFolderServerId : folder.remoteId;
    }

    /**
     * Rewrites sync3 with the attempt count; the other keys already in sync3 are carried over by
     * the builder.
     */
    public static void setAppendAttempts(MessageValue message, int numAttempts) {
        ContentValueStore.Builder csvBuilder = new ContentValueStore.Builder(message.sync3);
        csvBuilder.put("__APPEND_ATTEMPTS__", Integer.toString(numAttempts));
        message.sync3 = csvBuilder.toString();
    }

    /**
     * Puts null for both retry keys so getErrorCount and getNextRetryTime fall back to 0; other
     * sync3 keys are carried over.
     */
    public static void clearErrorState(MessageValue message) {
        ContentValueStore.Builder csvBuilder = new ContentValueStore.Builder(message.sync3);
        csvBuilder.put("__ERROR_COUNT__", null);
        csvBuilder.put("__NEXT_RETRY_TIME__", null);
        message.sync3 = csvBuilder.toString();
    }

    /**
     * Resets every message of the account's outbox folder at once: sync3 is replaced with a string
     * built from no existing data, not merged with each row's own sync3, and remote_id is set to
     * null.
     */
    public static void clearSendErrorState(Context context, long accountId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues updateValues = new ContentValues(2);
        ContentValueStore.Builder csvBuilder = new ContentValueStore.Builder();
        csvBuilder.put("__ERROR_COUNT__", null);
        csvBuilder.put("__NEXT_RETRY_TIME__", null);
        updateValues.put("sync3", csvBuilder.toString());
        updateValues.putNull("remote_id");
        long outboxFolderId = OutboxHelper.getOutboxFolderId(context, accountId);
        cr.update(MessageContract.MessageTable.pendingUri, updateValues,
                "account_id=? AND folder_id =?",
                new String[] { Long.toString(accountId), Long.toString(outboxFolderId) });
    }

    /**
     * Reads the missing-attachment-on-send marker from sync3; 0 when absent.
     */
    public static int getMissingAttachmentFlag(String syncData) {
        return new ContentValueStore(syncData).getInt(
                "__MISSING_ATTACHMENT_ON_SEND__", 0);
    }

    public static int getAppendAttempts(String syncData) {
        return new ContentValueStore(syncData).getInt(
                "__APPEND_ATTEMPTS__", 0);
    }

    /**
     * Each argument that is empty (or a time of 0 or less) stores null for its key instead of
     * leaving the old value, so a call always overwrites all three keys.
     */
    public static void setOriginalInfo(MessageValue message, String originalMsgServerId,
            String folderServerId, long eventInstanceTimeMillis) {
        ContentValueStore.Builder csvBuilder = new ContentValueStore.Builder(message.sync3);
        if (!TextUtils.isEmpty(originalMsgServerId)) {
            csvBuilder.put("__ORIG_MSG_SERVER_ID__", originalMsgServerId);
        } else {
            csvBuilder.put("__ORIG_MSG_SERVER_ID__", null);
        }
        if (!TextUtils.isEmpty(folderServerId)) {
            csvBuilder.put("__ORIG_FOLDER_SERVER_ID__", folderServerId);
        } else {
            csvBuilder.put("__ORIG_FOLDER_SERVER_ID__", null);
        }
        if (eventInstanceTimeMillis > 0) {
            csvBuilder.put(
                    "__ORIG_EVENT_INSTANCE_TIME__", String.valueOf(eventInstanceTimeMillis));
        } else {
            csvBuilder.put(
                    "__ORIG_EVENT_INSTANCE_TIME__", null);
        }
        message.sync3 = csvBuilder.toString();
    }

    /**
     * Same overwrite rule as setOriginalInfo for four keys: an id of 0 or less or an empty string
     * stores null.
     */
    public static void setOriginalMessageInfo(MessageValue message, long originalMessageId,
            String originalMessageServerId, String folderServerId,
            String originalInternetMessageId) {
        ContentValueStore.Builder csvBuilder = new ContentValueStore.Builder(message.sync3);
        if (originalMessageId > 0) {
            csvBuilder.put("__ORIG_MSG_ID__", String.valueOf(originalMessageId));
        } else {
            csvBuilder.put("__ORIG_MSG_ID__", null);
        }
        if (!TextUtils.isEmpty(originalMessageServerId)) {
            csvBuilder.put("__ORIG_MSG_SERVER_ID__", originalMessageServerId);
        } else {
            csvBuilder.put("__ORIG_MSG_SERVER_ID__", null);
        }
        if (!TextUtils.isEmpty(folderServerId)) {
            csvBuilder.put("__ORIG_FOLDER_SERVER_ID__", folderServerId);
        } else {
            csvBuilder.put("__ORIG_FOLDER_SERVER_ID__", null);
        }
        if (!TextUtils.isEmpty(originalInternetMessageId)) {
            csvBuilder.put("__ORIG_INTERNET_MESSAGE_ID__", originalInternetMessageId);
        } else {
            csvBuilder.put("__ORIG_INTERNET_MESSAGE_ID__", null);
        }
        message.sync3 = csvBuilder.toString();
    }

    /**
     * Stores the draft's local id, server id and folder server id in sync3 with the same overwrite
     * rule; an id of 0 or less stores null.
     */
    public static void setDraftInfo(MessageValue message, long draftMessageId,
            String draftMessageServerId, String draftFolderServerId) {
        ContentValueStore.Builder csvBuilder = new ContentValueStore.Builder(message.sync3);
        if (draftMessageId > 0) {
            csvBuilder.put("__DRAFT_MSG_ID__", String.valueOf(draftMessageId));
        } else {
            csvBuilder.put("__DRAFT_MSG_ID__", null);
        }
        if (!TextUtils.isEmpty(draftMessageServerId)) {
            csvBuilder.put("__DRAFT_MSG_SERVER_ID__", draftMessageServerId);
        } else {
            csvBuilder.put("__DRAFT_MSG_SERVER_ID__", null);
        }
        if (!TextUtils.isEmpty(draftFolderServerId)) {
            csvBuilder.put("__DRAFT_FOLDER_SERVER_ID__", draftFolderServerId);
        } else {
            csvBuilder.put("__DRAFT_FOLDER_SERVER_ID__", null);
        }
        message.sync3 = csvBuilder.toString();
    }

    /**
     * Builds a Message-ID from the domain of the first contact of type 1, the type
     * applyMessageHeaders gives to From addresses. Returns null when there is no such contact, its
     * address is null or it has no '@'.
     */
    public static String generateMessageIdForSender(MessageValue message) {
        List<MessageContactValue> fromAddresses = message.getContactsByType(1);
        String domain;
        String fromAddress;
        if (fromAddresses.size() < 1) {
            Logger2.error(logTag, "No from addresses found");
            return null;
        } else if ((fromAddress = fromAddresses.get(0).address) == null) {
            Logger2.error(logTag, "From address was null");
            return null;
        } else {
            String[] parts = fromAddress.split("@", 2);
            if (parts.length != 2) {
                Logger2.error(logTag, "Couldn't split from address");
                return null;
            }
            domain = parts[1];
        }
        return generateMessageId(domain);
    }

    public static String generateMessageId(String domain) {
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        for (int i = 0; i < 24; i++) {
            // The alphabet has exactly 32 characters and & 31 keeps the low five bits, so every
            // index from 0 to 31 is valid even when nextInt is negative.
            sb.append("0123456789abcdefghijklmnopqrstuv".charAt(random.nextInt() & 31));
        }
        sb.append('.');
        sb.append(Long.toString(System.currentTimeMillis()));
        sb.append('@');
        sb.append(domain);
        sb.append('>');
        return sb.toString();
    }

    /**
     * Formats as month-day hour:minute:second.millis in the shared US-locale pattern.
     */
    public static String formatTimestamp(long timeMillis) {
        DateFormat format = dateFormat;
        synchronized (format) {
            return format.format(new Date(timeMillis));
        }
    }

    public static boolean isThreadInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Inserts or updates by the message's own saved state; the false only selects the main URI
     * instead of the pending one.
     */
    public static Uri insertMessage(Context context, MessageValue message) {
        return insertOrUpdateMessage(context, message, false);
    }

    /**
     * Despite the name, the boolean chooses between the pending and the main message URI; insert
     * versus update follows message.isUnsaved() inside buildMessageOperations.
     */
    public static Uri insertOrUpdateMessage(Context context, MessageValue message, boolean update) {
        Logger2.debug(logTag, "insertOrUpdateMessage - msg.mId : %d", message.id);
        ArrayList<BatchOperation> operations = new ArrayList<>();
        buildMessageOperations(context, message, operations, update);

        // A null result means the batch failed and the method returns null.
        ContentProviderResult[] result = commitOperations(
                context, MessageContract.authority, operations);
        Uri uri = null;
        // result[0] belongs to the message row, as buildMessageOperations always adds it first.
        if (result != null && result.length > 0) {
            uri = result[0].uri;
            // Updates return no URI; a single updated row of a saved message is turned into its id
            // URI, and this early return skips the attachment step below.
            if (uri == null && result[0].count == 1 && message.id != -1) {
                return ContentUris.withAppendedId(MessageContract.MessageTable.contentUri, message.id);
            }
            // For messages with state bit 0x40000000, each committed attachment that is already
            // downloaded is re-pointed to an editable copy by updateAttachmentForEditing.
            if ((message.getState() & 0x40000000L) != 0) {
                Logger2.debug(logTag, "insertOrUpdateMessage - TYPE_FORWARD - msg.mAccountId : %d  msg.mId : %d", message.accountId, message.id);
                for (int i = 0; i < result.length; i++) {
                    ContentProviderResult tmp = result[i];
                    if (tmp != null && tmp.uri != null) {
                        Logger2.debug(logTag, "insertOrUpdateMessage - result : " + tmp.uri.toString());
                        String uriStr = tmp.uri.toString();
                        Uri tmpuri = Uri.parse(uriStr);
                        List<String> segments = tmpuri.getPathSegments();
                        // Matches result URIs whose path is "messageattachment/<id>"; the id is
                        // taken from the second segment.
                        String tmpStr = segments.get(0);
                        if (tmpStr.equals("messageattachment")) {
                            if (isAttachmentDownloaded(context, tmp.uri)) {
                                String attaStr = segments.get(1);
                                long attaId = Long.parseLong(attaStr);
                                updateAttachmentForEditing(context, attaId);
                            } else {
                                Logger2.debug(logTag, "insertOrUpdateMessage - attachment hasn't been downloaded yet.");
                            }
                        }
                    }
                }
            }
        }
        // For an insert this is the new message row's URI.
        return uri;
    }

    /**
     * True only when the URI names exactly one row and its state is 3; a null cursor or any other
     * row count logs an error and gives false.
     */
    public static boolean isAttachmentDownloaded(Context context, Uri attachmentUri) {
        boolean downloaded = false;
        Cursor c = context.getContentResolver().query(attachmentUri, new String[]{
                "state" }, null, null, null);
        try {
            if (c != null && c.getCount() == 1) {
                if (c.moveToFirst()) {
                    int state = c.getInt(c.getColumnIndexOrThrow("state"));
                    downloaded = (state == 3);
                }
            } else {
                Logger2.error(logTag, "%s - null database cursor or count != 1", Logger2.currentMethodName());
            }
        } finally {
            if (c != null) c.close();
        }
        return downloaded;
    }

    /**
     * Adds the address headers of the parsed content as contacts of the message and
     * records the first sender.
     *
     * @param message the message to write into
     * @param contentSource the message to read from
     */
    private static void applyMessageHeaders(MessageValue message, ContentSource contentSource) {
        // Header name to value map used to find each address's display text; a missing name or
        // value becomes "", and a repeated header name keeps its last value.
        HashMap<String, String> headerMap = new HashMap<>();
        for (ParsedHeader header : contentSource.getHeaders()) {
            HeaderValue name2 = header.name;
            String key = name2 != null ? name2.getValue() : "";
            HeaderValue value = header.value;
            String value2 = value != null ? value.getValue() : "";

            headerMap.put(key, value2);
        }

        // FROM
        if (!TextUtils.isEmpty(contentSource.getFrom())) {
            String [] fromValues = contentSource.getFrom().split(";");
            setAddressHeader(fromValues, 1, message, headerMap);
            // The first From entry becomes the sender; senderAddress is whatever header carries
            // that exact string as its name, or null if none does.
            String from = fromValues[0];
            message.sender = from;
            message.senderAddress = headerMap.get(from);
        }
        // TO
        if (!TextUtils.isEmpty(contentSource.getTo())) {
            // Address types passed on: To 0, From 1, Cc 2, Bcc 3.
            String [] toValues = contentSource.getTo().split(";");
            setAddressHeader(toValues, 0, message, headerMap);
        }
        // CC
        if (!TextUtils.isEmpty(contentSource.getCc())) {
            String [] ccValues = contentSource.getCc().split(";");
            setAddressHeader(ccValues, 2, message, headerMap);
        }
        // BCC
        if (!TextUtils.isEmpty(contentSource.getBcc())) {
            String [] bccValues = contentSource.getBcc().split(";");
            setAddressHeader(bccValues, 3, message, headerMap);
        }
    }

    /**
     * Pairs each address string with the header value found under it (null when absent) and adds
     * the resulting contacts of the given type to the message.
     */
    private static void setAddressHeader(
            String[] addresses, int addressType, MessageValue message, HashMap<String, String> map) {
        List<EmailAddressParser> address = new ArrayList<>();
        for (String addy : addresses) {
            address.add(new EmailAddressParser(addy, map.get(addy)));
        }
        message.addContacts(
                MessageContactConverter.toContactValues(
                        address.toArray(new EmailAddressParser[address.size()]), addressType, 0L));
    }

    /**
     * Adds a set of attachment parts to the message.
     *
     * @param context the current context
     * @param message the message being written to
     * @param attachmentParts the list of attachments to write
     * @param saveAsInline when true, store each attachment record directly in the provider
     * @param isAppAttachment when true, mark the attachments as app attachments
     */
    public static void addAttachments(Context context, MessageValue message,
            ArrayList<Part> attachmentParts, boolean saveAsInline, boolean isAppAttachment)
            throws IOException, MessagingException {
        // saveAsInline decides per part whether the record is written straight to the provider or
        // held on the message for the next batch; see addAttachmentFromPart.
        for (Part part : attachmentParts) {
            MessageAttachmentValue attachmentValue = new MessageAttachmentValue();
            if (isAppAttachment) {
                // reserved=2 is the same mark addAttachmentParts gives every parsed part.
                attachmentValue.reserved = 2;
            }

            addAttachmentFromPart(context, message, saveAsInline,
                    MessageContract.AttachmentTable.contentUri, part, attachmentValue);
        }
    }

    /**
     * Chooses the sync service to use for an authority; any authority not listed falls back to the
     * email sync service.
     */
    public static ComponentName getSyncComponentName(String authority) {
        if (MessageContract.authority.equals(authority)) {
            return emailSyncService;
        } else if (FolderContract.authority.equals(authority)) {
            return emailSyncService;
        } else if ("com.android.calendar".equals(authority)) {
            return calendarSyncService;
        } else if ("com.android.contacts".equals(authority)) {
            return contactsSyncService;
        } else if ("com.garrobex.note.provider".equals(authority)) {
            return noteSyncService;
        } else if ("com.garrobex.task.provider".equals(authority)) {
            return taskSyncService;
        }
        return emailSyncService;
    }

    /**
     * Commits the collected operations and, for the message authority, notifies the
     * attachment download service about committed attachments.
     *
     * @param context the application context
     * @param authority the authority to use when committing operations
     * @param operations the final list of collected operations
     */
    public static ContentProviderResult[] commitOperations(Context context,
            String authority, ArrayList<BatchOperation> operations) {

        // Runs the whole list as one batch on the authority's provider.
        Logger2.debug(logTag, "Committing %d operation(s) using authority '%s'", operations.size(), authority);

        // Batches slower than 500 ms are logged as a warning but still returned normally.
        long timeWarningThreshold = 500;
        long startTime = System.currentTimeMillis();

        ContentProviderResult[] result;
        try {
            result = BatchExecutor.execute(
                    context.getContentResolver(), authority, operations);
        } catch (IOException e) {
            // Callers take a null result as nothing committed.
            Logger2.errorWithException(logTag, e, "Committing %d operation(s) using authority '%s' failed",
                    operations.size(), authority);
            return null;
        }

        long timeTakenToExecute = System.currentTimeMillis() - startTime;
        if (timeTakenToExecute > timeWarningThreshold) {
            Logger2.warning(logTag, "Committing %d operation(s) using authority '%s' took %s millis",
                    operations.size(), authority, timeTakenToExecute);
        }

        if (MessageContract.authority.equals(authority)) {
            // Only the message authority stores attachment rows, so other authorities skip the
            // download-service notice.
            processAttachmentResults(context, operations, result);
        }

        return result;
    }

    /**
     * Pairs the batch results with the operations not marked isMessageOp, by position, and for
     * each committed attachment row calls AttachmentDownloadService.attachmentChanged with the
     * flags stored on the operation.
     */
    private static void processAttachmentResults(Context context,
            ArrayList<BatchOperation> operations, ContentProviderResult[] result) {
        List<BatchOperation> attachmentOps = new ArrayList<>(operations.size());
        for (BatchOperation op : operations) {
            if (!op.isMessageOp) {
                attachmentOps.add(op);
            }
        }

        // Pairing by index only holds when both lists are the same length; otherwise nothing is
        // reported.
        if (attachmentOps.size() != result.length) {
            Logger2.error(logTag, "Unable to process attachments, wrong number of content provider results");
            return;
        }

        // -1 is the no-match code; only "messageattachment/<number>" URIs map to 1.
        UriMatcher matcher = new UriMatcher(-1);
        matcher.addURI(MessageContract.authority, "messageattachment/#", 1);

        for (int opIndex = 0; opIndex < result.length; opIndex++) {
            BatchOperation op = attachmentOps.get(opIndex);
            ContentProviderResult opResult = result[opIndex];
            Uri uri = opResult.uri;
            if (uri == null) {
                // An update result has a row count but no URI, so the URI of the operation itself
                // is used when at least one row changed.
                if (opResult.count > 0 && op.operation != null) {
                    // Update operations do not return a URI, use the one of the operation
                    uri = op.operation.getUri();
                }
            }

            if (uri == null) {
                continue;
            }

            if (matcher.match(uri) == 1) {
                long attachmentId = -1;
                try {
                    // parseId throws on a non-numeric last segment; the catch leaves -1 so the row
                    // is skipped.
                    attachmentId = ContentUris.parseId(uri);
                } catch (NumberFormatException ex) {
                }

                if (attachmentId != -1) {
                    // Notify the download service about the committed attachment
                    ContentValues values = op.contentValues;
                    // Flags come from the ContentValues the operation was built with;
                    // buildMessageOperations stores them in op.contentValues, and 0 is used when
                    // none are present.
                    int flags = 0;
                    if (values != null && values.containsKey("flags")) {
                        flags = values.getAsInteger("flags");
                    }
                    AttachmentDownloadService.attachmentChanged(context, attachmentId, flags);
                }
            }
        }
    }

    /**
     * Insert any attachments found in <code>parsedMessage</code>
     * into the provided message.
     * @param context The application context
     * @param message The local message to add attachments to
     * @param parsedMessage The parsed message containing attachments
     */
    private static void addAttachmentParts(Context context, MessageValue message,
            ContentSource parsedMessage) {
        // Each parsed part becomes an attachment with reserved=2, its content id kept in sync2 and
        // its MIME type resolved from file name and declared type.
        for (ParsedPart part : parsedMessage.getParts()) {
            MessageAttachmentValue attachment = new MessageAttachmentValue();
            attachment.reserved = 2;
            attachment.sync2 = part.getContentId() != null ? part.getContentId().getValue() : "";
            attachment.name = part.getFileName() != null ? part.getFileName().getValue() : "";
            attachment.mimeType = part.getContentType() != null ?
                    AttachmentUtilities.resolveMimeType(attachment.name,
                            part.getContentType().getValue()) :
                    AttachmentUtilities.resolveMimeType(attachment.name, "");

            // An image part that has a content id gets flag 0x800.
            if (!TextUtils.isEmpty(attachment.mimeType)
                    && MessageWriter.mimeTypeMatches(attachment.mimeType, "image/*")
                    && !TextUtils.isEmpty(attachment.sync2)) {
                attachment.flags |= 0x800;
            }
            message.addAttachment(attachment);
            if (part.getBody() != null) {
                // Parts without a body are still listed on the message, only with no data saved.
                AttachmentUtils.saveAttachment(
                        context, new ByteArrayInputStream(part.getBody().getData()), message, attachment, false);
            }
        }
    }

    /**
     * Copies date, subject, addresses, message class and text from parsed MIME content into the
     * message, then attaches its parts.
     */
    static void fillMessageFromParsed(Context context, MessageValue message,
            ContentSource contentSource) {
        // Lenient parsing so malformed headers don't stop the fill.
        contentSource.setLenient(true);
        try {
            Date date = contentSource.getDateHeader().getTime();
            if (date != null) {
                message.timestamp = date.getTime();
            }
            if (contentSource.getSubject() != null) {
                message.subject = contentSource.getSubject();
            }
            applyMessageHeaders(message, contentSource);
            int messageClassCode = MessageClassUtil.getMessageClassCode(contentSource.getMessageClass());
            message.setMessageClass(messageClassCode);
            // Plain text wins; HTML is kept only when there is no plain text.
            if (contentSource.getPlainText() != null) {
                message.tempText = contentSource.getPlainText();
            } else if (contentSource.getHtmlText() != null) {
                message.transientText = contentSource.getHtmlText();
            }
        } catch (MimeParseException e) {
            Logger2.errorWithException(logTag, e, e.getLocalizedMessage());
        }
        // getOperationType maps this loaded-state value to 1.
        message.setLoadedState(281474976710656L);
        addAttachmentParts(context, message, contentSource);
    }

    /**
     * Finds or creates the local message, fills it from the remote one, then saves its parts and
     * writes it at once; newMsg picks the pending URI both for the lookup and for the write.
     * Returns null when any step fails.
     */
    public static Uri copyMessageToFolder(final Context context,
            Message remoteMessage, final Account account, final FolderValue toFolder, int fillType, final boolean newMsg) {
        Uri msgUri = null;
        MessageValue message = findMessageValue(context, remoteMessage, account, toFolder, newMsg);
        if (message == null) {
            Logger2.error(logTag, "Unable to create message value for message.");
        } else {
            try {
                MessageFiller.fill(message, remoteMessage,
                        account.id, toFolder.id, toFolder.type, fillType);
                msgUri = copyAndInsertMessage(context, remoteMessage, message, newMsg);
            } catch (MessagingException e) {
                Logger2.errorWithException(logTag, e, "Error while updating message value from message.");
            }
        }
        return msgUri;
    }

    /**
     * Same lookup and fill as copyMessageToFolder without saving anything; null on failure so
     * storeMessages skips that message.
     */
    private static MessageValue buildMessageValue(Context context, Message remoteMessage,
            Account account, FolderValue messageFolder, int fillType, boolean updatePendingMsg) {
        MessageValue message = findMessageValue(context, remoteMessage, account, messageFolder, updatePendingMsg);
        if (message == null) {
            Logger2.error(logTag, "Unable to create message value for message.");
        } else {
            try {
                MessageFiller.fill(message, remoteMessage,
                        account.id, messageFolder.id, messageFolder.type, fillType);
                return message;
            } catch (MessagingException e) {
                Logger2.errorWithException(logTag, e, "Error while updating message value from message.");
            }
        }
        return null;
    }

    /**
     * Adds the operations for each message to the shared batch instead of committing, calling
     * checkpoint after each message so the batch can act at message boundaries.
     */
    public static void storeMessages(Context context, OperationBatch batch,
            ArrayList<Message> remoteMessages, Account account, FolderValue messageFolder,
            int fillType, boolean updatePendingMsg) {
        for (Message remoteMessage : remoteMessages) {
            MessageValue message = buildMessageValue(
                    context, remoteMessage, account, messageFolder, fillType, updatePendingMsg);
            if (message != null) {
                try {
                    saveMessageContent(context, remoteMessage, message);
                    buildMessageOperations(context, message, batch, updatePendingMsg);
                    batch.checkpoint(MessageContract.MessageTable.contentUri);
                } catch (MessagingException e) {
                    Logger2.errorWithException(logTag, e, "Error while copying downloaded message.");
                } catch (RuntimeException e) {
                    Logger2.errorWithException(logTag, e, "Error while storing downloaded message.");
                } catch (IOException e) {
                    Logger2.errorWithException(logTag, e, "Error while storing attachment.");
                }
            }
        }
    }

    /**
     * Returns the stored row of the message when account, folder and remote id match, or a new
     * empty value to insert when none does; null only when the query returns no cursor.
     */
    public static MessageValue findMessageValue(Context context, Message remoteMessage, Account account, FolderValue messageFolder, boolean updatePendingMsg) {
        MessageValue message = null;
        final String[] loadProjection = MessageContract.MessageTable.valueProjection;
        // Check for an existing version of this message in the local store,
        // and use it as this message value if it exists..
        Uri uri;
        // Matching must use the same URI that will later be written to, so an earlier pending row
        // is updated instead of duplicated.
        if (updatePendingMsg) {
            uri = MessageContract.MessageTable.pendingUri;
        } else {
            uri = MessageContract.MessageTable.contentUri;
        }
        Cursor localMessageCursor = context.getContentResolver().query(uri, loadProjection,
                "account_id=? AND folder_id=? AND remote_id=?",
                new String[] {
                        // Check with the account, folder and the remote id
                        String.valueOf(account.id), String.valueOf(messageFolder.id),
                        String.valueOf(remoteMessage.getServerId()),
                },
                null);

        if (localMessageCursor != null) {
            try {
                if (localMessageCursor.moveToFirst()) {
                    message = new MessageValue(localMessageCursor);
                } else {
                    message = new MessageValue();
                }
            } finally {
                localMessageCursor.close();
            }
        } else {
            Logger2.error(logTag, "%s - null database cursor", Logger2.currentMethodName());
        }
        return message;
    }

    /**
     * Maps three exact loaded-state values to 0, 2 and 1; any other value, including a mix of
     * those bits, gives -1.
     */
    public static int getOperationType(MessageValue message) {
        long loadedState = message.getLoadedState();
        if (loadedState == 70368744177664L) {
            return 0;
        } else if (loadedState == 140737488355328L) {
            return 2;
        } else if (loadedState == 281474976710656L) {
            return 1;
        }
        return -1;
    }

    /**
     * Saves parts then inserts or updates; the error paths log and return null, and may leave
     * attachment files already written by saveMessageContent.
     */
    public static Uri copyAndInsertMessage(Context context, Message remoteMessage, MessageValue localMessage, boolean newMsg) {
        try {
            MessageStore.saveMessageContent(context, remoteMessage, localMessage);
            return MessageStore.insertOrUpdateMessage(context, localMessage, newMsg);
        } catch (MessagingException e) {
            Logger2.errorWithException(logTag, e, "Error while copying downloaded message.");
        } catch (RuntimeException e) {
            Logger2.errorWithException(logTag, e, "Error while storing downloaded message.");
        } catch (IOException e) {
            Logger2.errorWithException(logTag, e, "Error while storing attachment.");
        }
        return null;
    }

    /**
     * Writes content to a new file URI; the body record only gets messageBodyUri when the write
     * worked, so a null content yields a record with no body link.
     */
    public static MessageBodyValue createMessageBody(Context context, String remoteId, int bodyType, String content, long accountId) {
        Uri fileUri = MessageStore.buildFileUri(remoteId, accountId, bodyType);
        boolean hasContent = MessageStore.writeStringToUri(context, fileUri, content);
        MessageBodyValue bodyValue = new MessageBodyValue();
        bodyValue.accountId = accountId;
        bodyValue.type = bodyType;
        if (hasContent) {
            bodyValue.messageBodyUri = fileUri.toString();
        }
        return bodyValue;
    }

    /**
     * getBytes() uses the platform default charset, UTF-8 on Android, matching the UTF-8 decoding
     * in readUriAsString.
     */
    public static boolean writeStringToUri(Context context, Uri fileUri, String content) {
        if (content == null) return false;
        byte[] buffer = content.getBytes();
        return writeBytesToUri(context, fileUri, buffer, buffer.length);
    }

    /**
     * Returns null on any read error; the stream is closed quietly on every path.
     */
    public static String readUriAsString(Context context, Uri uri) {
        InputStream inputStream = null;
        String contents = null;
        try {
            inputStream  = context.getContentResolver().openInputStream(uri);
            contents = IOUtils.readToStringEncoded(inputStream, "UTF-8");
        } catch (Exception e) {
            Logger2.errorWithException(logTag, e, "Unable to read file from the system.");
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return contents;
    }

    /**
     * Gives a message about to be copied its own body file: the stored body is read from its file,
     * or from inline data when the file is empty or missing, and written to a new file named from
     * this message's remote id.
     */
    protected static void copyMessageBody(Context context, MessageValue message) {
        MessageBodyValue bodyValue = MessageBodyValue.getForMessage(context, message.id);
        if (bodyValue != null) {
            // The loaded record's id is reset before it is attached to the copy.
            bodyValue.id = 0L;
            String content = null;
            if (!TextUtils.isEmpty(bodyValue.messageBodyUri)) {
                content = readUriAsString(context, Uri.parse(bodyValue.messageBodyUri));
            }
            if (TextUtils.isEmpty(content) && bodyValue.data != null) {
                content = new String(bodyValue.data);
                Logger2.error(logTag, "Copied body for message %d was NOT on the file system", message.id);
            }
            if (!TextUtils.isEmpty(content)) {
                Uri fileUri = buildFileUri(message.remoteId, message.accountId, bodyValue.type);
                // When the write fails the record keeps its old URI and data.
                if (writeStringToUri(context, fileUri, content)) {
                    bodyValue.messageBodyUri = fileUri.toString();
                    bodyValue.data = null;
                }
            } else {
                Logger2.warning(logTag, "Copied body for message %d has no content", message.id);
            }
            message.setBody(bodyValue);
        }
    }

    /**
     * Copies local messages matching the remote ids into toFolderId and returns the ones that were
     * not copied, in their input order, including ids with no local row.
     */
    public static Message[] copyLocalMessagesToFolder(Context context, Message[] remoteMessages,
            long accountId, long toFolderId) {
        String[] remoteIds = new String[remoteMessages.length];
        // Keyed by remote id; ids are removed only after the chunk holding them commits, so a
        // failed chunk stays in the returned list.
        HashMap<String, Message> remaining = new LinkedHashMap<>();
        for (int i = 0; i < remoteMessages.length; i++) {
            remoteIds[i] = String.valueOf(remoteMessages[i].getServerId());
            remaining.put(remoteIds[i], remoteMessages[i]);
        }
        Cursor cursor = queryMessagesByRemoteIds(context, remoteIds, accountId);
        if (cursor != null) {
            ArrayList<BatchOperation> operations = new ArrayList<>();
            ArrayList<String> chunkIds = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    MessageValue message = new MessageValue(cursor);
                    // A row that already records a source folder is itself a copy and is not
                    // copied again.
                    if (!TextUtils.isEmpty(message.sourceFolderServerId)) {
                        continue;
                    }
                    copyMessageBody(context, message);
                    message.addContacts(MessageContactValue.getForMessage(context, message.id));
                    message.refreshAttachments(context);
                    // Id -1 turns the copy into a new insert, with the body, contacts and
                    // attachments loaded above as its child rows.
                    message.setId(-1L);
                    FolderValue sourceFolder = FolderUtils.getFolderById(context, message.getFolderId(), true);
                    if (sourceFolder == null) {
                        continue;
                    }
                    chunkIds.add(message.remoteId);
                    message.sourceFolderServerId = sourceFolder.remoteId;
                    // The copy moves to the target folder but keeps the source folder's type, and
                    // clears sync1 and sync2.
                    message.setFolderId(toFolderId, sourceFolder.type);
                    message.sync1 = null;
                    message.sync2 = null;
                    message.mimeType = "vnd.android.cursor.item/vnd.bb.email-message";
                    message.conversationMimeType = "vnd.android.cursor.item/vnd.bb.email-conversation";
                    buildMessageOperations(context, message, operations, true);
                    // The limit counts operations, not messages: each message adds several, so a
                    // chunk may pass 25 before it commits.
                    if (operations.size() >= 25) {
                        if (commitOperations(context, MessageContract.authority, operations) != null) {
                            remaining.keySet().removeAll(chunkIds);
                        }
                        operations.clear();
                        chunkIds.clear();
                    }
                }
                // Commits the last partial chunk.
                if (operations.size() > 0) {
                    if (commitOperations(context, MessageContract.authority, operations) != null) {
                        remaining.keySet().removeAll(chunkIds);
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(logTag, "%s - null database cursor", Logger2.currentMethodName());
        }
        Collection<Message> notCopied = remaining.values();
        return notCopied.toArray(new Message[notCopied.size()]);
    }

    /**
     * Picks the body record of one type (1 is HTML from transientText, any other is plain from
     * tempText) to save with the message. Only the first stored record of that type with new text,
     * or with any stored content, is used; with no usable record, a new one is made from the text,
     * else null.
     */
    static MessageBodyValue findMessageBody(Context context, List<MessageBodyValue> origBodyValues,
            MessageValue message, int bodyContentType) {
        String body = (bodyContentType == 1) ?
                message.transientText : message.tempText;

        if (origBodyValues != null) {
            for (MessageBodyValue tmpBodyValue : origBodyValues) {
                if (tmpBodyValue.type != bodyContentType) {
                    continue;
                }
                // New text overwrites the stored record's file, or a new file when it had none; a
                // failed write returns null so no body operation is added.
                if (!TextUtils.isEmpty(body)) {
                    Uri messageBodyUri;
                    if (TextUtils.isEmpty(tmpBodyValue.messageBodyUri)) {
                        messageBodyUri = MessageStore.buildFileUri(message.remoteId, message.accountId, bodyContentType);
                    } else {
                        messageBodyUri = Uri.parse(tmpBodyValue.messageBodyUri);
                    }
                    if (MessageStore.writeStringToUri(context, messageBodyUri, body)) {
                        tmpBodyValue.messageBodyUri = messageBodyUri.toString();
                        tmpBodyValue.data = null;
                        return tmpBodyValue;
                    }
                    return null;
                }
                // A stored record with neither a URI nor data is skipped, so a later record of the
                // same type can be used.
                if (TextUtils.isEmpty(tmpBodyValue.messageBodyUri)
                        && tmpBodyValue.data == null) { // Ignore this empty body
                    continue;
                }
                return tmpBodyValue;
            }
        }

        if (!TextUtils.isEmpty(body)) {
            return MessageStore.createMessageBody(
                    context, message.remoteId, bodyContentType, body, message.accountId);
        }
        return null;
    }

    /**
     * Writes the first theSize bytes in "w" mode; any exception logs and returns false, and the
     * stream is closed in every case.
     */
    public static boolean writeBytesToUri(Context context, Uri fileUri, byte[] contents, int theSize) {
        if (contents == null) return false;
        OutputStream outputStream = null;
        boolean success = true;
        try {
            outputStream = context.getContentResolver().openOutputStream(fileUri, "w");
            outputStream.write(contents, 0, theSize);
            outputStream.flush();
        } catch (Exception e) {
            Logger2.errorWithException(logTag, e, "Unable to stream the data to a file.");
            success = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger2.warningWithException(logTag, e, "Unable to close data output stream.");
                }
            }
        }
        return success;
    }

    /**
     * @param remoteId Persistent ID stored for the message
     * @param accountId Associated account id
     * @param bodyType The type of body
     */
    public static Uri buildFileUri(String remoteId, long accountId, int bodyType) {
        // Type 100 is stored under the file URI root, every other type under the body table.
        Uri rootUri = (bodyType == 100) ? MessageContract.FileUris.contentUri
                : MessageContract.BodyTable.contentUri;
        // Without a remote id a running counter is used instead of its hash
        int messageId = (TextUtils.isEmpty(remoteId)) ? uniqueIdCounter++ : remoteId.hashCode();
        return Uri.parse(String.format(Locale.US,
                "%s/%s/%d-%d", rootUri, accountId, messageId, System.currentTimeMillis()));
    }

    /**
     * Appends the operations that write one message and its children: the message row first, then
     * bodies, contacts and attachments. For a new message each child carries a back-reference from
     * message_id to the message operation's index, since its id is only known after the insert.
     */
    public static void buildMessageOperations(Context context,
            MessageValue message, ArrayList<BatchOperation> operations, boolean usePending) {
        int operationIndex;

        boolean isNew = message.isUnsaved();
        Uri uri = (usePending) ? MessageContract.MessageTable.pendingUri : MessageContract.MessageTable.contentUri;
        ContentProviderOperation.Builder b;
        if (isNew) {
            b = ContentProviderOperation.newInsert(uri);
            if (message.mimeType == null) {
                message.mimeType = "vnd.android.cursor.item/vnd.bb.email-message";
            }
            message.conversationMimeType = "vnd.android.cursor.item/vnd.bb.email-conversation";
        } else {
            b = ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(uri, message.id));
        }
        // Values are taken after the mime-type defaults above have been applied.
        ContentValues cv = message.toContentValues(true);
        b.withValues(cv);
        operations.add(new BatchOperation(b.build()));
        // Index of the message operation in the whole list, which may already hold operations of
        // earlier messages.
        operationIndex = operations.size() - 1;

        addMessageBodies(context, message, operations, isNew, operationIndex);

        // An existing message gets its contacts re-inserted below
        if (!isNew) {
            // Existing contacts of the message are deleted and every contact is inserted again, so
            // the stored contacts end up equal to the message's list.
            b = ContentProviderOperation.newDelete(MessageContract.AccountTable.contentUri)
                    .withSelection("message_id=?", new String[] { Long.toString(message.id) });
            operations.add(new BatchOperation(b.build()));
        }

        if (!message.getContacts().isEmpty()) {
            for (MessageContactValue contact : message.getContacts()) {
                if (!isNew) {
                    contact.messageId = message.id;
                    contact.accountId = message.accountId;
                }
                uri = MessageContract.AccountTable.contentUri;
                b = ContentProviderOperation
                        .newInsert(uri)
                        .withValues(contact.toContentValues(true));
                // A contact with a stored id and field type -1 becomes a delete of that row
                // instead of an insert.
                if (contact.id != -1L) {
                    uri = ContentUris.withAppendedId(uri, contact.id);
                    // A field type of -1 switches to a delete operation
                    if (contact.fieldType == -1) {
                        b = ContentProviderOperation.newDelete(uri);
                    }
                }
                BatchOperation op;
                if (isNew) {
                    b.withValueBackReference("message_id", operationIndex);
                    op = new BatchOperation(b, "message_id", operationIndex);
                } else {
                    op = new BatchOperation(b.build());
                }
                operations.add(op);
            }
        }
        // Delete removed attachments for existing message
        if (!isNew) {
            String attIdSet = "";
            List<MessageAttachmentValue> mesAttachmentValues = message.getAttachments();
            if (mesAttachmentValues != null && !mesAttachmentValues.isEmpty()) {
                Iterator<MessageAttachmentValue> iterator = mesAttachmentValues.iterator();
                while (iterator.hasNext()) {
                    MessageAttachmentValue att = iterator.next();
                    String idStr = Long.toString(att.id);
                    if (!att.isNew()) {
                        attIdSet += idStr + ",";
                    }
                }
            }

            String selectionStr = "message_id=?";
            if (!TextUtils.isEmpty(attIdSet)) {
                selectionStr += " AND _id NOT IN " +
                        "(" + attIdSet.substring(0, attIdSet.length() - 1) + ")";
            }

            b = ContentProviderOperation
                    .newDelete(MessageContract.AttachmentTable.contentUri)
                    .withSelection(selectionStr, new String[] { Long.toString(message.id) });
            operations.add(new BatchOperation(b.build()));
        }

        List<MessageAttachmentValue> attachments =
                message.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            for (MessageAttachmentValue attachmentValue : attachments) {
                // A new message's attachments are always inserted fresh and get message_id from
                // the back-reference.
                if (isNew) {
                    attachmentValue.id = -1;
                    attachmentValue.messageId = 0;
                } else {
                    attachmentValue.messageId = message.id;
                }

                attachmentValue.accountId = message.accountId;
                // A missing MIME type is asked of the provider behind the attachment's URI.
                if (TextUtils.isEmpty(attachmentValue.mimeType)) {
                    String uriString = attachmentValue.uri;
                    if (uriString != null) {
                        uri = Uri.parse(uriString);
                        attachmentValue.mimeType = context.getContentResolver().getType(uri);
                    }
                }

                // When state bit 0x40000000 is set and the attachment has neither a URI nor a
                // file, flag 4 is added unless the account has capability 0x800.
                if (attachmentValue.uri == null && attachmentValue.getFile() == null &&
                        (message.getState() & 0x40000000L) != 0) {
                    AccountValue account = AccountValue.load(context, message.accountId);
                    if (account != null && (account.capabilities & 0x800L) == 0) {
                        attachmentValue.flags |= 4;
                    }
                }
                // When neither of the two low state bits is set, the data is cached and saved
                // before the row is written.
                if ((attachmentValue.state & 3) == 0) {
                    AttachmentUtils.cacheAttachment(context, attachmentValue);
                    AttachmentUtils.loadAndSaveAttachment(context, message, attachmentValue);
                }
                cv = attachmentValue.toContentValues(true);
                if (attachmentValue.isNew()) {
                    b = ContentProviderOperation
                            .newInsert(MessageContract.AttachmentTable.contentUri);
                } else {
                    b = ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(
                                    MessageContract.AttachmentTable.contentUri,
                                    attachmentValue.id));
                }
                b.withValues(cv);
                BatchOperation op;
                if (isNew) {
                    b.withValueBackReference("message_id", operationIndex);
                    op = new BatchOperation(b, "message_id", operationIndex);
                } else {
                    op = new BatchOperation(b.build());
                }

                // Keeps the values on the operation so processAttachmentResults can read the flags
                // after the commit.
                op.contentValues = cv;

                operations.add(op);
            }
        }
    }

    /**
     * Adds at most one plain (type 0) and one HTML (type 1) body operation, in that order.
     */
    static void addMessageBodies(Context context, MessageValue message,
            ArrayList<BatchOperation> operations, boolean isNew, int operationIndex) {
        List<MessageBodyValue> origBodyValues = message.getBodies();

        MessageBodyValue plainBodyValue = findMessageBody(context, origBodyValues, message, 0);
        if (plainBodyValue != null) {
            operations.add(buildBodyOperation(message, plainBodyValue, isNew, operationIndex));
        }

        MessageBodyValue htmlBodyValue = findMessageBody(context, origBodyValues, message, 1);
        if (htmlBodyValue != null) {
            operations.add(buildBodyOperation(message, htmlBodyValue, isNew, operationIndex));
        }
    }

    /**
     * Inserts an unsaved body or updates the stored one; for a new message message_id is set by
     * back-reference to operationIndex instead of message.id.
     */
    private static BatchOperation buildBodyOperation(
            MessageValue message, MessageBodyValue bodyValue, boolean isNew, int operationIndex) {
        bodyValue.accountId = message.accountId;
        if (!isNew) bodyValue.messageId = message.id;

        ContentProviderOperation.Builder b;
        if (bodyValue.isUnsaved()) {
            b = ContentProviderOperation.newInsert(
                    MessageContract.BodyTable.contentUri);
        } else {
            b = ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(MessageContract.BodyTable.contentUri,
                            bodyValue.id));
        }
        b.withValues(bodyValue.toContentValues(true));

        BatchOperation op = null;
        if (isNew) {
            ContentValues backrefValues = new ContentValues();
            backrefValues.put("message_id", operationIndex);
            b.withValueBackReferences(backrefValues);
            op = new BatchOperation(b, "message_id", operationIndex);
        } else {
            op = new BatchOperation(b.build());
        }
        return op;
    }

    /**
     * Fills the attachment from the MIME part, then either writes its record to the provider now
     * (saveAsInline) or holds it on the message for the next batch, and saves the part's data the
     * matching way.
     */
    private static void addAttachmentFromPart(Context context, MessageValue message,
            boolean saveAsInline,
            Uri attachmentContentUri, Part part,
            MessageAttachmentValue attachmentValue) throws IOException, MessagingException {
        attachmentValue = populateAttachment(message, part, attachmentValue);

        if (saveAsInline) {
            saveAttachmentIfNew(context, attachmentValue, attachmentContentUri);
        } else {
            message.addAttachment(attachmentValue);
        }

        Body body = part.getBody();
        if (body != null) {
            // try-with-resources closes the body stream even when saving throws.
            try (InputStream bodyStream = body.getInputStream()) {
                if (bodyStream != null) {
                    if (saveAsInline) {
                        AttachmentUtils.saveMessageAttachment(context,
                                bodyStream, attachmentValue, attachmentContentUri);
                    } else {
                        AttachmentUtils.saveAttachment(context, bodyStream, message, attachmentValue, false);
                    }
                }
            }
        }
    }

    /**
     * Fills the attachment, saves its data and inserts its record at once, only when the part has
     * a readable body stream; a missing body logs an error and inserts nothing.
     */
    public static void insertAttachmentFromPart(Context context, MessageValue message,
            Uri attachmentContentUri, Part part,
            MessageAttachmentValue attachmentValue) throws IOException, MessagingException {
        attachmentValue = populateAttachment(message, part, attachmentValue);

        Body body = part.getBody();
        if (body != null) {
            try (InputStream bodyStream = body.getInputStream()) {
                if (bodyStream != null) {
                    AttachmentUtils.saveAttachment(context, bodyStream, message, attachmentValue, false);
                    Uri attachmentUri = context.getContentResolver().insert(
                            attachmentContentUri, attachmentValue.toContentValues(true));
                    // The new row's id is taken from the returned URI so the caller's value refers
                    // to it.
                    attachmentValue.id = ContentUris.parseId(attachmentUri);
                }
            }
        } else {
            Logger2.error(logTag, "attachment body missing");
        }
    }

    /**
     * Sets name, MIME type, size, content id, type and encoding on the given attachment from the
     * part's headers, links it to the message and account, and returns the same instance.
     */
    private static MessageAttachmentValue populateAttachment(MessageValue message, Part part,
            MessageAttachmentValue attachmentValue) {
        String attName = MessageWriter.getAttachmentName(part);
        String disposition = part.getContentDisposition();

        // The size comes from the size parameter of Content-Disposition; a missing or non-numeric
        // value leaves 0.
        long attSize = 0;
        if (disposition != null) {
            String sizeParam = MessageWriter.getDispositionParam(disposition, "size");
            if (sizeParam != null) {
                try {
                    attSize = Long.parseLong(sizeParam);
                } catch (NumberFormatException ignore) {
                    Logger2.warning(logTag, "Invalid size in Content-Disposition header: %s", sizeParam);
                }
            }
        }

        boolean isInline = MessageWriter.isInlinePart(part);
        String[] storeData = part.getHeader("X-Android-Attachment-StoreData");
        // Only the first value of a repeated header is used; with no Content-Transfer-Encoding,
        // "7bit" is assumed.
        String storeDataAtt = (storeData != null) ? storeData[0] : null;
        String[] contentTransferEncoding = part.getHeader(
                "Content-Transfer-Encoding");
        String transferEncoding = contentTransferEncoding != null ? contentTransferEncoding[0] : "7bit";

        attachmentValue.mimeType = AttachmentUtilities.resolveMimeType(
                attName, part.getMimeType());
        attachmentValue.name = attName;
        attachmentValue.size = attSize;
        // The content id is stored with a flag that is true when the part is not inline.
        AttachmentUtils.setContentId(attachmentValue, part.getContentId(), !isInline);
        AttachmentUtils.setContentType(attachmentValue, storeDataAtt);
        AttachmentUtils.setContentLocation(attachmentValue, transferEncoding);
        attachmentValue.messageId = message.id;
        attachmentValue.accountId = message.accountId;

        Logger2.debug(logTag, String.format("Added attachment %s", attachmentValue.name));
        return attachmentValue;
    }

    /**
     * Saves the parts with attachments held on the message rather than written straight to the
     * provider.
     */
    public static void saveMessageContent(Context context,
            Message remoteMessage, MessageValue message) throws MessagingException, IOException {
        saveMessageParts(context, remoteMessage, message, false);
    }

    /**
     * Sorts the remote message into viewable and attachment parts, puts the text into tempText and
     * HTML into transientText, then adds the attachments.
     */
    public static void saveMessageParts(Context context, Message remoteMessage,
            MessageValue message, boolean saveAsInline) throws MessagingException, IOException {
        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        MessageWriter.splitParts(remoteMessage, viewables, attachments);

        if (viewables.isEmpty()) {
            // A single space marks a message with no viewable part, so the body is not empty.
            message.transientText = " ";
        } else {
            // Only multipart messages set text here; a single-part message with viewables leaves
            // both text fields as they were.
            if (remoteMessage.multipart) {
                // For multipart messages keep both the text and the html part
                ParsedMime.Bodies result = ParsedMime.build(viewables);
                if (result.text == null && result.html == null) {
                    message.transientText = " ";
                } else {
                    if (result.text != null) {
                        message.tempText = result.text;
                    }
                    if (result.html != null) {
                        message.transientText = result.html;
                    }
                }
            }
        }

        // addAttachments gets false as its own saveAsInline, so the attachments are added to the
        // message value to be written by the next batch.
        addAttachments(context, message, attachments, false, saveAsInline);
    }

    /** Copies subject and date of the sent message's headers into the local message. */
    static void saveSentMessage(Context context, MessageValue message, Message headers) {
        String subject = headers.getSubject();
        if (subject != null) {
            message.subject = subject;
        }
        Date sent = headers.getSentDate();
        if (sent != null) {
            message.timestamp = sent.getTime();
        }
    }

    static void fillFromRemoteMessage(Context context, MessageValue message, Message remoteMessage)
            throws MessagingException, IOException {
        // Refills the message in its own account and folder with fixed arguments 24 and 1, then
        // saves the parts with the third argument of saveMessageParts set to true.
        MessageFiller.fill(message, remoteMessage, message.accountId, message.getFolderId(), 24, 1);
        saveMessageParts(context, remoteMessage, message, true);
    }

    /**
     * Reuses a matching attachment record of the provider, otherwise inserts a new one.
     */
    private static void saveAttachmentIfNew(Context context, MessageAttachmentValue attachmentValue,
            Uri attachmentContentUri) {
        // The provider query narrows by account, message, name, type and size; the loop below also
        // compares content id and content type.
        String selection = "account_id=? AND message_id=? AND name=? AND mime_type=? AND size=?";
        String[] selectionArgs = new String[] {
                Long.toString(attachmentValue.accountId),
                Long.toString(attachmentValue.messageId),
                attachmentValue.name,
                attachmentValue.mimeType,
                Long.toString(attachmentValue.size),
        };

        boolean found = false;

        Cursor cursor =
                context.getContentResolver().query(attachmentContentUri,
                        MessageContract.AttachmentTable.queryProjection,
                        selection, selectionArgs, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Fields are compared with null equal to "", so a null name matches an empty
                    // one.
                    MessageAttachmentValue candidateValue = new MessageAttachmentValue(cursor);
                    // If there's a match we're done
                    if (stringsEqualNullSafe(candidateValue.name, attachmentValue.name) &&
                            stringsEqualNullSafe(candidateValue.mimeType, attachmentValue.mimeType) &&
                            stringsEqualNullSafe(AttachmentUtils.getContentId(candidateValue), AttachmentUtils.getContentId(attachmentValue)) &&
                            stringsEqualNullSafe(AttachmentUtils.getContentType(candidateValue), AttachmentUtils.getContentType(attachmentValue))) {
                        attachmentValue.id = candidateValue.id;
                        Logger2.debug(logTag, "Skipped, found db attachment %s", attachmentValue.name);
                        found = true;
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(logTag, "%s - null database cursor", Logger2.currentMethodName());
        }

        // With no matching row a new one is inserted and its id copied back into attachmentValue.
        if (!found) {
            Uri contentUri = context.getContentResolver().insert(
                    attachmentContentUri, attachmentValue.toContentValues(true));
            attachmentValue.id = ContentUris.parseId(contentUri);
        }
    }

    /**
     * Treats null and "" as equal: ("", null) and (null, null) are true, ("a", null) is false.
     */
    static boolean stringsEqualNullSafe(String first, String second) {
        if (first == null && second == null) return true;
        if (first == null) first = "";
        if (second == null) second = "";
        return first.equals(second);
    }

    /**
     * True only when exactly one row was updated; a missing id gives 0 rows and false.
     */
    public static boolean updateMessageState(Context context, long id, long newState) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("state", newState);
        return resolver.update(
                SyncUriBuilder.buildIdUri(MessageContract.MessageTable.contentUri, id, true),
                values, null, null) == 1;
    }

    /**
     * For a saved (state 3) attachment of a message with state bit 0x40000000, asks the attachment
     * provider to make a symbolic link from a new raw attachment URI to the original data, then
     * points the attachment row at the link. Returns the new URI string, or null when any
     * condition fails or an exception is logged.
     */
    public static String updateAttachmentForEditing(Context context, long attId) {
        String dataUri = null;

        final MessageAttachmentValue attachmentValue = (MessageAttachmentValue) Attachment.loadAttachment(
                1, context, attId);
        if (attachmentValue == null) {
            Logger2.debug(logTag, "updateAttachmentToAllowEditing - no attachment found, attId : %d", attId);

        } else if (attachmentValue.state != 3) {
            Logger2.debug(logTag, "updateAttachmentToAllowEditing - att not SAVED, attId : %d", attachmentValue.id);

        } else {
            final MessageValue msg = MessageValue.loadById(context, attachmentValue.messageId, false);

            if ((msg.getState() & 0x40000000L) == 0) {
                Logger2.debug(logTag, "updateAttachmentToAllowEditing - not a FORWARD msg, msgId : %d", msg.id);

            } else {
                Logger2.debug(logTag, "updateAttachmentToAllowEditing - TYPE_FORWARD - msg.mAccountId : %d  msg.mId : %d",
                        msg.accountId, msg.id);

                try {
                    final Uri origUri = Uri.parse(attachmentValue.uri);

                    final Uri newUri = AttachmentUtilities.buildRawAttachmentUri(msg.accountId,
                            Long.toString(attachmentValue.id));

                    Logger2.verbose(logTag, "updateAttachmentToAllowEditing - TYPE_FORWARD - symbolic link newDataUri : %s", newUri);
                    Logger2.verbose(logTag, "updateAttachmentToAllowEditing - TYPE_FORWARD -           to origDataUri : %s", origUri);

                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("target", origUri);
                    bundle.putParcelable("link", newUri);
                    // The "createSymlink" call needs the original as "target" and the new path as
                    // "link".
                    context.getContentResolver().call(AttachmentContract.attachmentUri,
                            "createSymlink", null, bundle);

                    final Uri uri = ContentUris.withAppendedId(MessageContract.AttachmentTable.contentUri, attachmentValue.id);
                    final ContentValues cv = new ContentValues(1);
                    cv.put("uri", newUri.toString());
                    // remote_id is cleared along with the new URI.
                    cv.putNull("remote_id");
                    context.getContentResolver().update(uri, cv, null);

                    dataUri = newUri.toString();

                } catch (final Exception ex) {
                    Logger2.logException(logTag, ex, "Failed to update attachment to allow editing");
                }
            }
        }
        return dataUri;
    }

    private static void updateFlagBit40(MessageRequest request) {
        // Sets deleted from bit 0x40 of the request's folderId.
        request.deleted = (request.folderId & 0x40) != 0;
    }

    private static void updateFlagBit4000(MessageRequest request) {
        // Sets dirty from bit 0x4000 of the request's folderId.
        request.dirty = (request.folderId & 0x4000) != 0;
    }

    private static void updateFlagBit20000(MessageRequest request) {
        // Sets synced from bit 0x20000 of the request's folderId.
        request.synced = (request.folderId & 0x20000) != 0;
    }

    /**
     * Sets dirty to 0 with one update per id, using only the first count entries of list.
     */
    private static void clearDirtyFlags(ContentResolver resolver, long[] list, int count) {
        final ContentValues cv = new ContentValues(1);
        cv.put("dirty", 0);
        for (int i = 0; i < count; i++) {
            long ids = list[i];
            resolver.update(SyncUriBuilder.buildIdUri(
                    MessageContract.MessageTable.contentUri, ids, true), cv, null, null);
        }
    }

    /**
     * Reads rows in MessageColumns.messageProjection order (_id, remote_id, folder_id, state,
     * sync1, sync5, categories) and keys them by local id; the cursor is always closed here.
     */
    private static LongSparseArray<MessageRequest> readPendingMessages(Cursor cursor) {
        LongSparseArray<MessageRequest> pending = new LongSparseArray<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String remoteId = cursor.getString(1);
                long folderId = cursor.getLong(2);
                long state = cursor.getLong(3);
                String serverFolderId = cursor.getString(4);
                String val = cursor.getString(5);
                List<String> tags = null;
                // The categories column is read only when state bit 0x100000000000000 is set; an
                // empty value gives an empty list and "a,b" gives [a, b], while without that bit
                // tags stay null.
                if ((state & 0x100000000000000L) != 0) {
                    String tagsStr = cursor.getString(6);
                    tags = TextUtils.isEmpty(tagsStr) ? new ArrayList<>() : Arrays.asList(tagsStr.split(","));
                }
                MessageRequest message = new MessageRequest(id, remoteId, folderId, state, serverFolderId, val, tags);
                pending.put(message.id, message);
            }
        } finally {
            cursor.close();
        }
        return pending;
    }

    /**
     * Shows the account's failed-send notification when outbox rows from the last two days, not
     * deleted and with remote_id=1, exist and hasUnnotifiedFailures agrees; otherwise cancels it.
     */
    public static void updateFailedSendNotification(Account account,
            Context context, long outboxId) {
        long monitorDuration = TimeUnit.DAYS.toMillis(2L);

        ContentResolver resolver = context.getContentResolver();
        long now = System.currentTimeMillis();

        try (Cursor cursor = resolver.query(
                MessageContract.MessageTable.contentUri,
                new String[] { "remote_id", "_id" },
                "folder_id=? and deleted!=1 and timestamp>=? and remote_id=1",
                new String[] {
                        Long.toString(outboxId),
                        Long.toString(now - monitorDuration),
                }, null)) {

            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager every failure counts as not yet notified.
            boolean notifyOnProblem = nm != null ? hasUnnotifiedFailures(cursor, nm) : true;

            // getCount is not changed by the rows hasUnnotifiedFailures has already moved past.
            if (cursor == null || cursor.getCount() <= 0 || !notifyOnProblem) {
                Logger2.info(logTag, "Cancel failed to send notification for account %d", account.id);
                AccountNotifier.getInstance(context).cancelAccountError(account);
            } else {
                Logger2.info(logTag, "Show failed to send notification for account %d", account.id);
                AccountNotifier.getInstance(context).notifyAccountCredentialsError(account);
            }
        }
    }

    /**
     * Collects keyed ids of active notifications tagged "MESSAGE_TOO_LARGE"; with none it returns
     * true, otherwise true only when some row's _id is not among them, stopping at the first one.
     */
    private static boolean hasUnnotifiedFailures(Cursor cursor, NotificationManager nm) {
        StatusBarNotification[] notificationList = nm.getActiveNotifications();
        HashSet<Long> notifications = new HashSet<>();
        boolean isOk = false;
        for (StatusBarNotification notification : notificationList) {
            if ("MESSAGE_TOO_LARGE".equals(notification.getTag())) {
                notifications.add(AccountNotifier.getKeyedId(
                        notification.getTag(), notification.getId()));
            }
        }
        int count = notifications.size();
        if (count > 0) {
            while (cursor != null && cursor.moveToNext() && !isOk) {
                long value = cursor.getLong(cursor.getColumnIndex("_id"));
                isOk |= !notifications.contains(value);
            }
            return isOk;
        }
        return true;
    }

    /**
     * Column order that readPendingMessages reads by index; reordering this array changes which
     * column each index reads.
     */
    private static interface MessageColumns {
        public static final String[] messageProjection = {
                "_id",
                "remote_id",
                "folder_id",
                "state",
                "sync1",
                "sync5",
                "categories",
        };
    }

}
