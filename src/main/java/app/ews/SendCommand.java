package app.ews;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.AttachmentDownloadService;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.account.setup.AttachmentUtils;
import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.common.MessageFileWriter;
import app.common.NotificationHelper;
import app.torrarel.OutboxHelper;
import app.job.TaskResult;
import exchange.ews.ErrorCode;
import exchange.ews.FolderId;
import exchange.ews.ItemBase2;
import exchange.ews.MimeContent;
import exchange.ews.SaveMode;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponse;
import ews.ErrorMapper;
import ews.SendErrorHandler;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;
import mail.message.MessageWriter;

/**
 * Command to send an EWS message.
 */
public class SendCommand extends ServiceCommand {

    private FolderValue outbox = null;
    private boolean pendingRetry = false;
    private boolean anySent = false;

    /**
     * Construct a command to send an email message.
     */
    public SendCommand (Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    /**
     * Request the AttachmentDownloadService to download the specified attachment. Log any exceptions.
     * @param attachment the attachment to download
     */
    private void requestAttachmentDownload(final MessageAttachmentValue attachment) {
        // Marks the attachment with flag 4 and saves it before starting the service. Any exception
        // is only logged, so one failed request never stops the remaining attachments or the send
        // loop.
        Logger2.info("EWS", "Prior to sending, request download of attachment:%d account:%d",
                attachment.id, account.id);
        // Mark the attachment as requested for download.
        try {
            attachment.flags |= 4;
            ContentValues cv = new ContentValues(1);
            cv.put("flags", attachment.flags);
            Uri uri = ContentUris.withAppendedId(MessageContract.AttachmentTable.CONTENT_URI, attachment.id);
            context.getContentResolver().update(uri, cv, null, null);

            // Use the AttachmentDownloadService to download this attachment.
            Intent intent = new Intent(context, AttachmentDownloadService.class);
            intent.putExtra("com.garrobex.email.AttachmentDownloadService.attachment", attachment);
            NotificationHelper.startForegroundServiceSafely(context, intent);
        }
        catch (Exception e) {
            Logger2.error("EWS", e, "Error requesting download of attachment:%d message:%d",
                    attachment.id, attachment.messageId);
        }
    }

    /**
     * Send a single message.
     * @param message the message to send
     */
    private void sendMessage(MessageValue message) {
        markSending(message);

        // Read in the finally block before close, so the flag is known even when writeMessage
        // throws and the catch below can tell an oversize failure from other ones.
        boolean oversize = false;
        try {
            // Write the message to a temporary file and send it
            try (final OutboxHelper.TemporaryMailFile file = new OutboxHelper.TemporaryMailFile
                    ("ews_", context)) {
                final MessageFileWriter writer = file.openOutputStream();
                try {
                    MessageWriter.writeMessage(context, message, writer, false, true, message.getAttachments(), false);
                }
                finally {
                    oversize = writer.isOversize();
                    writer.close();
                }

                byte[] data = file.readAllBytes();
                ItemBase2 item = new ItemBase2();
                item.setMimeContent(new MimeContent(data));

                // The save folder id is passed only for delegated accounts with a saved folder;
                // otherwise null is sent.
                ServiceResponse response = service.sendItem(
                        item,
                        SaveMode.SEND_AND_SAVE_COPY,
                        account.isDelegated() && outbox != null ? new FolderId(outbox.remoteId) : null);

                if (!response.isSuccess()) {
                    Logger2.warn("EWS", "Message:%d account:%d non-success sending: %s",
                            message.id, account.id, response.getErrorCode());
                    handleSendError(message, response.getErrorCode(), false);
                }
                else {
                    markSent(message);
                }
            }
        }
        catch (ServiceException e) {
            Logger2.error("EWS", e, "Message:%d account:%d service exception sending: %s",
                    message.id, account.id, ErrorMapper.getResponseError(e));
            handleSendError(message, ErrorMapper.getResponseError(e), false);
        }
        catch (OutOfMemoryError e) {
            Logger2.error("EWS", e, "Message:%d account:%d ran out of memory sending",
                    message.id, account.id);
            failMessage(message, ErrorCode.ERROR_NOT_ENOUGH_MEMORY);
        }
        catch (Throwable e) {
            // Oversize maps to ERROR_MESSAGE_SIZE_EXCEEDED, which isPermanentError lists, so the
            // message is failed rather than retried.
            if (oversize) {
                Logger2.warn("EWS", "Message:%d account:%d size is too large",
                        message.id, account.id);

                handleSendError(message, ErrorCode.ERROR_MESSAGE_SIZE_EXCEEDED, false);
            }
            else {
                Logger2.error("EWS", e, "Message:%d account:%d failed to send",
                        message.id, account.id);
                // Unexpected exception (not a ServiceException) - treat as a transient failure.
                handleSendError(message, ErrorCode.ERROR_TRANSIENT_RETRY, false);
            }
        }
    }

    /**
     * Request a sync of the saved folder.
     */
    private void requestAccountSync() {
        // Only reached when anySent is true, which markSent sets only with a non-null folder, so
        // outbox is non-null here.
        Bundle bundle = FolderUtils.createSingleFolderBundle(outbox.id);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);     // Force sync
        android.accounts.Account platformAccount = new android.accounts.Account(account.emailAddress,
                "com.garrobex.email.unified");
        ContentResolver.requestSync(platformAccount, MessageContract.AUTHORITY, bundle);
    }

    /**
     * Send any waiting messages.
     * @return TaskResult instance in success.
     */
    @Override
    public TaskResult perform() {
        // Find the outbox for this account.
        long outboxId = FolderUtils.getFolderIdByType(context, account.id, 3, true);
        // No outbox means nothing to send. This still returns a plain success result, and the
        // periodic sync is left untouched.
        if (outboxId == FolderUtils.NO_ID) {
            Logger2.warn("EWS", "Unable to find outbox for account:%d", account.id);
            return new TaskResult();
        }

        // Save the folder for use across all of the ::sendMessage invocations.
        outbox = FolderUtils.getFolderByType(context, account.id, 4);

        // Get all messages ready to send in the outbox.
        List<MessageValue> messages = OutboxHelper.getOutboxMessages(context, outboxId);
        for (MessageValue message : messages) {
            if (!OutboxHelper.isReadyToSend(message)) {
                // skip any outgoing records that are invalid
                continue;
            }

            // When attachments are missing, the message is either queued for retry with downloads
            // requested or failed. Either way it is not sent in this pass.
            if (requestMissingAttachments(message)) {
                // skip any messages with missing attachments
                continue;
            }

            sendMessage(message);
        }

        // Update the periodic sync request for this account's outbox.
        OutboxHelper.setOutboxPeriodicSync(context, account, outboxId, pendingRetry);

        if (anySent) {
            requestAccountSync();

            // Update any notifications for failed message sends which have since been sent.
            MessageStore.updateFailedSendNotification(account, context, outboxId);
        }

        return new TaskResult();
    }

    /**
     * Determines if an ErrorCode value allows the send to be retried.
     * @param err the error code to test
     * @return false if the error code means send failure is permanent, true if it may be retried.
     */
    boolean isPermanentError(ErrorCode err) {
        // Some errors are considered permanent sending failures, others are considered transient.
        switch (err) {
            case ERROR_INVALID_ITEM_FOR_OPERATION_SEND_ITEM:
            case ERROR_INVALID_SEND_ITEM_SAVE_SETTINGS:
            case ERROR_INVALID_RECIPIENTS:
            case ERROR_MISSING_RECIPIENTS:
            case ERROR_SEND_AS_DENIED:
            case ERROR_MESSAGE_SIZE_EXCEEDED:
            case ERROR_QUOTA_EXCEEDED:
            case ERROR_SUBMISSION_QUOTA_EXCEEDED:
            case ERROR_INVALID_ACCESS_LEVEL:
            case ERROR_INVALID_ARGUMENT:
            case ERROR_DELEGATE_MISSING_CONFIGURATION:
            case ERROR_DELEGATE_NO_USER:
            case ERROR_DELEGATE_VALIDATION_FAILED:
            case ERROR_STALE_OBJECT:
            case ERROR_DATA_SIZE_LIMIT_EXCEEDED:
                return false;
            default:
                // Other errors are considered transient.
                return true;
        }
    }

    /**
     * Request download of any missing attachments.
     * @return true if the message has attachments missing data.
     * Download requests are sent to the AttachmentDownloadService when the message is queued for retry.
     */
    boolean requestMissingAttachments(final MessageValue message) {
        // Collects attachments that have neither a data URI nor loaded content. Downloads are
        // requested only if handleSendError actually scheduled a retry; if the message was failed
        // instead, nothing is downloaded.
        List<MessageAttachmentValue> attachments = message.getAttachments();
        List<MessageAttachmentValue> requests = new ArrayList<>(attachments.size());
        boolean missing = false;
        for (MessageAttachmentValue attachment : attachments) {
            if (!AttachmentUtils.hasDataUri(attachment) && !AttachmentUtils.isContentLoaded(attachment)) {
                requests.add(attachment);
                missing = true;
            }
        }

        // ERROR_UNKNOWN is not in isPermanentError's list, so this retries until the error count
        // limit is reached.
        if (missing && handleSendError(message, ErrorCode.ERROR_UNKNOWN, true)) {
            for (MessageAttachmentValue attachment : requests) {
                requestAttachmentDownload(attachment);
            }
        }
        return missing;
    }

    /**
     * Fail a message send.
     * @param message the message that failed to send
     */
    void failMessage(MessageValue message, ErrorCode code) {
        SendErrorHandler.markSendFailed(message, code, account, context, false);
    }

    /**
     * Schedule a retry.
     * @param message the message that failed to send
     * @param resetCount true to reset the retry count (used for attachment download)
     * @param newErrorCount the number of send attempts
     */
    void scheduleRetry(final MessageValue message, boolean resetCount, int newErrorCount) {
        Logger2.info("EWS", "Update message:%d account:%d status back to 'pending'",
                message.id, account.id);

        try {
            // Retry bookkeeping lives as key/value entries inside message.sync3 and is rewritten
            // on every retry.
            ContentValueStore.Builder builder = new ContentValueStore.Builder(message.sync3);
            builder.put("__ERROR_COUNT__", Integer.toString(newErrorCount));
            // With resetCount no next retry time is written, so the retry waits only on the
            // attachment download.
            if (!resetCount) {
                // Increase the time between each sent attempt.
                final long millis = System.currentTimeMillis() +
                            TimeUnit.SECONDS.toMillis(60) * newErrorCount;
                builder.put("__NEXT_RETRY_TIME__", Long.toString(millis));
                Logger2.info("EWS",
                        "Next attempt #%d to send message:%d will be after %s",
                        newErrorCount+1, message.id, MessageStore.formatTimestamp(millis));
            }
            message.setDeliveryState(4L);
            message.setSync3(builder.toString());
            int ret = message.saveUpdate(context, true);
            if (ret > 0) {
                Logger2.verbose("EWS", "Updated message:%d account:%d status back to 'pending'",
                        message.id, account.id);
            }
            else {
                Logger2.verbose("EWS", "Error updating message:%d account:%d back to 'pending' status",
                        message.id, account.id);
            }

            // Set even when saveUpdate reports no rows, but not when an exception is thrown.
            pendingRetry = true;
        }
        catch (Exception e) {
            Logger2.error("EWS", e, "Error updating message:%d to pending status",
                    message.id);
        }
    }

    /**
     * Update message to be sending state.
     * @param message the message to send
     */
    void markSending(final MessageValue message) {
        Logger2.debug("EWS", "Updating message:%d account:%d to sending",
                message.id, account.id);
        try {
            // Save failures are only logged, and sending goes ahead regardless.
            message.setDeliveryState(8L);
            int ret = message.saveUpdate(context, true);
            if (ret > 0) {
                Logger2.verbose("EWS", "Updated message:%d account:%d status to 'sending'",
                        message.id, account.id);
            }
            else {
                Logger2.verbose("EWS", "Error updating message:%d account:%d to 'sending' status",
                        message.id, account.id);
            }
        }
        catch (Exception e) {
            Logger2.error("EWS", e, "Error updating message:%d to sending status",
                    message.id);
        }
    }

    /**
     * Update message after successfully sending it.
     * @param message the message that was sent
     */
    void markSent(final MessageValue message) {
        Logger2.info("EWS", "Successfully sent message:%d account:%d",
                message.id, account.id);
        try {
            // Delegated accounts and accounts without a save folder delete the local message
            // instead. anySent stays false for them, so no folder sync is requested.
            if (outbox != null && !account.isDelegated()) {
                message.setDeliveryState(16L);
                // Upon successfully sending, move the message to the saved folder
                message.setFolderId(outbox.id, 4L);
                message.saveUpdate(context, true);

                int ret = message.saveUpdate(context, true);
                if (ret > 0) {
                    Logger2.verbose("EWS", "Updated message:%d account:%d status to 'sent'",
                            message.id, account.id);
                } else {
                    Logger2.verbose("EWS", "Error updating message:%d account:%d to 'sent' status",
                            message.id, account.id);
                }

                anySent = true;
            }
            else { // In case of no saved folder or sending for a delegate account, delete the message
                ContentResolver resolver = context.getContentResolver();
                Uri localMsgUri = SyncUriBuilder.buildIdUri(
                        MessageContract.MessageTable.CONTENT_URI,
                        message.id,
                        true);
                resolver.delete(localMsgUri, null, null);
            }
        }
        catch (Exception e) {
            Logger2.error("EWS", e, "Error updating message:%d to sent status",
                    message.id);
        }
    }

    /**
     * Update status of message after failing to send message and determine if unrecoverable.
     * @param message the message that failed to send
     * @param err the error
     * @param resetCount reset retry count
     * @return true if a retry was scheduled, false if the message was failed.
     */
    boolean handleSendError(MessageValue message, ErrorCode err, boolean resetCount) {
        // keep track of how many times we attempt resending.
        ContentValueStore store = new ContentValueStore(message.sync3);
        // Without a stored count, resetCount gives 0 and a normal failure gives 1. A stored count
        // of 2 becomes 3 either way.
        int errorCount = store.getInt("__ERROR_COUNT__", resetCount? -1 : 0) + 1;

        // Counts 1 to 5 retry; the sixth failure fails the message. Codes listed in
        // isPermanentError fail on the first try.
        if (errorCount < 6L && isPermanentError(err)) {
            scheduleRetry(message, resetCount, errorCount);
            return true;
        }
        else {
            failMessage(message, err);
            return false;
        }
    }

    /**
     * Get the name of the command for logging
     * @return the name
     */
    @Override
    public String getName() {
        return "Send";
    }
}
