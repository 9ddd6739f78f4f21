/*
 * Concrete binder object whose methods FolderServiceStub.onTransact calls for each incoming
 * transaction. That stub creates a fresh ServiceResult for every call and writes it into the reply
 * afterwards.
 */
package app.folder.ipc;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ServiceResult;

import java.util.List;

public class FolderServiceImpl extends FolderService.FolderServiceStub {
    @Override public int getVersion() {
        // Reported to clients through TRANSACTION_getVersion.
        return 1;
    }

    @Override public String saveFolder(FolderValue folder, ServiceResult result) {
        return null;
    }

    @Override public void moveFolder(String folderId, String newParentFolderId, String newFolderDisplayName, ServiceResult result) {

    }

    @Override public void deleteFolder(String folderId, ServiceResult result) {

    }

    @Override public void setFolderSyncFlag(String folderId, boolean syncFlag, ServiceResult result) {

    }

    @Override public void updateFolderList(List<String> folderIds, ServiceResult result) {

    }
}
