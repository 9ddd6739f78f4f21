/*
 * Creates a folder on the Exchange server from a local folder record and then links that record to
 * the server's copy. perform runs the request and retries while the server reports an invalid
 * folder sync key. Each request body is built from the account's current syncKey. A non-empty
 * response is parsed into a CrudResult that shares the SyncResult2, so the status the parser sets
 * decides the next step. On success onFolderCreated stores the server id and new sync key;
 * otherwise onRequestFailed reverts the local record.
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
 * FolderCreate is sent by the client to create a new folder on the Exchange server.
 * A missing parentId or a parentId of "-1" is sent as "0".
 */
public class FolderCreateCommand extends ProvisioningCommand {

    private final Account account;
    private final String parentId;
    private final String folderName;
    private final String description;
    private final int folderType;
    private final Context context2;
    /**
     * Row id of the local folder record, which gets the server id on success or is reverted on
     * failure.
     */
    private final long localId;

    /**
     * This is a field and is never reset, so retries counted in one perform call carry over to a
     * later call on the same instance.
     */
    private int retryCount = 0;

    private final SyncHandlerFactory handlerFactory;

    public FolderCreateCommand(Context context, Account account, String parentId, String folderName, int folderType,
            long localId, String description) {
        super(context, account);
        this.account = account;
        this.handlerFactory = new SyncHandlerFactory();
        this.parentId = (parentId == null || "-1".equals(parentId)) ? "0" : parentId;
        this.folderName = folderName;
        this.folderType = folderType;
        this.context2 = context;
        this.localId = localId;
        this.description = description;
    }

    private void onFolderCreated(CrudResult result) {
        Logger2.debug("EAS", "Folder: %s successfully created on server, server id:%s parentId:%s", this.folderName,
                result.getItemId(), result.getSyncKey());

        // Stores the server-assigned item id on the local record with localId, together with the
        // normalized parent id.
        FolderUtils.updateRemoteId(this.context2, result.getItemId(), this.parentId, this.localId);

        Logger2.debug("EAS", "Commit acct:%d, adding syncKey update record", this.account.id);

        String sKey = result.getSyncKey();
        // A null or empty sync key from the response leaves the stored account sync key unchanged.
        if (sKey != null && !sKey.isEmpty()) {
            ContentValues cvSyncKey = new ContentValues(1);
            cvSyncKey.put("syncKey", sKey);

            this.context2.getContentResolver().update(this.account.getUri(), cvSyncKey, null, null);
        }
    }

    @Override
    public void perform(SyncResult2 result) {
        Logger2.debug("EAS", "Performing folder creation %d", this.account.id);
        executeRequest(result);

        // The first request is followed by at most four retries: retryCount goes 0, 1, 2, 3, 4 and
        // the check 4 > 3 ends the loop, so up to five requests are sent. result.reset() clears
        // the previous outcome before each retry.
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
        // The folder sync key, name, normalized parent id and type go into the FolderCreate body,
        // and encodeWbxml wraps it as the HTTP entity.
        WbxmlSerializer s = FolderRequestBuilder.buildFolderCreate(
account.syncKey, folderName, parentId, folderType);
        return encodeWbxml(s);
    }

    @Override
    protected void onRequestFailed(SyncResult2 result) {
        Logger2.warn("EAS", "Folder create request failed: %s", result.getStatusMessage());
        // Reverts the local folder record identified by localId and folderName for this account.
        FolderRecordReverter.revertFolderCreate(this.context2, this.account.id, this.localId, this.folderName);
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        // An empty response skips both the success and the failure handling, so the local record
        // is left as it is.
        if (!response.isEmpty()) {
            // The processor writes into the same result object, so result.isSuccess() below
            // reflects the status parsed from the response.
            CrudResult processor = this.handlerFactory.createProcessor(result);
            processor.setOperation(CrudResult.CrudOperation.CRUD_CREATE);
            CrudResponseParser parser = new CrudResponseParser(response.getInputStream(), processor);
            parser.parseCrud();

            if (result.isSuccess()) {
                onFolderCreated(processor);
            } else {
                onRequestFailed(result);
            }
        }
    }

    @Override
    public String getCommandName() {
        return "FolderCreate";
    }
}
