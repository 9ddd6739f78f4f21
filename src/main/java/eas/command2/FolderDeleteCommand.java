/*
 * Sends a FolderDelete for one server folder id, using the account's current sync key, and
 * reconciles the local folder record with the answer. perform retries while the status is
 * CODE_FOLDERS_INVALID_KEY. A non-empty response is parsed into a CrudResult tied to the same
 * SyncResult2. When the server accepts the delete, the stored account sync key is also replaced by
 * the one the server returns.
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
 * FolderDelete deletes a server folder. When the server accepts the request, the folder record is
 * deleted on the client as well; otherwise the deleted record is reverted.
 */
public class FolderDeleteCommand extends ProvisioningCommand {

    private final Account account;
    private final String serverId;
    /**
     * Local record id, used both to delete the row on success and to restore it on failure.
     */
    private final long localId;

    /**
     * This is a field, so retries counted by one perform call carry over to any later call on the
     * same instance.
     */
    private int retryCount = 0;

    private final Context context3;

    private final SyncHandlerFactory handlerFactory;

    public FolderDeleteCommand(Context context, Account account, String serverId, long localId) {
        super(context, account);
        this.account = account;
        this.handlerFactory = new SyncHandlerFactory();
        this.serverId = serverId;
        this.localId = localId;
        this.context3 = context;
    }

    private void onFolderDeleted(CrudResult result) {
        Logger2.debug("EAS", "FolderDelete request succeeded");
        FolderUtils.deleteFolderRecord(this.context3, this.account.getId(), this.localId, " server successfully deleted it");

        String sKey = result.getSyncKey();
        // Only a non-empty sync key from the response overwrites the account's stored key.
        if (sKey != null && !sKey.isEmpty()) {
            ContentValues cvSyncKey = new ContentValues(1);
            cvSyncKey.put("syncKey", sKey);

            this.context3.getContentResolver().update(this.account.getUri(), cvSyncKey, null, null);
        }
    }

    @Override
    public void perform(SyncResult2 result) {
        Logger2.debug("EAS", "Performing folder deletion %d", this.account.id);
        executeRequest(result);

        // The same bound applies as for the other folder commands: one request plus up to four
        // retries, each after result.reset().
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
        // Only the sync key and the server id of the folder are needed in the request body.
        WbxmlSerializer s = FolderRequestBuilder.buildFolderDelete(this.account.syncKey, this.serverId);
        return encodeWbxml(s);
    }

    @Override
    protected void onRequestFailed(SyncResult2 result) {
        Logger2.warn("EAS", "Folder delete request failed: %s, revert the deleted record", result.getStatusMessage());
        FolderRecordReverter.revertDeletedRecord(this.context3, this.account.id, this.localId);
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        // Nothing happens on an empty response: the record is neither deleted nor restored.
        if (!response.isEmpty()) {
            CrudResult processor = this.handlerFactory.createProcessor(result);
            processor.setOperation(CrudResult.CrudOperation.CRUD_DELETE);
            CrudResponseParser parser = new CrudResponseParser(response.getInputStream(), processor);
            parser.parseCrud();

            if (result.isSuccess() || (result.statusCode == SyncResult2.CODE_FOLDERS_FOLDER_DOES_NOT_EXIST)) {
                // Status 7008 is also treated as success, so the folder is deleted locally
                onFolderDeleted(processor);
            } else {
                onRequestFailed(result);
            }
        }
    }

    @Override
    public String getCommandName() {
        return "FolderDelete";
    }
}
