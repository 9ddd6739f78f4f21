/*
 * Fetches one message body from the server with ItemOperations and stores it on the local message.
 * perform first marks the message as downloading, then sends a Fetch that names the collection and
 * the item's server id, with body options from the SyncRequestWriter. onResponse parses the reply
 * with ItemDataParser, resolves the returned body type and hands the data to saveBody. saveBody
 * either parses and stores a full MIME message or saves a single body row. Request failures, error
 * statuses, parse exceptions and bodies that cannot be saved all end in markBodyError whenever the
 * message can be loaded.
 */
package eas.command2;

import android.content.Context;
import android.text.TextUtils;

import app.account.setup.MessageStore;
import app.common.Logger2;
import app.galsarel.provider.MessageContract;
import app.torrarel.MessageUtils;
import app.torrarel.MimeParser;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailMessagingService;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlSerializer;
import crypto.BatchOperation;
import eas.ServerResponse;
import eas.command.SyncRequestWriter;
import eas.folder.sync.FolderSyncStatus;
import eas.parser.ItemDataParser;
import org.apache.http.HttpEntity;
import sync.result.SyncResult2;

import java.io.InputStream;
import java.util.ArrayList;

public class MessageBodyFetchCommand extends EasCommand {

    private final String collectionId;
    /**
     * Supplies the folder's remote id for the Fetch and is passed to the body option writers.
     */
    private final FolderSyncStatus item;
    private final Long messageId;
    /**
     * Reported to the base class through isSecureRequest.
     */
    private final boolean bodyRequested;

    private final SyncRequestWriter bodyOptions;

    public MessageBodyFetchCommand(Context context, Account account, String collectionId, FolderSyncStatus item,
                                   Long messageId, boolean bodyRequested, SyncRequestWriter bodyOptions) {
        super(context, account);

        this.collectionId = collectionId;
        this.item = item;
        this.messageId = messageId;
        this.bodyRequested = bodyRequested;

        this.bodyOptions = bodyOptions;
    }

    /**
     * Any type string other than "1" or "4" gives 0. For example, "4" with a requested type of 1
     * yields 100, which saveBody then handles as full MIME.
     */
    static int resolveBodyType(String typeString, int requestedType, long messageId) {
        int bodyType = 0;

        // TextUtils.isEmpty covers both null and "", so either case returns requestedType
        // unchanged.
        if (TextUtils.isEmpty(typeString)) {
            Logger2.info("EAS", "ItemOperations fetched an empty body type for message:%d, using type:%d ", messageId, requestedType);
            return requestedType;
        }

        // "1" is a plain body, "4" full MIME
        switch (typeString) {
            case "1":
                bodyType = 1;
                break;
            case "4":
                bodyType = 100;
                break;
        }

        // Unknown strings reach this return with bodyType still 0.
        return bodyType;
    }

    private void saveBody(int bodyType, String body) {
        MessageValue mv = MessageValue.loadById(this.context, this.messageId, true);

        // A message that cannot be loaded is only logged; no error state is written because there
        // is no loaded message to write it to.
        if (mv == null) {
            Logger2.warn("EAS", "ItemOperations could not load message id:%d to save body", this.messageId);
            return;
        }

        // A successful status with no body data counts as a failure for this message.
        if (body == null) {
            Logger2.warn("EAS", "ItemOperations fetch did not return a body for message id:%d", this.messageId);
            markBodyError(mv);
            return;
        }

        try {
            // Full MIME path: the message's attachments, contacts and bodies are refreshed first.
            // The MIME text is then parsed into the message and stored as a string. Finally the
            // collected batch operations are committed in one call to the message authority.
            if (bodyType == 100) {
                Logger2.info("EAS", "ItemOperations saving full MIME for message:%d", this.messageId);
                mv.refreshAttachments(this.context);
                mv.refreshContacts(this.context);
                mv.refreshBodies(this.context);
                MimeParser.parseMessageMime(this.context, mv, body);
                MessageUtils.storeMimeString(this.context, mv, body, this.accountId, false);

                ArrayList<BatchOperation> ops = new ArrayList<>();
                MessageStore.buildMessageOperations(this.context, mv, ops, true);
                MessageStore.commitOperations(this.context, MessageContract.AUTHORITY, ops);
            } else {
                // Single body path: one body row is built from the text and saved for messageId,
                // then the message's loaded state is updated and saved.
                MessageBodyValue bodyValue = MessageStore.createMessageBody(this.context, mv.remoteId, bodyType, body, accountId);
                MessageBodyValue.saveForMessage(this.context, this.messageId, bodyValue.toContentValues(true));

                mv.setLoadedState(281474976710656L);
                mv.saveUpdate(this.context, true);

                Logger2.info("EAS", "ItemOperations saved a %s body for message:%d", EmailMessagingService.getBodyTypeName
                        (bodyType), this.messageId);
            }
        } catch (RuntimeException e) {
            // The exception is logged and the message's download state is marked as an error.
            Logger2.error("EAS", e, "ItemOperations had an exception trying to save body");
            markBodyError(mv);
        }
    }

    private void markBodyError(MessageValue mv) {
        // Writes the error value into the body download state and saves the message; every failure
        // path calls this once the message is loaded.
        mv.setBodyDownloadState(2251799813685248L);
        mv.saveUpdate(this.context, true);
    }

    private void markDownloading() {
        MessageValue mv = MessageValue.loadById(this.context, this.messageId, true);

        if (mv == null) {
            Logger2.warn("EAS", "ItemOperations could not load message id:%d to mark download", this.messageId);
            return;
        }

        // Written before executeRequest in perform, so this state is in place while the request
        // runs.
        mv.setBodyDownloadState(1125899906842624L);
        mv.saveUpdate(context, true);
    }

    @Override
    protected boolean isSecureRequest() {
        return this.bodyRequested;
    }

    WbxmlSerializer buildFetchRequest() {
        WbxmlSerializer s = new WbxmlSerializer();

        s.startTag(1285);
            s.startTag(1286);
                s.writeStringElement(1287, "Mailbox");
                s.writeStringElement(13, this.collectionId);
                s.writeStringElement(18, this.item.folder.remoteId);
                s.startTag(1288);
                    // MIME options are written only when the requested sync type is 100; body
                    // options are written for every fetch.
                    if (this.bodyOptions.syncType == 100) {
                        this.bodyOptions.writeMimeOptions(s, this.item);
                    }
                    this.bodyOptions.writeBodyOptions(s, this.item, true);
                s.endTag();

            s.endTag(); // fetch
        s.endTag(); // items operations
        s.finish();

        return s;
    }

    @Override
    public void perform(SyncResult2 result) {
        Logger2.info("EAS", "ItemOperations message:%d, body:%s", this.messageId, EmailMessagingService.getBodyTypeName(this
                .bodyOptions.syncType));
        // Must come before executeRequest; if it ran after, it would overwrite the error state a
        // failed request writes.
        markDownloading();
        executeRequest(result);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildFetchRequest());
    }

    @Override
    protected void onRequestFailed(SyncResult2 result) {
        Logger2.warn("EAS", "ItemOperations body download request failed: %s", result.getStatusMessage());
        // Loads the message by id since only the result is passed in; a missing message is only
        // logged.
        MessageValue mv = MessageValue.loadById(this.context, this.messageId, true);

        if (mv == null) {
            Logger2.warn("EAS", "ItemOperations could not load message id:%d to mark error", this.messageId);
            return;
        }

        markBodyError(mv);
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        InputStream is = null;
        boolean success = false;

        try {
            is = response.getInputStream();

            // With a null output stream the body is not written out; it is read back afterwards
            // through getBodyData.
            ItemDataParser parser = new ItemDataParser(is, null, -1, null);
            parser.parse();
            result.collectionId = parser.getCollectionId();
            result.statusCode = parser.getStatusCode();

            if (result.isSuccess()) {
                int bodyType = resolveBodyType(parser.getBodyType(), this.bodyOptions.syncType,
                        this.messageId);
                Logger2.info("EAS", "ItemOperations fetched body for message:%d, type:%s", this.messageId,
                        EmailMessagingService.getBodyTypeName(bodyType));
                saveBody(bodyType, parser.getBodyData());
                // success is set even when saveBody logged an error, because saveBody marks that
                // error itself; this keeps onRequestFailed from running a second time.
                success = true;
            } else {
                Logger2.warn("EAS", "ItemOperations was unable to fetch body for message:%d, status:%s",
                        this.messageId, result.getStatusMessage());
            }
        } catch (Throwable e) {
            // On any throwable the stream is closed and the message is marked failed, then the
            // same throwable is rethrown.
            closeQuietly(is);
            onRequestFailed(result);
            throw e;
        }
        // On the normal path the stream is closed here, once, after the try block.
        closeQuietly(is);

        // An error status from the parser reaches the failure handler here.
        if (!success) {
            onRequestFailed(result);
        }
    }

    @Override
    public String getCommandName() {
        return "ItemOperations";
    }
}
