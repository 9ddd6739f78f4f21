/*
 * Downloads the body of one message by sending an EAS Sync request that names a single item by
 * server id inside one collection, then stores whatever body the server returns. perform marks the
 * message as downloading, turns off multi-folder mode on the folder manager and hands control to
 * executeRequest, which pulls the WBXML body from createRequestEntity. A send failure reaches
 * onRequestFailed and a parsed response reaches onResponse, and each path sets the error download
 * state when no body could be saved. Parsing fills a fresh SyncBatch, from which saveBody picks
 * the message keyed by the sync key.
 */
package eas.command2;

import android.content.ContentValues;
import android.text.TextUtils;

import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlParser;
import com.garrobex.wbxml.WbxmlSerializer;

import app.common.Logger2;
import email.config.AccountConfig;
import eas.EasUtils;
import eas.ServerResponse;
import eas.SyncHandlerFactory;
import eas.folder.sync.FolderManager;
import eas.folder.sync.FolderSyncStatus;
import eas.parser.SyncParser;
import eas.command.SyncRequestWriter;
import sync.result.SyncResult2;
import app.account.setup.MessageStore;
import eas.sync.SyncBatch;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.HttpEntity;

public class SyncFetchCommand extends SyncCommand {
    /**
     * The sync key is written into the request and is also the key used to find the fetched
     * message in the parsed batch; serverId and collectionId only shape the request.
     */
    private final String syncKey;
    private final String serverId;
    private final String collectionId;
    /**
     * Local row id used to load and update the message and its body; it never goes into the
     * request.
     */
    private final Long messageId;

    public SyncFetchCommand(Long messageId, String key, String serverId, String collectionId,
            AccountConfig accountConfig, FolderManager folderManager, Collection<FolderSyncStatus> folderStates,
            SyncRequestWriter syncParams) {
        super(accountConfig.context, accountConfig.account, accountConfig.getAndroidAccount(),
                accountConfig, folderManager, folderStates, syncParams, null);
        syncKey = key;
        this.serverId = serverId;
        this.collectionId = collectionId;
        this.messageId = messageId;
    }

    /**
     * Marks the message body as being downloaded.
     */
    private void markBodyDownloaded() {
        // A missing row only logs a warning, so perform still sends the request.
        MessageValue msg = MessageValue.loadById(context, messageId, true);
        if (msg == null) {
            Logger2.w("EAS", "Sync (Fetch) could not load message id:%d to mark download", messageId);
            return;
        }
        msg.setBodyDownloadState(1125899906842624L);
        msg.saveUpdate(context, true);
    }

    private WbxmlSerializer buildFetchRequest() {
        WbxmlSerializer s = new WbxmlSerializer();
        // Only the first folder state is used, so the caller must supply at least one; it is
        // handed to writeSyncBody below.
        FolderSyncStatus folderstate = folderStates.get(0);

        s.startTag(5);
        s.startTag(28);
        s.startTag(15);

        // Servers whose protocol code is below 3073 get an extra element with the value Email; the
        // rest get none.
        if ( EasUtils.protocolVersionToCode(account.protocolVersion) < 3073) {
            s.writeStringElement(16, "Email");
        }

        s.writeStringElement(11, collectionId);

        s.writeStringElement(18, serverId);

        // The options come from the shared writer with its own sync type, so this request carries
        // whatever the writer emits for this folder state.
        syncParams.writeSyncBody(s, folderstate, syncParams.syncType);

        // The sync key sits in a nested element; the two endTag calls close it and its parent
        // before the outer tags are closed.
        s.startTag(22);
        s.startTag(10);
        s.writeStringElement(13, syncKey);
        s.endTag();
        s.endTag();

        // These three close the tags opened at the top, leaving every start tag matched.
        s.endTag();
        s.endTag();
        s.endTag();

        return s;
    }

    /**
     * Returns true only when a body was stored. The text in tempText, logged as html, wins over
     * transientText, and each is saved with its own body type number (0 or 1) before the message's
     * loaded state is updated. A missing message or two empty texts give false, which onResponse
     * turns into the error state.
     */
    private boolean saveBody(final SyncBatch batch) {
        final MessageValue message = batch.messagesByClientId.get(syncKey);
        MessageBodyValue body;
        if (message != null) {
            if (!TextUtils.isEmpty(message.tempText)) {
                Logger2.i("EAS", "Sync (Fetch) fetched body for message:%d, type:html", messageId);
                body = MessageStore.createMessageBody(context, message.remoteId, 0,
                        message.tempText, accountId);
                ContentValues cv = body.toContentValues(true);
                MessageBodyValue.saveForMessage(context, messageId, cv);
                long messageSaveFlags = 281474976710656L;
                message.setLoadedState(messageSaveFlags);
                message.saveUpdate(context, true);
                Logger2.i("EAS", "Sync (Fetch) saved an html body for message:%d", messageId);
            } else if (!TextUtils.isEmpty(message.transientText)) {
                Logger2.i("EAS", "Sync (Fetch) fetched body for message:%d, type:text", messageId);
                 body = MessageStore.createMessageBody(context, message.remoteId, 1,
                        message.transientText, accountId);
                ContentValues cv = body.toContentValues(true);
                MessageBodyValue.saveForMessage(context, messageId, cv);
                long messageSaveFlags = 281474976710656L;
                message.setLoadedState(messageSaveFlags);
                message.saveUpdate(context, true);
                Logger2.i("EAS", "Sync (Fetch) saved a text body for message:%d", messageId);
            } else {
                Logger2.w("EAS", "Sync (Fetch) did not return a body for message:%d", messageId);
                return false;
            }
        } else {
            Logger2.w("EAS", "Sync (Fetch) did not return a body for message:%d", messageId);
            return false;
        }
        return true;
    }

    /**
     * Marks the message body download as failed.
     */
    private void markBodyError() {
        MessageValue msg = MessageValue.loadById(context, messageId, true);
        if (msg == null) {
            Logger2.w("EAS", "Sync (Fetch) could not load message id:%d to mark error", messageId);
            return;
        }
        msg.setBodyDownloadState(2251799813685248L);
        msg.saveUpdate(context, true);
    }


    @Override
    public void perform(SyncResult2 syncResult) {
        Logger2.i("EAS", "Sync (Fetch) message %d", messageId);
        // The message is marked before the request, and multi-folder mode is turned off before
        // executeRequest runs.
        markBodyDownloaded();
        folderManager.disableMultiFolder();
        executeRequest(syncResult);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildFetchRequest());
    }

    @Override
    protected void onRequestFailed(SyncResult2 syncResult) {
        // executeRequest calls this from its finally block when the result is not a success,
        // turning the downloading state set in perform into the error state.
        Logger2.w("EAS", "Sync (Fetch) body download request failed: %s", syncResult.getStatusMessage());
        markBodyError();
    }

    @Override
    protected void onResponse(final ServerResponse response, final SyncResult2 syncResult) throws IOException {
        SyncBatch batch = new SyncBatch();
        SyncParser parser = new SyncParser(new SyncHandlerFactory(), batch,
                context, response.getInputStream(), account.emailAddress,
                account.id, androidAccount, syncResult, folderConfig, folderStates);
        boolean saved = false;
        // A format error only sets the parser status and leaves saved false, so the body is still
        // marked failed below; any other throwable marks the error and is rethrown unchanged.
        try {
            parser.parseSync();
            saved = saveBody(batch);
        } catch (WbxmlParser.WbxmlFormatException e) {
            Logger2.w("EAS", "Sync (Fetch) error during parsing");
            syncResult.statusCode = SyncResult2.CODE_PARSER_ERROR;
        } catch (Throwable e) {
            markBodyError();
            throw e;
        }
        if (!saved) {
            markBodyError();
        }
        // Runs whether or not a body was saved, so the inherited result handling still sees the
        // status the parser set.
        handleSyncResult(syncResult, false);
    }

    @Override
    public String getCommandName() {
        return "Sync";
    }
}
