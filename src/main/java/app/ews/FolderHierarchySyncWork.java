package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;

import app.common.Logger2;
import app.job.TaskResult;
import app.torrarel.EasAccountHelper;
import ews.EwsFolderUtils;
import ews.SyncHelper;
import ews.sync2.FolderSyncManager;
import exchange.ews.ErrorCode;
import exchange.ews.FolderHierarchyResponse;
import exchange.ews.ServiceException;
import folder.sync.FolderSyncResultHandler;

/**
 * Syncs the account's folder hierarchy: the server's changes since the account's sync key are
 * collected by FolderSyncManager and written to the folder provider. Without a sync key, or when
 * the request asks for a reset, the whole hierarchy is read again.
 */
public class FolderHierarchySyncWork extends ServiceCommand {

    public FolderHierarchySyncWork(Context context, Account account,
            android.accounts.Account platformAccount, Bundle arguments) {
        super(context, account, arguments);
    }

    @Override
    public TaskResult perform() throws ServiceException {
        final boolean reset = EwsFolderUtils.shouldResetFolderSyncState(arguments);
        final boolean isFullSync = reset || EasAccountHelper.needsFullSync(account);
        final String syncState = isFullSync ? null : account.syncKey;
        Logger2.info("EWS", "Folder hierarchy sync account:%d full:%b", account.id, isFullSync);

        FolderHierarchyResponse response = service.syncFolderHierarchy(null, null, syncState);
        FolderSyncManager manager = SyncHelper.createAccountSyncTask(context, service, account, true);
        if (isFullSync) {
            manager.applyFolderHierarchy(response, EwsFolderUtils.shouldFetchFolders(arguments));
        } else {
            manager.applyFolderSync(response, account.isDelegated());
        }

        FolderSyncResultHandler handler = new FolderSyncResultHandler(context, account,
                "com.garrobex.ews", isFullSync, manager.folderMap.values(), manager.removedFolders,
                manager.pendingFolders, manager.syncFolders, true);
        handler.setSyncKey(response.getSyncState());
        if (!handler.processResults(isFullSync)) {
            return new TaskResult(ErrorCode.ERROR_FOLDER_SAVE_FAILED);
        }
        return new TaskResult();
    }

    @Override
    public String getName() {
        return "FolderSync";
    }
}
