/*
 * Changes a server folder's parent and display name with FolderUpdate. The request sends the
 * folder's server id, normalized parent id and new name with the account's current sync key.
 * perform retries on CODE_FOLDERS_INVALID_KEY, as the other folder commands do. A non-empty
 * response is parsed into a CrudResult that shares the SyncResult2. On success the local record is
 * updated and any new sync key is stored; otherwise the local name change is reverted and the
 * record is kept.
 */
package eas.command2;

import android.content.ContentValues;
import android.content.Context;

import app.account.setup.FolderRecordReverter;
import app.common.Logger2;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.ServerResponse;
import eas.SyncHandlerFactory;
import eas.command.FolderRequestBuilder;
import eas.parser.CrudResponseParser;
import eas.parser.CrudResult;
import folder.util.FolderUtils;
import org.apache.http.HttpEntity;
import sync.result.SyncResult2;

/**
 * FolderUpdate is sent by the client to update a folder on the Exchange server.
 */
public class FolderUpdateCommand extends ProvisioningCommand {

    private final Account account;
    private final String serverId;
    private final String parentId;
    private final String displayName;
    private final long localId;

    private int retryCount = 0;

    private final Context context4;

    private final SyncHandlerFactory handlerFactory;

    public FolderUpdateCommand(Context context, Account account, String serverId, String parentId, String displayName, long localId) {
        super(context, account);
        this.account = account;
        this.handlerFactory = new SyncHandlerFactory();
        this.serverId = serverId;
        // A null parent or "-1" is sent as "0", the same rule FolderCreateCommand applies.
        this.parentId = (parentId == null || "-1".equals(parentId)) ? "0" : parentId;
        this.displayName = displayName;
        this.localId = localId;
        this.context4 = context;
    }

    private void onFolderUpdated(CrudResult result) {
        Logger2.debug("EAS", "FolderUpdate request succeeded");
        // Reached only after the server accepted the change; passes 0L for the folder with localId
        // to setFolderDirty.
        FolderUtils.setFolderDirty(this.context4, 0L, this.localId);

        String sKey = result.getSyncKey();
        // The account row is written only when the response carries a non-empty sync key.
        if (sKey != null && !sKey.isEmpty()) {
            ContentValues cvSyncKey = new ContentValues(1);
            cvSyncKey.put("syncKey", sKey);

            this.context4.getContentResolver().update(this.account.getUri(), cvSyncKey, null, null);
        }
    }

    @Override
    public void perform(SyncResult2 result) {
        Logger2.debug("EAS", "Performing folder update %d", this.account.id);
        executeRequest(result);

        // One initial request and at most four retries. Because retryCount is a field, a second
        // perform call on this instance starts with the earlier count.
        while (result.statusCode == SyncResult2.CODE_FOLDERS_INVALID_KEY) {
            if (this.retryCount > 3) {
                break;
            }
            this.retryCount++;

            result.reset();
            executeRequest(result);
        }
    }

    @Override
    protected HttpEntity createRequestEntity() {
        WbxmlSerializer s = FolderRequestBuilder.buildFolderUpdate(this.account.syncKey, this.serverId, this.parentId,
                this.displayName);
        return encodeWbxml(s);
    }

    @Override
    protected void onRequestFailed(SyncResult2 result) {
        Logger2.warn("EAS", "Folder update request failed:%s, so keep the record and revert the change", result.getStatusMessage());
        // revertNameChange restores the record with localId for this account.
        FolderRecordReverter.revertNameChange(this.context4, this.account.id, this.localId);
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        // An empty response skips both branches, so neither the dirty state nor the name is
        // touched.
        if (!response.isEmpty()) {
            CrudResult processor = this.handlerFactory.createProcessor(result);
            processor.setOperation(CrudResult.CrudOperation.CRUD_UPDATE);
            CrudResponseParser parser = new CrudResponseParser(response.getInputStream(), processor);
            parser.parseCrud();

            if (result.isSuccess()) {
                onFolderUpdated(processor);
            } else {
                onRequestFailed(result);
            }
        }
    }

    @Override
    public String getCommandName() {
        return "FolderUpdate";
    }
}
