/*
 * Implements the shared IMAP/POP side of an email service stub: sending an account's outbox,
 * fetching single attachments from a server folder, reloading a message body, and asking the
 * platform sync framework for folder or retry syncs. Sending runs from emptyTrash through
 * sendPendingMessages, sendOutbox and sendEachMessage. sendEachMessage calls sendMessage for each
 * outbox row, then markMessageSent, handleSendError or handleMissingAttachments, and the run ends
 * in syncAfterSend. Per-message retry bookkeeping lives in the message's sync3 key-value string
 * and its state bit field, and this class rewrites state only through the withState helpers.
 * Instance methods read the context field, so initialize must run first; the static send path
 * takes its context as an argument.
 */
package com.garrobex.email.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.common.ContentValueStore;
import app.common.Logger2;
import app.common.NotificationHelper;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;
import app.message.Attachment;
import mail.message.MimePart;
import mime.MimeMultipart;
import app.notification4.AccountNotifier;
import app.galsarel.provider.MessageContract;
import account.reconcile.AccountReconciler;
import app.account.setup.AttachmentUtils;
import app.account.setup.MessageStore;
import traffic.TrafficTagger;

import com.garrobex.email.mail.AuthenticationException;
import com.garrobex.email.mail.FetchProfile;
import com.garrobex.email.mail.Folder;
import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Transport;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Abstract, so an instance exists only through a concrete subclass; the static send and state
 * helpers can be used without one, while the instance members depend on context.
 */
public abstract class ImapPopEmailService extends EmailService.EmailServiceStub {

    private static final String LOG_TAG = "BBImapPop";

    /**
     * Set by initialize and read by the instance methods that touch the provider or a mail store;
     * it stays null until initialize runs.
     */
    protected Context context;


    /**
     * Reset pending/sending state of messages to pending.
     */
    private static void resetPendingStates(Cursor c, ContentResolver cr)
    {
        // Walks forward from the cursor's current position, so after a partial send only rows not
        // yet visited are reset. Each row keeps its other bits and gets the pending bits from
        // withStatePending.
        while (c.moveToNext()) {
            int messageIdIndex = c.getColumnIndex("_id");
            int messageStateIndex = c.getColumnIndex("state");
            long messageId = c.getLong(messageIdIndex);
            long state = c.getLong(messageStateIndex);
            long newState = ImapPopEmailService.withStatePending(state);
            ImapPopEmailService.updateMessageState(cr, messageId, newState);
        }
    }

    /**
     * Schedule or remove the periodic sync that retries sending messages of an account.
     */
    /* package */ static void updateSendRetrySync(Context context, Account account, long folderId, boolean enable)
    {
        // Without service info no Android account can be built, so the periodic sync is left as it
        // is. Both enabling and removing key the sync on the outbox's single-folder bundle, so
        // they address the same periodic sync.
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(context, account.id);
        if (info == null) {
            Logger2.warn(LOG_TAG, "Unable to retrieve EmailServiceInfo for account %d - not scheduling/removing send retry periodic sync", account.id);
            return;
        }
        android.accounts.Account a = account.toAndroidAccount(info.accountType);
        Bundle extras = FolderUtils.createSingleFolderBundle(folderId);
        if (enable) {
            DozeAccountSyncHelper.scheduleAccountSync(a, MessageContract.AUTHORITY,
                extras, 63L, MessageStore.getSyncComponentName(MessageContract.AUTHORITY), true, context);
            Logger2.info(LOG_TAG, "Added EmailServiceStub addPeriodicSync %s, %s",
                         Logger2.redact(LOG_TAG, account.getEmailAddress()), extras.toString());
        } else {
            DozeAccountSyncHelper.removePeriodicSync(a, MessageContract.AUTHORITY, extras, context);
            Logger2.info(LOG_TAG, "Removed EmailServiceStub addPeriodicSync %s, %s",
                         Logger2.redact(LOG_TAG, account.getEmailAddress()), extras.toString());
        }
    }

    /**
     * Send the pending messages in the outbox of an account.
     *
     * @param account the account we are going to work with
     * @throws com.garrobex.email.mail.MessagingException
     */
    private synchronized static void sendPendingMessages(
        Context context, Account account, SyncCounters counters) throws MessagingException
    {
        // The method is static synchronized, so it holds the class lock and two send runs never
        // overlap, even for different accounts. Traffic on this thread is tagged as send traffic
        // for the account before any connection opens.
        TrafficStats.setThreadStatsTag(TrafficTagger.tagForSend(context, account));
        Logger2.info(LOG_TAG, "Check for pending messages");
        // find our outbox
        long outboxId = FolderUtils.getFolderIdByType(context, account.id, 3, true);
        // The outbox is looked up as folder type 3; when the account has none, no query runs and
        // the retry sync is not touched.
        if (outboxId == FolderUtils.NO_ID.longValue()) {
            Logger2.warn(LOG_TAG, "Send aborted as no outbox found");
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        // find messages to be sent
        try (Cursor c = queryOutbox(contentResolver, outboxId)) {
            // The cursor from queryOutbox is closed by the try-with-resources however the block
            // ends, including the early returns below.
            MailStore store = MailStore.getStore(account, context);
            if (store == null) {
                Logger2.warn(LOG_TAG, "Send aborted as no store found");
                return;
            }
            try {
                // When the store's availability check fails, a send is still attempted as long as
                // at least one row has error count 0. Only when every row has failed before does
                // the backoff skip the run. hasUnretriedMessages rewinds the cursor, so sendOutbox
                // reads it from the first row.
                if (c != null && c.getCount() > 0) {
                    if (!hasUnretriedMessages(c) && !store.isAvailable()) {
                        Logger2.debug(LOG_TAG, "No new messages to send, backoff due to auth failure");
                        return;
                    }
                    // start sending the outbox
                    sendOutbox(context, account, outboxId, c, contentResolver, counters);
                    // Reached only when sendOutbox returned normally; an AuthenticationException
                    // skips this and goes to the catch below, where the failure is recorded
                    // instead.
                    store.clearFailures();
                } else {
                    // no messages to send
                    Logger2.info(LOG_TAG, "No messages to send");
                    // An empty outbox needs no retries, so the periodic retry sync for the outbox
                    // is removed.
                    updateSendRetrySync(context, account, outboxId, false);
                }
            } catch (AuthenticationException e) {
                Logger2.warn(LOG_TAG, "Send aborted due to auth error: %s", e.getMessage());
                // recordFailure runs before canRetry is asked, and the retry sync stays scheduled
                // only when canRetry returns true.
                store.recordFailure(e.getReason());
                updateSendRetrySync(context, account, outboxId, store.canRetry());
                // some messages may have pending/sending states
                resetPendingStates(c, contentResolver);
            }
        }
    }

    /**
     * Attempt to send one message and report how the attempt ended.
     */
    /* package */ static PendingSyncState sendMessage(long messageId, long messageState, Transport transport,
                                                      Context context, ContentResolver cr, ContentValues values)
        throws MessagingException
    {
        // values is the one map shared by every message in sendEachMessage, and markMessageSent
        // puts state and sync3 into it for a sent message. Removing them here keeps one message's
        // values from staying in the map between attempts. values is null when there is no sent
        // folder.
        if (values != null) {
            values.remove("state");
            values.remove("sync3");
        }
        PendingSyncState result = new PendingSyncState();

        try {
            Logger2.info(LOG_TAG, "Sending message %s", messageId);
            // The row is marked sending before the transport call. Every exit below except success
            // rewrites the state again, and success is followed by markMessageSent.
            updateMessageState(cr, messageId, ImapPopEmailService.withStateSending(messageState));
            transport.sendMessage(messageId);
            Logger2.info(LOG_TAG, "Message %d is sent", messageId);
            result.retryPolicy = SendState.SENT;
            return result;
        } catch (AuthenticationException e) {
            // An auth failure resets this row to pending and rethrows. The exception leaves
            // sendEachMessage and sendOutbox and reaches sendPendingMessages, which records it and
            // resets the remaining rows.
            Logger2.error(LOG_TAG, e, "Error sending message %d due to auth failure: %s", messageId, e.getMessage());
            updateMessageState(cr, messageId, ImapPopEmailService.withStatePending(messageState));
            throw e;
        } catch (MessagingException e) {
            String message = e.getMessage();
            Logger2.error(LOG_TAG, e, "Error sending message %d due to %s", messageId, message);
            // Error code 24 with a server reply starting with 5 makes the message UNSENDABLE, so
            // handleSendError fails it at once instead of retrying. A reply starting with 552 also
            // sends the user a too-large notification and sets syncDone.
            if (e.getErrorCode() == 24 && message.startsWith("5")) {
                result.retryPolicy = SendState.UNSENDABLE;
                if (message.startsWith("552")) {
                    // the message is too large to be sent
                    reportSendFailure(messageId, context);
                    result.syncDone = true;
                }
            }
            // Error code 10 is checked on its own, after the block above. It marks the result
            // untrusted, hands the exception to the transport's certificate handling and leaves
            // the message pending, which makes sendEachMessage stop its loop.
            if (e.getErrorCode() == 10) {
                result.retryPolicy = SendState.UNTRUSTED;
                transport.certValidationFailed(e);
                updateMessageState(cr, messageId, ImapPopEmailService.withStatePending(messageState));
                return result;
            }
        } catch (Exception e) {
            // Any other exception is logged and not rethrown, so the message falls through to the
            // failed state below.
            Logger2.error(LOG_TAG, e, "Error sending message %d due to %s", messageId, e.getMessage());
        }
        // Failure paths leave the row failed here; when handleSendError then grants a retry it
        // overwrites this with pending.
        updateMessageState(cr, messageId, ImapPopEmailService.withStateFailed(messageState));
        return result;
    }

    /**
     * Send messages from the outbox.
     * @param context the context we're running in
     * @param account the account we're sending from
     * @param outboxFolderId the id of the outbox
     * @param cursor the cursor to the outbox messages
     * @param cr the content resolver
     * @param counters for keeping track of messages
     */
    /* package */ static void sendOutbox(Context context, Account account, long outboxFolderId,
                                         Cursor cursor, ContentResolver cr, SyncCounters counters)
        throws MessagingException
    {
        // One transport serves all messages of this run and is closed in the finally block even if
        // a send throws. The failed-send notification is refreshed only when no exception escaped.
        Transport transport = Transport.getInstance(context, account);
        try {
            // Sent messages are moved to the sent folder if there is one, otherwise deleted.
            FolderValue sentFolder = FolderUtils.getFolderByType(context, account.id, 4);
            // Folder type 4 is looked up as the sent folder. When it exists, values carries its
            // folder_id, so markMessageSent moves each sent row there; when it does not, values
            // stays null and sent rows are deleted.
            ContentValues values = null;
            if (sentFolder != null) {
                values = new ContentValues(3);
                values.put("folder_id", sentFolder.id);
            }
            // Filled by sendEachMessage with ids of messages held back for attachment downloads,
            // then handed to syncAfterSend.
            ArrayList<Long> messagesToDownloadAttachments = new ArrayList<>();
            sendEachMessage(values, transport, cursor, account, context, cr, messagesToDownloadAttachments, counters);
            syncAfterSend(context, account, messagesToDownloadAttachments, sentFolder, outboxFolderId, counters);
        } finally {
            transport.close();
        }
        MessageStore.updateFailedSendNotification(account, context, outboxFolderId);
    }

    /**
     * Send each messages from the outbox with matching folder id.
     *
     * @param values content values to mark successfully sent messages with
     * @param transport for sending messages
     * @param cursor of messages to send
     * @param account we're sending mail from
     * @param context the context we're running in
     * @param cr content resolver
     * @param messagesToDownloadAttachments background attachement download list
     * @param counters to track how many messages we're processing
     */
    static void sendEachMessage(ContentValues values, Transport transport, Cursor cursor,
                                Account account, Context context, ContentResolver cr,
                                ArrayList<Long> messagesToDownloadAttachments,
                                SyncCounters counters) throws MessagingException
    {
        // Column indices are read once. The cursor must sit before the first row, which
        // hasUnretriedMessages restores.
        int syncDataIndex = cursor.getColumnIndex("sync3");
        int messageIdIndex = cursor.getColumnIndex("_id");
        int messageStateIndex = cursor.getColumnIndex("state");
        // Holds the policy of the last attempted message. It starts as FAILED_RETRY, so an outbox
        // where nothing is attempted still reports a trusted connection at the end.
        SendState retryPolicy = SendState.FAILED_RETRY;
        while (cursor.moveToNext()) {
            String data = cursor.getString(syncDataIndex);
            long messageId = cursor.getLong(messageIdIndex);
            long messageState = cursor.getLong(messageStateIndex);
            long nextRetry = MessageStore.getNextRetryTime(data);
            // A stored next retry time in the future skips the row. For example, a message that
            // failed once at time T gets next retry T+60000 ms and is skipped by any run before
            // then. The skip counts as completed, so syncAfterSend keeps the retry sync scheduled.
            // A value of 0 or less means no wait.
            if (nextRetry > 0 && (nextRetry > getCurrentTime())) {
                Logger2.info(LOG_TAG, "Too soon to retry sending message %d. Next attempt is after %s", messageId,
                             MessageStore.formatTimestamp(nextRetry));
                counters.completedCount++;
                continue;
            }
            // A message whose attachments still need downloading is not sent. While
            // handleMissingAttachments allows retries, its id is queued for attachment download;
            // otherwise the message has just been marked failed.
            if (AttachmentUtils.needsDownloadBeforeSend(context, messageId)) {
                Logger2.info(LOG_TAG, "Cannot send message %d - unloaded attachments", messageId);
                if (handleMissingAttachments(messageId, messageState, data, cr, counters)) {
                    messagesToDownloadAttachments.add(messageId);
                }
                continue;
            }
            PendingSyncState result = sendMessage(messageId, messageState, transport, context, cr, values);
            retryPolicy = result.retryPolicy;
            // An untrusted certificate stops the loop, and the rows after it stay untouched until
            // a later run.
            if (retryPolicy == SendState.UNTRUSTED) {
                break;
            }
            if (retryPolicy == SendState.SENT) {
                // pendingCount counts sent messages here; syncAfterSend uses it to decide whether
                // to sync the sent folder.
                markMessageSent(values, cr, messageState, messageId);
                counters.pendingCount++;
            } else {
                // handleSendError chooses between retry and failure and may set syncRequested. A
                // credentials notification is raised when the result then reports needsSync.
                handleSendError(result, messageId, messageState, data, cr, counters);
                if (result.needsSync()) {
                    AccountNotifier notifier = AccountNotifier.getInstance(context);
                    notifier.notifyAccountCredentialsError(account);
                }
            }
        }
        // The transport is told the trusted connection worked unless the loop ended on an
        // untrusted certificate; this includes runs where no message was attempted.
        if (retryPolicy != SendState.UNTRUSTED) {
            transport.sendTrustedConnectionSucceeded();
        }
    }

    /**
     * Update the state of a single message
     */
    private static void updateMessageState(ContentResolver cr, long id, long messageState) {
        // Only the state column is written; the sync3 retry bookkeeping is left as it is.
        ContentValues cv = new ContentValues(1);
        cv.put("state", messageState);
        cr.update(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, id, true), cv,
                  null, null);
    }

    /**
     * Request a sync of the given folder.
     */
    /*package*/ static void requestFolderSync(Context context, Account account, FolderValue folder)
    {
        // Requests a one-off, manual, expedited sync of only this folder, which the sync framework
        // is told not to retry. Without service info nothing is requested.
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(context, account.id);
        if (info == null) {
            Logger2.warn(LOG_TAG, "Unable to retrieve EmailServiceInfo for account %d - not scheduling SENT sync", account.id);
            return;
        }
        android.accounts.Account a = account.toAndroidAccount(info.accountType);
        Bundle extras = FolderUtils.createSingleFolderBundle(folder.id);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        DozeAccountSyncHelper.requestSync(a, MessageContract.AUTHORITY,
            extras, MessageStore.getSyncComponentName(MessageContract.AUTHORITY), context);
        Logger2.info(LOG_TAG, "requestSync EmailServiceStub startFolderSync %s, %s",
                     Logger2.redact(LOG_TAG, account.getEmailAddress()), extras.toString());
    }

    /**
     * Queue up a download of all attachments for the given messages.
     */
    /*package*/ static void queueAttachmentDownloads(Context context,
                                                     ArrayList<Long> messagesToDownloadAttachments) {
        // For each attachment of each listed message, value 4 is OR-ed into its flags with the
        // other flags kept, saved to the provider, and a foreground download service is started
        // with that attachment as its extra. So three attachments start three service intents.
        ContentResolver cr = context.getContentResolver();
        for(long messageId : messagesToDownloadAttachments) {
            for(Attachment att : MessageAttachmentValue.getForMessage(context, messageId)){
                att.flags |= 4;
                ContentValues cv = new ContentValues(1);
                cv.put("flags", att.flags);
                cr.update(ContentUris.withAppendedId(MessageContract.AttachmentColumns.CONTENT_URI,
                                                     att.id), cv, null, null);

                Intent intent = new Intent(context, AttachmentDownloadService.class);
                intent.putExtra("com.garrobex.email.AttachmentDownloadService.attachment", att);
                NotificationHelper.startForegroundServiceSafely(context, intent);
            }
        }
    }

    /**
     * Perform tasks to do after sending the outbox: queue attachment downloads,
     * update the send retry sync and request a sync of the sent folder.
     */
    static void syncAfterSend(Context context, Account account, ArrayList<Long> messagesToDownloadAttachments,
                              FolderValue sentFolder, long outboxFolderId, SyncCounters counters)
    {
        // Attachment downloads are queued only when at least one message was held back for them.
        if (!messagesToDownloadAttachments.isEmpty()) {
            queueAttachmentDownloads(context, messagesToDownloadAttachments);
        }
        // The retry sync stays scheduled exactly while completedCount is positive, meaning some
        // message was skipped for its retry time or put back to pending. For example, one sent and
        // one finally failed message give 0 and remove it.
        updateSendRetrySync(context, account, outboxFolderId, counters.completedCount > 0);
        // The sent folder is synced only if it exists locally, has a server id, and at least one
        // message was sent in this run.
        if (sentFolder != null && !TextUtils.isEmpty(sentFolder.remoteId) && counters.pendingCount > 0) {
            // Sync the sent folder the messages were moved to
            ImapPopEmailService.requestFolderSync(context, account, sentFolder);
        }
    }

    static Cursor queryOutbox(ContentResolver cr, long folderId) {
        // Rows marked failed by handleSendError or handleMissingAttachments get remote_id 1 and
        // are left out. The explicit null test keeps rows without a remote id, which remote_id!=1
        // alone would drop under SQL null comparison.
        return cr.query(MessageContract.MessageTable.FOLDER_CONTENT_URI,
                        MessageContract.MessageTable.SYNC_PROJECTION,
                        /*selection*/
                        "folder_id=? and deleted!=1 and (remote_id is null or remote_id!=1)",
                        /*selection args*/
                        new String[] {Long.toString(folderId)}, null
        );
    }

    /**
     * Move a sent message with the given values, or delete it if there are none.
     *
     * @param values to be updated to the message
     * @param contentResolver content resolver
     * @param messageState of message
     * @param messageId of message
     */
    /* package */
    static void markMessageSent(final ContentValues values, final ContentResolver contentResolver,
                                final long messageState, final long messageId)
    {
        // The sent state replaces the sending bits; for example, 8 becomes 0x50. sync3 is cleared,
        // so no error count or retry time carries over. Together with folder_id from sendOutbox,
        // this one update moves the row into the sent folder.
        final Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, messageId, true);
        if (values != null) {
            long newState = ImapPopEmailService.withStateSent(messageState);
            values.put("state", newState);
            values.putNull("sync3");
            Logger2.info(LOG_TAG, "Updating message %d with state %d", messageId, newState);
            contentResolver.update(uri, values, null, null);
        } else {
            // no sent folder: delete the message
            contentResolver.delete(uri, null, null);
        }

    }

    /**
     * Determine the Folder for this Message, using the message's sync4 value as
     * the remote id of the folder when it is set.
     */
    public static FolderValue getMessageFolder(final Context context, final MessageValue message) {
        // The folder row is loaded, and when the message has a non-empty sync4 only the returned
        // object's remoteId is replaced; nothing is written back. A missing folder yields null.
        FolderValue result = FolderUtils.getFolderById(context, message.getFolderId(), true);
        if (result != null && !TextUtils.isEmpty(message.sync4)) {
            result.remoteId = message.sync4;
        }
        return result;
    }

    /**
     * The send path reads the clock through this method for all retry-time checks and
     * calculations.
     */
    protected static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * sendMessage produces these: SENT on success, UNSENDABLE for error code 24 with a 5xx reply,
     * and UNTRUSTED for error code 10. FAILED_RETRY is the starting value in sendEachMessage.
     */
    public enum SendState {
        SENT,
        FAILED_RETRY,
        UNSENDABLE,
        UNTRUSTED
    }

    private static void reportSendFailure(long messageId, Context context) {
        // Only a message that still loads gets the too-large notification; if it no longer loads,
        // nothing happens.
        MessageValue message = MessageValue.loadById(context, messageId, false);
        if (message != null) {
            AccountNotifier notifier = AccountNotifier.getInstance(context);
            notifier.notifyMessageTooLarge(message);
        }
    }

    /**
     * Handles missing attachments sync error and returns true if retry.
     */
    static boolean handleMissingAttachments(long messageId, long messageState, String data,
                                            ContentResolver contentResolver, SyncCounters counters) {
        // missingAttemptCount includes this miss, and retries go on while it is below 10. A stored
        // count of 8 becomes 9 and is retried; a stored 9 becomes 10 and fails.
        ContentValues updateValues = new ContentValues(3);
        int missingAttemptCount = MessageStore.getMissingAttachmentFlag(data) + 1;
        ContentValueStore.Builder kvBuilder = new ContentValueStore.Builder(data);
        boolean needsRetry = (missingAttemptCount < 10L);
        if(needsRetry){
            // Downloading attachments - retry later
            updateValues.put("state", ImapPopEmailService.withStatePending(messageState));
            kvBuilder.put("__MISSING_ATTACHMENT_ON_SEND__",
                          Integer.toString(missingAttemptCount));
            // The first miss sets no next retry time, so the next run checks the message again
            // right away. From the second miss on, it waits 60 s, at now+60000 ms.
            if (missingAttemptCount > 1) {
                final long nextRetryTime = getCurrentTime() + TimeUnit.SECONDS.toMillis(60L);
                Logger2.info(LOG_TAG, "Next attempt #%d to send message %d (missing attachments) is after %s",
                             missingAttemptCount + 1, messageId, MessageStore.formatTimestamp(nextRetryTime));
                kvBuilder.put("__NEXT_RETRY_TIME__", Long.toString(nextRetryTime));
            }
            counters.completedCount++;
        } else {
            Logger2.warn(LOG_TAG, "Over %d retries to send message %d with missing attachments. Marking failed.",
                         10L, messageId);
            updateValues.put("state", ImapPopEmailService.withStateFailed(messageState));
            // remote_id 1 keeps the row out of queryOutbox, and both retry keys in sync3 are set
            // to null.
            updateValues.put("remote_id", "1");
            kvBuilder.put("__MISSING_ATTACHMENT_ON_SEND__", null);
            kvBuilder.put("__NEXT_RETRY_TIME__", null);
            counters.failedCount++;
        }
        // sync3 is rebuilt from the existing data plus these changes and written together with the
        // state in one update.
        updateValues.put("sync3", kvBuilder.toString());
        Uri messageUri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, messageId, true);
        contentResolver.update(messageUri, updateValues, null, null);
        return needsRetry;
    }

    /**
     * Handles Errors while sending the message
     */
    static void handleSendError(PendingSyncState result,
                                long messageId, long messageState,
                                String data, ContentResolver cr,
                                SyncCounters counters)
    {
        // errorAttemptCount includes this failure. A message is retried while the count is below 6
        // and it is not UNSENDABLE, so the first five failures lead to retries and the sixth marks
        // it failed.
        ContentValues updateValues = new ContentValues(3);
        int errorAttemptCount = MessageStore.getErrorCount(data) + 1;
        ContentValueStore.Builder kvBuilder = new ContentValueStore.Builder(data);
        if (errorAttemptCount < 6L
            && result.retryPolicy != SendState.UNSENDABLE) {
            // Update the Message with SYNC3 for errorCount and nextRetryTime.
            updateValues.put("state", ImapPopEmailService.withStatePending(messageState));
            kvBuilder.put("__ERROR_COUNT__",
                          Integer.toString(errorAttemptCount));
            Logger2.info(LOG_TAG, "Update message %d status to 'pending'", messageId);
            // The wait grows linearly with the count: 60 s after the first failure, 120 s after
            // the second, up to 300 s after the fifth.
            final long nextRetryTime = getCurrentTime() +
                TimeUnit.SECONDS.toMillis(60L) * errorAttemptCount;
            Logger2.info(LOG_TAG, "Next attempt #%d to send message %d is after %s",
                         errorAttemptCount + 1, messageId, MessageStore.formatTimestamp(nextRetryTime));
            kvBuilder.put("__NEXT_RETRY_TIME__", Long.toString(nextRetryTime));
            counters.completedCount++;
        } else {
            // When the retry limit is reached or the message can't be sent,
            // the message is set to 'failed' state.
            result.syncRequested = true;
            // Failed rows get syncRequested set and remote_id 1, which keeps queryOutbox from
            // returning them again.
            updateValues.put("state", ImapPopEmailService.withStateFailed(messageState));
            updateValues.put("remote_id", "1");
            kvBuilder.put("__NEXT_RETRY_TIME__", null);
            if (result.retryPolicy == SendState.UNSENDABLE) {
                Logger2.warn(LOG_TAG, "Update message %d status to 'error'", messageId);
            } else {
                Logger2.warn(LOG_TAG, "Reached max %d attempts to send message %d. Marking failed",
                             6L, messageId);
                // Only running out of retries stores the capped count 6; an unsendable message
                // keeps its previous error count.
                kvBuilder.put("__ERROR_COUNT__", Long.toString(6L));
            }
            counters.failedCount++;
        }
        updateValues.put("sync3", kvBuilder.toString());
        Uri messageUri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, messageId, true);
        cr.update(messageUri, updateValues, null, null);
    }

    /**
     * Returns true at the first row whose sync3 holds error count 0; an empty cursor gives false.
     * The finally block rewinds to before the first row however the scan ends, so the next
     * moveToNext starts at row one.
     */
    private static boolean hasUnretriedMessages(Cursor cursor) {
        try {
            int syncDataIndex = cursor.getColumnIndex("sync3");
            while (cursor.moveToNext()) {
                String data = cursor.getString(syncDataIndex);
                int errorCount = MessageStore.getErrorCount(data);
                if (errorCount == 0) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.moveToPosition(-1);
        }
    }

    /*package*/ void downloadAttachment(MessageValue message, MessageAttachmentValue attachment,
                                        EmailServiceCallback cb, boolean isFirstAttemptForManualDownload)
    {
        // Progress is reported before any lookup. A missing account or folder ends the call with
        // an error report for this message.
        AttachmentUtils.notifyAttachmentProgress(LOG_TAG, cb, message.id, attachment.id, 1, 0);
        Account account = Account.restoreAccount(context, message.accountId);
        FolderValue folder = FolderValue.findById(context, message.getFolderId(), false);
        if(account != null && folder != null){
            String folderName = MessageStore.getFolderServerId(message, folder);
            String remoteId = message.remoteId;

            // In a folder of type 3, the type sendPendingMessages uses as the outbox, the original
            // message's server folder and id are used instead of the message's own. When there is
            // no original id, the draft folder and id stored in sync3 are used.
            if (folder.type == 3) {
                folderName = MessageStore.getOriginalFolderServerId(message);
                remoteId = MessageStore.getOriginalMsgServerId(message);
                if (remoteId == null) {
                    folderName = MessageStore.getDraftFolderServerId(message.sync3);
                    remoteId = MessageStore.getDraftMsgServerId(message.sync3);
                }
            }
            // Without a server folder name there is nothing to open, so an error is reported with
            // message id 0 and the download ends.
            if (TextUtils.isEmpty(folderName)) {
                Logger2.warn(LOG_TAG, "Error loading attachment - no original remote folder");
                AttachmentUtils.notifyAttachmentProgress(LOG_TAG, cb, 0, attachment.id, 17, 0);
                return;
            }
            TrafficStats.setThreadStatsTag(TrafficTagger.tagForAttachment(context, account));
            // loadAttachmentBody reports its own errors on its false paths, so only success needs
            // the final 100 report here.
            if(loadAttachmentBody(message, attachment, cb, account,
            remoteId, folderName, isFirstAttemptForManualDownload)) {
                AttachmentUtils.notifyAttachmentProgress(LOG_TAG, cb, message.id, attachment.id, 0, 100);
            }
        } else {
            AttachmentUtils.notifyAttachmentProgress(LOG_TAG, cb, message.id, attachment.id, 17, 0);
        }
    }

    /**
     * An inner class, so each listener belongs to a service instance; it forwards fetch progress
     * for one attachment to the client callback.
     */
    public class AttachmentLoadListener implements Folder.MessageCallback
    {

        private final long messageId;
        private final long attachmentId;
        private final EmailServiceCallback listener;


        public AttachmentLoadListener(long messageId, long attachmentId, EmailServiceCallback listener) {
            this.messageId = messageId;
            this.attachmentId = attachmentId;
            this.listener = listener;
        }

        /**
         * Fetched messages are ignored; only progress is forwarded.
         */
        @Override
        public void onMessage(Message message) {
        }

        @Override
        public void onProgress(int progress) {
            // A RemoteException means the client callback is gone; it is logged and the fetch goes
            // on.
            try {
                listener.onSyncComplete(messageId, attachmentId,
                                        1, progress, 1);
            } catch (RemoteException e) {
                Logger2.warn(LOG_TAG, e, "No danger if the client is no longer around");
            }
        }
    }

    /**
     * This function is IMAP Specific
     */
    /*package*/ void fetchAttachmentBody(Message remoteMessage, long localMessageId,
                                         Folder remoteFolder, MimePart localMessage,
                                         long attachmentId, EmailServiceCallback listener)
        throws MessagingException
    {
        // The profile holds only the attachment part built by addAttachmentPart, and progress
        // flows through AttachmentLoadListener. A part still without a body after the fetch
        // becomes a MessagingException, which loadAttachmentBody reports as an error.
        FetchProfile fp = new FetchProfile();
        fp.add(localMessage);
        remoteFolder.fetch(new Message[] { remoteMessage }, fp,
                           new AttachmentLoadListener(localMessageId, attachmentId, listener));
        if (localMessage.getBody() == null) {
            throw new MessagingException("Attachment not loaded.");
        }
    }

    @Override
    public void deleteMessage(long messageId) {
        // Loads the message's full body from its server folder and copies it into the local
        // folder. A missing message, account, folder or store ends the call silently, and
        // messaging or runtime errors are only logged.
        try {
            MessageValue message = MessageValue.loadById(context, messageId, false);
            if (message == null) {
                return;
            }
            Account account = Account.restoreAccount(context, message.accountId);
            FolderValue folder = FolderValue.findById(context, message.getFolderId(), false);
            if (account == null || folder == null) {
                return;
            }
            TrafficStats.setThreadStatsTag(TrafficTagger.tagForLoadMore(context, account));
            MailStore store = MailStore.getStore(account, context);
            if (store == null) {
                return;
            }
            // Load the entire message
            Folder remoteFolder = store.getFolder(
                MessageStore.getFolderServerId(message, folder));
            try {
                // The folder is opened read-write and closed in the finally block, also when the
                // find or fetch throws.
                remoteFolder.open(Folder.OpenMode.READ_WRITE);
                Message remoteMessage = remoteFolder.findMessage(message.remoteId);
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.BODY);
                remoteFolder.fetch(new Message[] { remoteMessage }, fp, null);
                MessageStore.copyMessageToFolder(context, remoteMessage, account, folder,
                                                 1, false);
            } finally {
                remoteFolder.close(false);
            }
        } catch (MessagingException e) {
            Logger2.error(LOG_TAG, e, "Messaging exception loading more");
        } catch (RuntimeException e) {
            Logger2.warn(LOG_TAG, "RTE During loadMore");
        }
    }

    @Override
    public boolean checkRecipient(long accountId, String address, String policy) {
        // Returns false without any server lookup.
        return false;
    }

    @Override
    public boolean hasMailbox(long accountId, String name) {
        return false;
    }

    @Override
    public void renameMailbox(long mailboxId, String newName, boolean createCert) {
        // Reconciles accounts first, then removes the remote store for the id passed as mailboxId,
        // which the log names as an account. Any failure is logged, not thrown.
        AccountReconciler.reconcileAccounts(context);
        Logger2.info(LOG_TAG, "Delete account data for account:%d", mailboxId);
        try {
            EmailSyncAdapter.removeRemoteStore(context, mailboxId);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, e, "Error in deleteAccountPIMData");
        }
    }

    @Override
    @Deprecated
    public void updateFlags(long mailboxId, boolean force, int syncType) {
        // Requests a sync of folder mailboxId with the given syncType. A missing folder, account
        // or service info ends the call with a log entry and no request.
        FolderValue folder = FolderValue.findById(context, mailboxId, false);
        if (folder == null) {
            Logger2.error(LOG_TAG, "Unable to start sync, folder is null for id %d", mailboxId);
            return;
        }
        Account account = Account.restoreAccount(context, folder.accountId);
        if (account == null) {
            Logger2.error(LOG_TAG, "Unable to start sync, account is null for id %d",
                          folder.accountId);
            return;
        }
        EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(context, account.id);
        if (info == null) {
            Logger2.warn(LOG_TAG, "Unable to retrieve EmailServiceInfo for account %d - not starting sync", account.id);
            return;
        }
        android.accounts.Account a = account.toAndroidAccount(info.accountType);
        Bundle extras = FolderUtils.createFolderSyncBundle(mailboxId, syncType);
        // force makes the request manual, expedited and not retried by the sync framework.
        if (force) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }
        DozeAccountSyncHelper.requestSync(a, MessageContract.AUTHORITY,
            extras, MessageStore.getSyncComponentName(MessageContract.AUTHORITY), context);
        Logger2.info(LOG_TAG, "requestSync EmailServiceStub startSync %s, %s",
                     Logger2.redact(LOG_TAG, account.getEmailAddress()), extras.toString());
    }

    @Override
    public void refreshFolders(long accountId) {
        try {
            // Sets up the system folders from the account's store; every exception, runtime ones
            // included, is logged and swallowed.
            Account account = Account.restoreAccount(context, accountId);
            if (account == null) {
                Logger2.error(LOG_TAG, "Unable to update folder list, account is null for id %d", accountId);
                return;
            }
            MailStore store = MailStore.getStore(account, context);
            if (store == null) {
                Logger2.error(LOG_TAG, "Unable to update folder list, store is null for account %d", accountId);
                return;
            }
            EmailSyncAdapter.setupSystemFolders(context, store);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, e, "Error in updateFolderList");
        }
    }

    @Override
    public Bundle validateSettings(HostAuth hostauth, Account account) {
        // Returns null; no settings check happens here.
        return null;
    }

    @Override
    public Bundle getAccountSettings(String userName, String domain) {
        return null;
    }

    @Override
    public Bundle checkSettings(HostAuth hostauth) {
        return null;
    }

    /*package*/ void addAttachmentPart(MessageAttachmentValue attachment, Message message, MimePart localMessage)
              {
        // The part is described from the attachment row: its size cast to int, a content type
        // built from the MIME type and name, and store-data and transfer-encoding headers from
        // AttachmentUtils.
        localMessage.setSize((int) attachment.size);
        localMessage.setHeader("X-Android-Attachment-StoreData", AttachmentUtils.getContentType(attachment));
        String contentType = String.format("%s;\n name=\"%s\"", attachment.mimeType, attachment.name);
        localMessage.setHeader("Content-Type", contentType);
        localMessage.setHeader("Content-Transfer-Encoding", AttachmentUtils.getContentLocation(attachment));
        // The part is wrapped alone in a multipart/mixed body that replaces the remote message's
        // body, so the fetch that follows asks for this single part.
        MimeMultipart mixedParts = new MimeMultipart();
        mixedParts.setSubType("mixed");
        mixedParts.addBodyPart(localMessage);
        message.setHeader("Content-Type", "multipart/mixed");
        message.setBody(mixedParts);
    }

    @Override
    public void emptyTrash(long accountId) {
        Account account = Account.restoreAccount(context, accountId);
        if (account == null) {
            Logger2.error(LOG_TAG, "Unable to send mail, account is null for id %d", accountId);
            return;
        }
        // Sends the account's pending outbox messages with fresh counters for each call; a
        // MessagingException that escapes is logged here.
        SyncCounters counters = new SyncCounters();
        try {
            sendPendingMessages(context, account, counters);
        } catch (MessagingException e) {
            Logger2.warn(LOG_TAG, "Send aborted due to error: %s", e.getMessage());
        }
    }

    /*package*/ boolean loadAttachmentBody(MessageValue message, MessageAttachmentValue attachment, EmailServiceCallback listener, Account account,
                               String remoteId, String remoteFolder, boolean isFirstAttemptForManualDownload) {
        // remoteMessageFolder is assigned before open, so the finally block closes it even when
        // open or a later step throws. Only MessagingException becomes an error report and false;
        // runtime exceptions propagate after the close.
        Folder remoteMessageFolder = null;
        try {
            MailStore store = MailStore.getStore(account, context);
            if (store == null) {
                AttachmentUtils.notifyAttachmentProgress(LOG_TAG, listener, 0, attachment.id, 17, 0);
                return false;
            }
            remoteMessageFolder = store.getFolder(remoteFolder);
            remoteMessageFolder.open(Folder.OpenMode.READ_WRITE);
            Message remoteMessage = remoteMessageFolder.findMessage(remoteId);
            MimePart localMessage = new MimePart();
            addAttachmentPart(attachment, remoteMessage, localMessage);
            fetchAttachmentBody(remoteMessage, message.id, remoteMessageFolder, localMessage, attachment.id, listener);
            // The fetched body stream is saved as the attachment file, with the inverse of
            // isFirstAttemptForManualDownload passed along.
            AttachmentUtils.saveUserAttachment(context, localMessage.getBody().getInputStream(), attachment, !isFirstAttemptForManualDownload);
            return true;
        } catch (MessagingException e) {
            Logger2.error(LOG_TAG, e, "Error loading attachment");
            AttachmentUtils.notifyAttachmentProgress(LOG_TAG, listener, 0, attachment.id, 32, 0);
            return false;
        } finally {
            if (remoteMessageFolder != null) {
                remoteMessageFolder.close(false);
            }
        }
    }

    @Override
    public void registerCallback(EmailServiceCallback cb, long attachmentId, boolean isOldLoadMore, int loadMoreSyncType) {
        // Errors are reported with message id 0, with different statuses for a missing attachment
        // and a missing message.
        MessageAttachmentValue attachment = MessageAttachmentValue.getById(context, attachmentId);
        if (attachment == null) {
            AttachmentUtils.notifyAttachmentProgress(LOG_TAG, cb, 0, attachmentId, 17, 0);
            return;
        }
        long messageId = attachment.messageId;
        MessageValue message = MessageValue.loadById(context, messageId, true);
        if (message == null) {
            AttachmentUtils.notifyAttachmentProgress(LOG_TAG, cb, 0, attachmentId, 16, 0);
            return;
        }
        // An attachment whose file exists and whose state is 3 is reported complete at once,
        // without contacting the server.
        if (AttachmentUtils.attachmentExists(context, attachment) && attachment.state == 3) {
            AttachmentUtils.notifyAttachmentProgress(LOG_TAG, cb, attachment.messageId, attachment.id, 0, 100);
            return;
        }
        // isOldLoadMore is passed on as isFirstAttemptForManualDownload.
        downloadAttachment(message, attachment, cb, isOldLoadMore);
    }
    @Override
    public boolean hasPendingSync(long accountId, String query) {
        return false;
    }
    @Override
    public void setMailboxType(long mailboxId, int type) {
    }
    @Override
    public String getAccountHash(String name) {
        return null;
    }
    @Override
    public int searchMessages(long accountId, SearchParams searchParams, long destMailboxId) {
      return 0;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }

    protected void initialize(Context context) {
        // Must run before any instance method that reads context; it also initializes EmailContent
        // with the same context.
        this.context = context;
        EmailContent.init(context);
    }

    @Override
    public void moveMessage(long srcMessageId, long destFolderId) {
    }

    @Override
    public void setLogging(int flags) {
    }

    @Override
    public void syncMailbox(long accountId) {
    }

    @Override
    public void fetchMailbox(long accountId) {
    }

    /** Return the state with the sending bits set to failed. */
    public static long withStateFailed(long state) {
        // Clears bits 0x1c and sets 0x20. For example, pending 4 and sending 8 both become 0x20,
        // while bits outside the mask survive.
        return state & ~0x1cL | 0x20L;
    }

    /** Return the state with the sending bits set to pending. */
    public static long withStatePending(long state) {
        // Clears 0x38 and sets 4. For example, failed 0x20 and sending 8 both become 4, while 0x50
        // becomes 0x44 because 0x40 lies outside the mask.
        return state & ~0x38L | 4L;
    }

    /** Return the state with the sending bits set to sending. */
    public static long withStateSending(long state) {
        // Clears 0x34 and sets 8. For example, pending 4 and failed 0x20 both become 8.
        return state & ~0x34L | 8L;
    }

    /** Return the state with the sending bits set to sent. */
    public static long withStateSent(long state) {
        // Clears 0x2c together with the high bits of the same mask and sets 0x50; for example,
        // sending 8 becomes 0x50.
        return state & ~0x401e000002cL | 0x50L;
    }

}
