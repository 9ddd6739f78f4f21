/*
 * Downloads the body of one stored message from the EWS service and writes it to the local
 * provider. perform loads the message by its local id, marks its body as requested, and reads the
 * wanted body type from the arguments. saveBody then fetches the remote item and hands it to
 * either the MIME path or the text path. Both paths mark the body unavailable when the server
 * returns nothing to store. A storage exception returns ERROR_TRANSIENT_RETRY instead of a plain
 * result.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.common.Logger2;
import crypto.BatchOperation;
import ews.FolderSyncFactory;
import exchange.ews.BodyElement;
import exchange.ews.BodyType;
import exchange.ews.ErrorCode;
import exchange.ews.ItemBase2;
import exchange.ews.MimeContent;
import app.torrarel.MessageUtils;
import app.torrarel.MimeParser;
import app.job.TaskResult;
import app.galsarel.provider.MessageContract;
import app.account.setup.MessageStore;

/**
 * The Long value is the local id of the message whose body is fetched; it is also the key used
 * when saving the body and in log lines.
 */
public class GetBody extends ValueCommand<Long> {

    public GetBody(Context context, Account account, Bundle arguments, long value) {
        super(context, account, arguments, value);
    }

    /**
     * Save the body/mime content to provider
     */
    private TaskResult saveBody(MessageValue message, int desiredBodyType) {

        // The property set is chosen from the same body type that picks the save path below, so
        // the fetched item carries the content that path reads.
        ItemBase2 item = service.getItem(message.remoteId, FolderSyncFactory.getDefaultPropertySet(desiredBodyType));
        // Body type 100 requests the full MIME content
        if (desiredBodyType == 100) {
            return saveMimeBody(message, item);
        } else {
            return saveTextBody(message, item);
        }
    }

    @Override
    public TaskResult perform() {
        MessageValue message = MessageValue.loadById(context, value, true);
        // Without a remote id the item can't be asked for. A message that doesn't exist has
        // nothing to mark, so only an existing one is marked unavailable, and the task still
        // returns a plain result.
        if (message == null || TextUtils.isEmpty(message.remoteId)) {
            Logger2.info("EWS", "Unable to download body for message:%d", value);
            if (message != null) {
                markBodyUnavailable(message);
            }
            return new TaskResult();
        }
        // The requested state is saved before the network fetch. The empty-content paths later
        // overwrite it with the unavailable state.
        markBodyRequested(message);
        // Requested body format.
        int desiredBodyType = arguments.getInt("__MESSAGE_BODY_TYPE__", 0);
        return saveBody(message, desiredBodyType);
    }

    TaskResult saveTextBody(MessageValue message, ItemBase2 item) {

        // Body types: 0 = html, 1 = plain text
        BodyElement be   = item.getBody();
        int         bodyType = -1;
        String body   = null;
        // A Body element of type TEXT maps to 1, and every other body type maps to 0.
        if (be != null) {
            body = be.getContent();
            bodyType = be.getBodyType() == BodyType.TEXT ? 1 : 0;
        }

        // The first non-empty source wins: Body element, then HTML body, then text body. bodyType
        // follows the chosen source. Example: empty Body element, null HTML, text "hi" gives body
        // "hi" with bodyType 1.
        if (TextUtils.isEmpty(body)) {
            body = item.getHtmlBody();
            bodyType = 0;
        }

        if (TextUtils.isEmpty(body)) {
            body = item.getTextBody();
            bodyType = 1;
        }
        if (!TextUtils.isEmpty(body)) {
            // Store.
            try {
                // The body row is stored first, then the message's loaded state is set and saved.
                // An exception in any step returns a retry result, and the success log is skipped.
                MessageBodyValue m = MessageStore.createMessageBody(context, message.remoteId, bodyType, body, message.accountId);
                MessageBodyValue.saveForMessage(context, value, m.toContentValues(true));
                message.setLoadedState(281474976710656L);
                message.saveUpdate(context, true);

                String log = (bodyType == 0 ? "html" : "text");
                Logger2.info("EWS", "Saved body for message:%d type:%s", value, log);
            } catch (Exception e) {
                Logger2.error("EWS", e, "Error saving body");
                return new TaskResult(ErrorCode.ERROR_TRANSIENT_RETRY);
            }
        } else {
            // No source had content, so the message is marked unavailable and the result is still
            // plain success.
            Logger2.info("EWS", "No body to save for message:%d", value);
            markBodyUnavailable(message);
        }
        return new TaskResult();
    }

    /**
     * Saves the mime content for a message.
     */
    TaskResult saveMimeBody(MessageValue message, ItemBase2 item) {
        Logger2.info("EWS", "Saving full MIME for message:%d", value);
        try {
            // The message's attachments, contacts and bodies are refreshed before the MIME is
            // parsed into it.
            message.refreshAttachments(context);
            message.refreshContacts(context);
            message.refreshBodies(context);
            byte[] bytes  = null;
            int    length = -1;
            MimeContent mc = item.getMimeContent();
            if (mc != null) {
                ByteBuffer content = mc.getContent();
                // array() gives the whole backing array, which may be longer than the content. For
                // that reason limit() is carried as the length and passed along with the bytes. A
                // buffer without an accessible array throws here and lands in the retry branch.
                bytes = content.array();
                length = content.limit();
            }
            if (bytes == null || bytes.length <= 0 || length <= 0) {
                Logger2.info("EWS", "No mime body to save for message:%d", value);
                markBodyUnavailable(message);
                return new TaskResult();
            }

            // The MIME is parsed into the message before the operations are built from it. The raw
            // bytes are also stored with the account id. All message writes are then committed as
            // one batch to the message authority.
            MimeParser.parseMessageMimeBytes(context, message, bytes, length);
            MessageUtils.storeMimeBytes(context, message, bytes, length, account.id, false);

            ArrayList<BatchOperation> ops = new ArrayList<>();
            MessageStore.buildMessageOperations(context, message, ops, true);
            MessageStore.commitOperations(context, MessageContract.AUTHORITY, ops);
        } catch (Exception e) {
            Logger2.error("EWS", e, "Error saving mime body");
            return new TaskResult(ErrorCode.ERROR_TRANSIENT_RETRY);
        }
        return new TaskResult();
    }

    /**
     * Writes the unavailable download state and saves it at once. Empty results use it, and so
     * does a message with no remote id.
     */
    void markBodyUnavailable(MessageValue message) {
        message.setBodyDownloadState(2251799813685248L);
        message.saveUpdate(context, true);
    }

    /**
     * Writes the requested download state and saves it before the server is contacted.
     */
    void markBodyRequested(MessageValue message) {
        message.setBodyDownloadState(1125899906842624L);
        message.saveUpdate(context, true);
    }

    @Override
    public String getName() {
        return "Get Body";
    }
}
