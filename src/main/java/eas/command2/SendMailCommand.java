package eas.command2;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;

import app.account.setup.AttachmentUtils;
import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.common.MessageFileWriter;
import app.eas.command.AttachmentDownloader;
import app.eas.command.OutboxHelper;
import app.eas.command.SmartSendInfo;
import app.meetings.SendStatus;
import app.notification4.AccountNotifier;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlParser;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.EasUtils;
import eas.ServerResponse;
import eas.net.TrafficTagger;
import eas.parser.SendMailParser;
import email.config.AccountConfig;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;
import mail.message.MessageWriter;

import sync.result.EasStatusCodes;
import sync.result.SyncResult2;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Send message to the server. For EAS support versions less than 14.0 entire message is sent MIME-encoded.
 * Otherwise, we use ComposeMail command in WBXML-encoded form but attach the original message in opaque
 * (binary) format to it.
 */
public class SendMailCommand extends EasCommand {

    private final FolderValue folder;

    // Account parameters, and the sync context configuration associated with it.
    private final Account account;

    private final android.accounts.Account androidAccount;
    final AccountConfig syncContext;

    // Whether the server supports compose email command.
    private final boolean smartCommandsSupported;

    // Code of the compose mail command, determined by calling smartCommandCodeFor().
    private int  smartCommandCode;

    // The status of the message send operation. One of the RETRY, UNSENDABLE or SENT constants.
    private SendStatus sendState = SendStatus.UNKNOWN;

    // The message to send.
    private MessageValue message;

    // Information about how to send this message.
    private SmartSendInfo replyInfo;

    // Stream piped into the send mail command, either MIME encoded message or its binary representation,
    // depending on the server support.
    private InputStream messageStream;

    // Size of the message to send: either the MIME byte length or binary representation length.
    private long messageSize;

    // The default folder for sent items. To be determined upon successful sending.
    private Long sentFolderId;

    // Whether retry has been scheduled.
    private boolean retryScheduled;

    // Whether the user has already been notified about the failure of the current message.
    private boolean failureNotified = false;

    // Used to determine if the message resulted in a too large exception.
    private boolean tooLarge = false;

    /**
     * Initialize the command for sending the messages of the specified outbox folder.
     *
     * @param syncContext The account sync configuration.
     * @param folder The outbox folder.
     */
    public SendMailCommand(AccountConfig syncContext, FolderValue folder) {
        super(syncContext.context, syncContext.account);

        this.syncContext = syncContext;
        this.smartCommandCode = 0;
        this.retryScheduled = false;
        this.folder = folder;
        account = syncContext.account;
        androidAccount = new android.accounts.Account(account.emailAddress, "com.garrobex.email.unified");
        // Uses the same 3584 protocol threshold as getContentType, so the request body and its
        // content type switch together.
        smartCommandsSupported = EasUtils.protocolVersionToCode(account.protocolVersion) >=
                3584;
    }

    /**
     * Determine the compose mail command code for the specified send information.
     *
     * @param replyInfo Information about this send command.
     * @return One of SmartReply, SmartForward or SendMail.
     */
    private int smartCommandCodeFor(SmartSendInfo replyInfo) {
        // Null reply info means a plain send. The code returned here decides whether
        // buildSendRequest writes the source-message block.
        if (replyInfo == null) {
            return 1349;
        }

        return replyInfo.isForward() ? 1350 : 1351;
    }

    private void markMessageFailed() {
        // Setting failureNotified keeps recordRetry from adding a second, credentials notification
        // for the same message.
        failureNotified = true;
        final AccountNotifier notifier = AccountNotifier.getInstance(context);
        notifier.notifyMessageTooLarge(message);
    }

    /**
     * Handle quota exceeded error codes.
     */
    private SendStatus handleQuotaExceeded(int statusCode) {
        // Only 115 raises a policy-violation notification; 113 and HTTP 507 raise an account sync
        // failure. The result is always UNSENDABLE, so recordRetry marks the message failed with
        // no further attempts.
        Logger2.warn("EAS", "Status %d, quota exceeded for account:%d message:%d",
                statusCode, accountId, message.id);
        final AccountNotifier notifier = AccountNotifier.getInstance(context);
        if (statusCode == 115) {
            notifier.notifyPolicyViolation(account);
        } else {
            notifier.notifyAccountSyncFailure(account);
        }
        failureNotified = true;
        return SendStatus.UNSENDABLE;
    }

    /**
     * If sending is successful - update the sync state of the message, associate it with a Sent
     * folder and remove from outbox.
     */
    private void updateSentFolder() {
        // The Sent folder id is looked up once and reused for the later messages of the same run.
        if (sentFolderId == null) {
            sentFolderId = OutboxHelper.getSentFolderId(context, accountId);
        }

        if (FolderUtils.NO_ID.equals(sentFolderId)) {
            // No sent folder: delete the message.
            context.getContentResolver().delete(
                    SyncUriBuilder.buildIdUri(MessageContract.MessageTable.contentUri, message.id, true),
                                   null, null);
        } else {
            // Delivery state 16 and the move to the Sent folder are saved in one update.
            message.setDeliveryState(16L);
            message.setFolderId(sentFolderId, 4L);
            message.saveUpdate(context, true);
        }
    }

    /**
     * Handle send mail response from server, storing information in the sendState variable:
     * SENT means the message was successfully sent, RETRY means we will try to send the message
     * later, UNSENDABLE means that message will fail if sent again.
     *
     * @param response Server response
     * @param result The result object to update with final status code.
     */
    private void handleSendResponse(ServerResponse response, SyncResult2 result) {
        try {
            final SendMailParser parser = new SendMailParser(response.getInputStream(), smartCommandCode);
            parser.parseSendMail();
            result.collectionId = parser.getStatus();

            final int status = result.collectionId;

            // A temporary status marks the result failed as well as scheduling a retry of the
            // message.
            if (SyncResult2.isTemporary(result.collectionId)) {
                sendState = SendStatus.RETRY;
                result.markFailed();
            } else if ((status != 150 &&
                    status != 132 &&
                    status != 106) ||
                    replyInfo == null) {
                result.statusCode = SyncResult2.CODE_OK;
                sendState = statusToSendState(status);
            } else {
                // The smart command was refused: retry with a regular one.
                result.statusCode = SyncResult2.CODE_OK;
                sendState = SendStatus.RETRY_WITHOUT_SMART_COMMAND;
            }
        } catch (WbxmlParser.ReadException ignored) {
            // If the response is empty, the send was considered a success.
            Logger2.info("EAS", "SendMail: empty sync response is a success (Response is empty)");
            sendState = SendStatus.SENT;
            result.statusCode = SyncResult2.CODE_OK;
        } catch (IOException e) {
            // Some other error, retry later.
            Logger2.errorException("EAS", e, "IO exception while sending");
            sendState = SendStatus.RETRY;
            result.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
        }
    }

    /**
     * Retry sending the message with a regular SendMail command instead of a smart one.
     * @param result The result object to update with final status code.
     */
    private void retryWithoutSmartCommand(SyncResult2 result) {
        // We failed with 'smart command'-enabled sending. Switch to regular one.
        Logger2.info("EAS", "Status %d, retrying sending message:%d without 'smart' command",
                result.collectionId, message.id);
        // Clearing replyInfo makes the next request a plain send that carries the whole message.
        // Its attachments now have to be local, and the ones a smart send left out may not have
        // been fetched yet.
        replyInfo = null;
        result.collectionId = 0;

        // If downloads are queued, the message is not sent now. The retry is already recorded and
        // sendState stays RETRY_WITHOUT_SMART_COMMAND, so the caller does not record another one.
        if (!downloadAttachments()) {
            sendState = SendStatus.NOT_SENT;
            sendMessage(result);
        }
    }

    /**
     * Send several messages one by one. A message that fails to be sent is recorded for a later
     * retry and the others are still sent; the loop stops as soon as the result reports a failure.
     */
    private void sendMessages(SyncResult2 result, List<MessageValue> messages) {
        for (MessageValue message: messages) {
            try {
                // Per-message state is reset because this command object handles every message in
                // the outbox.
                sendState = SendStatus.NOT_SENT;
                failureNotified = false;
                this.message = message;

                if (skipIfNotReady()) {
                    continue;
                }

                // Attachments are fetched only when the whole message is written out, that is for
                // a plain send or a ReplaceMime smart send. Otherwise the reply info supplies the
                // attachments.
                replyInfo = SmartSendInfo.create(context, account, this.message, smartCommandsSupported);
                if (replyInfo == null || replyInfo.isReplaceMime()) {
                    // The whole message is sent, so all attachments must be available.
                    if (downloadAttachments()) {
                        // Attachments are being downloaded; the message is sent later.
                        continue;
                    }
                }

                // Mark as 'sending'.
                this.message.setDeliveryState(8L);
                this.message.saveUpdate(context, true);

                sendMessage(result);
                if (sendState == SendStatus.RETRY_WITHOUT_SMART_COMMAND) {
                    // The plain-send retry runs in the same pass, and its outcome replaces
                    // sendState before the check below.
                    retryWithoutSmartCommand(result);
                    if (sendState == SendStatus.RETRY_WITHOUT_SMART_COMMAND) {
                        // Attachments are being downloaded; the retry is already recorded.
                        continue;
                    }
                }
                if (sendState == SendStatus.SENT) {
                    Logger2.info("EAS", "Message:%d sent successfully", this.message.id);
                    updateSentFolder();
                } else {
                    // Every outcome other than SENT, including UNSENDABLE, goes through
                    // recordRetry, which chooses between pending and failed.
                    recordRetry(false);
                }
                if (!result.isSuccess()) {
                    break;  // No need to try to send the rest if we failed to connect, for example.
                }
            } catch (Exception e) {
                // An exception only aborts the current message; the loop moves on to the next one.
                Logger2.errorException("EAS", e, "Uncaught exception sending message: %d", message.id);
            }
        }
    }

    /**
     * Marks that the message to send failed.
     * @param sync3Store The store into which put the info about failure.
     */
    private void markFailedWithError(ContentValueStore.Builder sync3Store) {
        // Fail
        this.message.setDeliveryState(32L);
        // Hacky field for the update later to know error is set
        this.message.setRemoteId("1");
        // No further automatic retry
        sync3Store.put("__NEXT_RETRY_TIME__", null);
        // UNSENDABLE messages keep their stored error count, while hitting the attempt limit
        // stores 6. The remoteId "1" set above is what recordRetry checks before notifying.
        if (sendState == SendStatus.UNSENDABLE) {
            Logger2.warn("EAS", "Update message:%d status to 'error'", message.id);
        } else {
            Logger2.warn("EAS",
                    "Reached max %d attempts to send message %d. Marking failed",
                    6L, message.id);
            sync3Store.put("__ERROR_COUNT__", Long.toString(6L));
        }
    }

    /**
     * Marks that the message to send is pending (waits for another retry attempt).
     * @param sync3Store The store into which put the info about failure.
     */
    private void markPending(boolean isManualRetry, int errorCount, ContentValueStore.Builder sync3Store) {
        // Backoff grows linearly: errorCount 1 waits 60 s and 3 waits 180 s. A manual retry stores
        // the count but no retry time, and leaves retryScheduled unchanged.
        message.setDeliveryState(4L);
        Logger2.info("EAS", "Update message:%d status to 'pending'", message.id);
        sync3Store.put("__ERROR_COUNT__", Integer.toString(errorCount));

        if (!isManualRetry) {
            // Schedule auto-retry after short delay time.
            final long nextRetry = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60) * errorCount;
            sync3Store.put("__NEXT_RETRY_TIME__", Long.toString(nextRetry));
            Logger2.info("EAS", "Next attempt #%d to send message %d is after %s",
                errorCount + 1, message.id, MessageStore.formatTimestamp(nextRetry));
            retryScheduled = true;
        }
    }

    /**
     * Skip the current message if it is not ready to be sent yet, and remember to retry later.
     */
    private boolean skipIfNotReady() {
        // Setting retryScheduled keeps the outbox periodic sync active, so the skipped message is
        // picked up later.
        if (app.torrarel.OutboxHelper.isReadyToSend(message)) {
            return false;
        }
        retryScheduled = true;
        return true;
    }

    /**
     * Record the fact that we are going to retry sending to this message. Mark it as 'sending' with
     * increased number of failures, or as 'failed' if the limit is reached.
     *
     * @param isManualRetry Whether the retry is recorded without counting a new failure. No automatic
     * retry is scheduled in this case.
     * @return 'true' if we need to retry later, and 'false' if the send has permanently failed.
     */
    boolean recordRetry(boolean isManualRetry) {
        final ContentValueStore sync3 = new ContentValueStore(message.sync3);
        // A manual retry with no stored count starts from -1 and stores 0. An automatic one starts
        // from 0 and stores 1. When the next count would reach 6, or the message is UNSENDABLE, it
        // is marked failed. Example: a stored 5 plus one failure gives 6 and stops retrying.
        int errorCount = sync3.getInt("__ERROR_COUNT__", isManualRetry ? -1 : 0);
        final ContentValueStore.Builder sync3Builder = new ContentValueStore.Builder(message.sync3);

        boolean shouldRetryLater = false;
        // If we've reached the maximum attempt count, or have failed too permanently, abort.
        if ((errorCount + 1 >= 6) || (sendState == SendStatus.UNSENDABLE)) {
            markFailedWithError(sync3Builder);
        } else {
            markPending(isManualRetry, errorCount + 1, sync3Builder);
            shouldRetryLater = true;
        }

        // Store the "sync3" info field with more information (like retry time) in DB.
        message.setSync3(sync3Builder.toString());
        message.saveUpdate(context, true);

        // Notifies only for messages whose remoteId is "1", as set by markFailedWithError, and
        // only if no other failure notification was shown for the current message.
        if ("1".equals(message.remoteId) && !failureNotified) {
            Logger2.info("EAS", "Show failed to send notification for msg:%d", message.id);
            final AccountNotifier notifier = AccountNotifier.getInstance(context);
            notifier.notifyAccountCredentialsError(account);
        }
        return shouldRetryLater;
    }

    /**
     * Try to deliver the outbox messages to the server. Move them to the Sent
     * folder upon success.
     */
    @Override
    public void perform(SyncResult2 result) {
        // Tags this thread's network traffic for the account before any request is made.
        TrafficStats.setThreadStatsTag(TrafficTagger.getStatsTag(context, account));

        // Get the outgoing messages from outbox.
        final List<MessageValue> messages = app.torrarel.OutboxHelper.getOutboxMessages(context, folder.id);
        sendMessages(result, messages);

        // retryScheduled gathers the decisions for every message in the loop, so the periodic sync
        // is set once, after all sends.
        MessageStore.updateFailedSendNotification(account, context, folder.id);

        // Schedule retry, if it was decided to being processed later
        app.torrarel.OutboxHelper.setOutboxPeriodicSync(context, account, folder.id, retryScheduled);
    }

    @Override
    public String getCommandName() {
        // Only valid while a message is being sent; sendMessages sets message before executeRequest
        // runs.
        if (message == null) {
            throw new IllegalStateException("Message to send is not defined");
        }

        final String commandName;
        if (replyInfo != null) {
            if (smartCommandsSupported) {
                commandName = replyInfo.isForward() ? "SmartForward" : "SmartReply";
            } else {
                commandName = replyInfo.toQueryString();
            }
        } else {
            commandName = "SendMail";
        }

        final String queryString;
        // Servers below the smart-command threshold get the SaveInSent parameter appended, e.g.
        // "SendMail&SaveInSent=T".
        if (!smartCommandsSupported) {
            final String saveInSentParam = "&SaveInSent=T";
            queryString =
                new StringBuilder(commandName).
                        append(saveInSentParam).
                        toString();
        } else {
            queryString = commandName;
        }

        Logger2.info("EAS", "Sending message:%d with %s command%s",
                message.id,
                queryString,
                (replyInfo != null && replyInfo.isReplaceMime() ? " using ReplaceMime" : ""));

        return queryString;
    }

    @Override
    protected String getContentType(boolean isCompressed) {
        // Below 3584 the body is the raw MIME message. From 3584 up, the WBXML type is returned
        // only for a compressed request, and null otherwise.
        return getProtocolVersion() < 3584 ?
            "message/rfc822" : isCompressed ? "application/vnd.ms-sync.wbxml" : null;
    }

    /**
     * Build the request body: the MIME message for servers below EAS 14.0, a WBXML compose
     * request carrying the message otherwise.
     */
    @Override
    protected HttpEntity createRequestEntity() {
        if (!smartCommandsSupported) {
            // Servers without smart commands get the temp file stream as it is, with the file
            // length as the content length.
            return new InputStreamEntity(messageStream, messageSize);
        }

        // smartCommandCode is stored here because handleSendResponse passes it to the parser, so
        // it has to be set before the response is read.
        smartCommandCode = smartCommandCodeFor(replyInfo);
        final WbxmlSerializer serializer =
                buildSendRequest(smartCommandCode,
                                 replyInfo,
                                 message.extraText,
                                 EasUtils.formatSyncName(accountId, folder.id, message.id));
        return encodeWbxml(serializer);
    }

    @Override
    protected void onResponse(final ServerResponse response, final SyncResult2 result) {
        // Without smart commands there is no WBXML response to parse, so reaching here counts as
        // sent. An empty WBXML response counts as sent too.
        if (!smartCommandsSupported) {
            sendState = SendStatus.SENT;
            result.statusCode = SyncResult2.CODE_OK;
        } else if (response.isEmpty()) {
            sendState = SendStatus.SENT;
            result.statusCode = SyncResult2.CODE_OK;
        } else {
            handleSendResponse(response, result);
        }
    }

    /**
     * Handle some error codes before the common error handling: default to default handling.
     *
     * @return whether the status code was handled, and no more processing is needed by the caller.
     */
    @Override
    protected boolean handleStatusCode(final ServerResponse response, final SyncResult2 result) {
        // The HTTP code is carried in requestId. Each handled case sets statusCode 0 and returns
        // true, leaving the outcome in sendState for sendMessages.
        final int httpCode = result.requestId;

        // HTTP 500 is retried as a plain send only if a smart command was used. Otherwise it falls
        // through to the default handling.
        if (httpCode == 500 && replyInfo != null) {
            // If the sync attempt was with smart command.
            sendState = SendStatus.RETRY_WITHOUT_SMART_COMMAND;
            result.statusCode = SyncResult2.CODE_OK;
            return true;
        } else if (httpCode == 413) {
            Logger2.info("EAS", "Send received HTTP code %d, likely attachment too large", httpCode);
            sendState = SendStatus.UNSENDABLE;
            result.statusCode = SyncResult2.CODE_OK;
            return true;
        } else if (httpCode == 507) {
            sendState = handleQuotaExceeded(httpCode);
            result.statusCode = SyncResult2.CODE_OK;
            return true;

        }

        return super.handleStatusCode(response, result);
    }

    SendStatus statusToSendState(int statusCode) {
        // Codes 110, 116, 117, 119 and 121 leave the switch as UNSENDABLE without a notification.
        // 122 also shows the too-large notification. Unknown non-temporary codes count as sent.
        switch (statusCode) {
            case 110:
            case 116:
            case 117:
            case 119:
            case 121:
                break;
            case 122:
                markMessageFailed();
                break;
            case 113:
            case 115:
                return handleQuotaExceeded(statusCode);
            case 111:
            case 120:
                Logger2.warn("EAS", "Status %d, retry send later for message:%d", statusCode, message.id);
                return SendStatus.RETRY;
            case 118:
                Logger2.info("EAS", "Status %d, message id:%d already sent", statusCode, message.id);
                return SendStatus.SENT;
            default:
                // Other codes: retry if temporary, otherwise treat the message as sent.
                if (EasStatusCodes.isTemporary(statusCode)) {
                    Logger2.warn("EAS", "Status %d, message id:%d was not sent", statusCode, message.id);
                    return SendStatus.RETRY;
                }
                return SendStatus.SENT;
        }
        Logger2.warn("EAS", "Status %d, message:%d is un-sendable", statusCode, message.id);
        return SendStatus.UNSENDABLE;
    }

    /** Build the WBXML EAS request for sending a message. */
    WbxmlSerializer buildSendRequest(int smartCommandCode,
                                     SmartSendInfo info,
                                     String collectionExtraInfo,
                                     String clientId) {
        // The buffer is sized for the message plus 4096 bytes for the surrounding elements.
        final WbxmlSerializer serializer = new WbxmlSerializer((int)messageSize + 4096);
                          serializer.startTag(smartCommandCode);
                              serializer.writeStringElement(1361, clientId);
                              serializer.startEmptyTag(1352);
                              // The source-message block is written for smart codes only. When
                              // collectionExtraInfo is set, it replaces the item, collection and
                              // instance ids.
                              if (smartCommandCode != 1349 && info != null) {
                                  if (info.isReplaceMime()) {
                                      serializer.startEmptyTag(1353);
                                  }
                                  serializer.startTag(1355);
                                      if (collectionExtraInfo != null) {
                                          serializer.writeStringElement(
                                                  1358, collectionExtraInfo);
                                      } else {
                                          // Dig out the information about original message and supply it here.
                                          serializer.writeStringElement(
                                                  1357, info.getItemId());
                                          serializer.writeStringElement(
                                                  1356, info.getCollectionId());
                                          String instanceId = info.getInstanceId();
                                          if (!TextUtils.isEmpty(instanceId)) {
                                              serializer.writeStringElement(
                                                  1359, instanceId);
                                          }
                                      }
                                  serializer.endTag();
                              }
                              serializer.startTag(1360);
                                  // The message file is embedded as opaque bytes, using the size
                                  // measured in sendMessage.
                                  serializer.writeOpaque(messageStream, (int) messageSize);
                              serializer.endTag();
                          serializer.endTag();
        serializer.finish();

        return serializer;
    }

    /**
     * Queue the download of the message's attachments that are not available locally, and request
     * another outbox sync once the retry has been recorded.
     *
     * @return whether some attachments have to be downloaded before sending.
     */
    protected boolean downloadAttachments() {
        final List<MessageAttachmentValue> attachments = message.getAttachments();
        final List<Long> needFetching = new ArrayList<Long>(attachments.size());
        boolean needSync = false;
        for (final MessageAttachmentValue attachment : attachments) {
            // An attachment needs fetching only when it has neither a data URI nor loaded content.
            if (!AttachmentUtils.hasDataUri(attachment) && !AttachmentUtils.isContentLoaded(attachment)) {
                needFetching.add(attachment.id);
                needSync = true;
            }
        }
        if (needSync) {
            // Download those attachments before sending the message.
            if (recordRetry(true)) {
                for (final Long attachmentId : needFetching) {
                    Logger2.info("EAS",
                              "Prior to sending message:%s we need to download attachment:%s",
                              message.id, attachmentId);
                    AttachmentDownloader.queueDownload(context, null,
                                    AttachmentDownloader.DownloadPriority.FOREGROUND,
                                    attachmentId, account.emailAddress);
                }

                // One outbox sync request covers all the queued downloads.
                OutboxHelper.requestOutboxSync(androidAccount, folder.id, context);
            }
        }
        return needSync;
    }

    /** Send the specified message storing the information in {@code sendState} */
    void sendMessage(SyncResult2 result) {
        // Reset for each message. writeMessageToFile sets it in its finally block, even when
        // writing fails.
        tooLarge = false;
        File tmp = null;
        try {
            tmp = File.createTempFile("eas_", "tmp", context.getCacheDir());
            writeMessageToFile(context, tmp, message, replyInfo);

            messageStream = new FileInputStream(tmp);
            messageSize = tmp.length();

            executeRequest(result);
        } catch (IOException e) {
            Logger2.warnWithException("EAS", e, "IO exception writing message to file");
            sendState = SendStatus.RETRY;
            // Write failures retry the message but leave statusCode 0 rather than reporting a
            // request failure.
            result.statusCode = SyncResult2.CODE_OK;
        } catch (MessagingException e) {
            Logger2.warnWithException("EAS", e, "Messaging exception writing message to file");
            sendState = SendStatus.RETRY;
            result.statusCode = SyncResult2.CODE_OK;
        } finally {
            // An oversized message overrides any earlier sendState, including one set during
            // executeRequest, and is never retried.
            if (tooLarge) {
                // mark message as failed, but do not retry or try to send it again
                Logger2.error("EAS", "Message size is too large, marking failed");
                sendState = SendStatus.UNSENDABLE;
                result.statusCode = SyncResult2.CODE_OK;
                markMessageFailed();
            }
            closeQuietly(messageStream);
            // The temp file is removed on every path; a failed delete is only logged.
            if (tmp != null && tmp.exists() && !tmp.delete()) {
                Logger2.verbose("EAS", "Temp file was not cleaned up");
            }
        }
    }

    /**
     * Helper method to write outging message to a file.
     *
     * @param context Application context.
     * @param destination The file where the message's contents should be saved.
     * @param message The message to send.
     * @param replyInfo Information about attachments to reply to, or null.
     *
     * @throws IOException
     * @throws MessagingException
     */
    private void writeMessageToFile(Context context, File destination, final MessageValue message,
        final SmartSendInfo replyInfo) throws IOException, MessagingException {
        MessageFileWriter writer = null;
        try {
            writer = new MessageFileWriter(new FileOutputStream(destination), app.torrarel.OutboxHelper.getWriteFlags());

            // A smart send without ReplaceMime writes only the reply info's attachments. Otherwise
            // the message's own attachments are written, which is why those had to be downloaded
            // first.
            final boolean hasBody = (replyInfo != null && !replyInfo.isReplaceMime());
            MessageWriter.writeMessage(context, message, writer, hasBody, true,
                    hasBody ? replyInfo.getAttachments() : message.getAttachments(),
                            syncContext.usesSpecialSync());
        } finally {
            if (writer != null) {
                tooLarge = writer.isOverLimit();
                writer.close();
            }
        }
    }
}
