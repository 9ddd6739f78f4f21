/*
 * Collects the values from one folder create, delete or update reply and turns its status into the
 * code stored on a shared SyncResult2. The parser calls the setters while reading, then
 * applyResult once at the end. Only statusCode on the SyncResult2 is written; the id and key
 * fields stay here for callers to read.
 */
package eas.parser;

import sync.result.EasStatusCodes;
import sync.result.SyncResult2;

public class CrudResult {
    private final SyncResult2 syncResult;

    private String syncKey;
    private String itemId;
    private String collectionId;
    /**
     * Stays 0 when the reply has no status element, and 0 is then mapped through the default
     * branch.
     */
    private int errorCode;
    private CrudOperation operation;

    public CrudResult(SyncResult2 syncResult){
        this.syncResult = syncResult;
    }

    /**
     * Maps a server status to an internal status code; unknown statuses become 1000.
     */
    static int toErrorCode(int wbxmlCode, CrudOperation operation) {
        int result = wbxmlCode;

        switch (wbxmlCode) {
            case 1 :
                result = SyncResult2.CODE_OK;
                break;

            case 2 :
                result = SyncResult2.CODE_FOLDERS_FOLDER_EXISTS;
                break;

            case 3 :
                // A null operation takes the non-create branch.
                result = (operation == CrudOperation.CRUD_CREATE) ? SyncResult2.CODE_FOLDERS_SYSTEM_FOLDER : SyncResult2.CODE_FOLDERS_IS_SYSTEM_FOLDER;
                break;

            case 4 :
                result = SyncResult2.CODE_FOLDERS_FOLDER_DOES_NOT_EXIST;
                break;

            case 5 :
                result = SyncResult2.CODE_FOLDERS_FOLDER_NOT_FOUND;
                break;

            case 6 :
                result = SyncResult2.CODE_FOLDERS_SERVER_ERROR;
                break;

            case 9 :
                result = SyncResult2.CODE_FOLDERS_BAD_SYNC_KEY;
                break;

            case 10 :
                result = SyncResult2.CODE_FOLDERS_INVALID_REQUEST;
                break;

            case 11 :
                result = SyncResult2.CODE_FOLDERS_UNKNOWN_ERROR;
                break;

            case 12 :
                result = SyncResult2.CODE_FOLDERS_UNKNOWN_CODE;
                break;

            default:
                if (!EasStatusCodes.isKnownCode(wbxmlCode)) {
                    result = SyncResult2.CODE_UNKNOWN_ERROR;
                }
        }
        return result;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setOperation(CrudOperation operation) {
        this.operation = operation;
    }

    /**
     * Sets the status only. The sync key, item id and collection id are not copied to syncResult.
     */
    public void applyResult() {
        syncResult.statusCode = toErrorCode(errorCode,operation);
    }

    public String getCollectionId() {
        return collectionId;
    }

    public enum CrudOperation {
        CRUD_CREATE,
        CRUD_DELETE,
        CRUD_UPDATE
    }
}
