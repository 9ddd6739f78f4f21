/*
 * Prepares local drafts for upload to the server. The generic add and change getters always throw,
 * so callers fetch dirty drafts with loadNewMessages and loadChangedMessages and then call
 * buildDraftAdd or buildDraftChange for each one. Adds carry the raw MIME read back from a
 * temporary file, while changes Base64-encode the MIME in memory and wrap it as a MIME field
 * change. Deletes come from the ids of locally deleted messages. When serializing fails, the
 * message id is recorded in remoteIds or localIds and the throwable is rethrown.
 */
package exchange.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Pair;

import codec.ExposedByteArrayOutputStream;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import app.common.Logger2;

import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.FieldChange;
import exchange.ews.ItemBase2;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.MimeContent;

import app.torrarel.FolderMessageQuery;
import app.torrarel.OutboxHelper;

import app.folder.FolderListBuilder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mail.message.MessageWriter;

public class DraftsSync extends FolderListBuilder {

    public DraftsSync(Context context, Account account, FolderValue fi, EwsClient service) {
        super(context, account, fi, service);
    }

    @Override
    public List<EwsContact> getFolderItems() {
        throw new UnsupportedOperationException("Drafts: getAdds() unsupported, use getAddValues()");
    }

    @Override
    public List<ItemChanges> getGroupItems() {
        throw new UnsupportedOperationException("Drafts: getChanges() unsupported, use getChangeValues()");
    }

    @Override
    public List<ItemId> getSeparatorItems() {
        List<ItemId> deletes = new ArrayList<>();
        // The first element of each pair is the server id used to build the ItemId; the Long is
        // not used here.
        for (Pair<String, Long> ent : FolderMessageQuery.getDeletedMessageIds(context, folder)) {
            deletes.add(new ItemId(ent.first));
        }
        return deletes;
    }

    /**
     * The folder is selected by the arguments passed in, not by the inherited folder field.
     */
    public List<MessageValue> loadNewMessages(Context context, FolderValue folderItem) {
        return FolderMessageQuery.getDirtyLocalMessages(context, folderItem);
    }

    public List<MessageValue> loadChangedMessages(Context context, FolderValue folderItem) {
        return FolderMessageQuery.getDirtyServerMessages(context, folderItem);
    }

    public EwsContact buildDraftAdd(Context context, MessageValue message) {
        // try-with-resources closes the temporary file after its bytes are read, and also when
        // writing fails.
        try (OutboxHelper.TemporaryMailFile tempFile = new OutboxHelper.TemporaryMailFile("ews_", context)) {
            // The inner block closes the stream before the file is read back, so any buffered
            // output is written first.
            try (OutputStream os = tempFile.openOutputStream()) {
                boolean includeBcc = true;
                MessageWriter.writeMessage(context, message, os, false, includeBcc, message.getAttachments(), false);
            }

            // The whole message, attachments included, is held in memory here, so a large draft
            // can raise the OutOfMemoryError handled below.
            byte[] bytes = tempFile.readAllBytes();
            MimeContent mc = new MimeContent(bytes);
            EwsContact contact = new ItemBase2();
            contact.setMimeContent(mc);
            contact.setLocalMessageId(message.id);
            return contact;
        } catch (Exception | OutOfMemoryError ex) {
            Logger2.error("EWS", ex, "Draft:%d account:%d, add "
                    + (ex instanceof OutOfMemoryError ? "encountered OutOfMemoryError." : "failed to serialize"),
                    message.id, account.id);
            // A failed add is recorded in remoteIds, while a failed change goes to localIds; both
            // collections are inherited.
            remoteIds.add(message.id);
            throw rethrowUnchecked(ex);
        }
    }

    public ItemChanges buildDraftChange(Context context, MessageValue message) {
        try (ExposedByteArrayOutputStream bas = new ExposedByteArrayOutputStream();
             Base64OutputStream commandStream = new Base64OutputStream(bas, Base64.NO_WRAP | Base64.NO_CLOSE)) {
            boolean includeBcc = true;
            MessageWriter.writeMessage(context, message, commandStream, false, includeBcc, message.getAttachments(), false);
            // This explicit close flushes the final Base64 block into bas before it is read; the
            // automatic close at the end of the try would come too late.
            commandStream.close();

            FieldChange mimeChange = MimeContent.wrapInMimeContent(bas);
            bas.close();
            // The ItemId pairs remoteId with message.sync5, and the MessageValue rides along in
            // the request.
            return new MessageChangeRequest(new ItemId(message.remoteId, message.sync5),
                    mimeChange, message);
        } catch (Exception | OutOfMemoryError ex) {
            Logger2.error("EWS", ex, "Draft:%d account:%d, change "
                    + (ex instanceof OutOfMemoryError ? "encountered OutOfMemoryError." : "failed to serialize"),
                    message.id, account.id);
            localIds.add(message.id);
            throw rethrowUnchecked(ex);
        }
    }

    // Rethrows the given throwable as is, without declaring its checked type.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
