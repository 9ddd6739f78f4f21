package app.ews;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import app.common.Logger2;
import app.job.TaskResult;
import exchange.ews.ErrorCode;
import exchange.ews.FolderId;
import exchange.ews.PropertySet;
import exchange.ews.ServiceException;
import exchange.ews.SyncFolderItemsResponse;
import ews.FolderSyncFactory;
import ews.SyncHelper;
import ews.sync2.BatchOperation;
import folder.util.FolderUtils;
import lombok.SneakyThrows;

/**
 * Command to sync a single folder by id.
 */
public class SyncFolderCommand extends ValueCommand<Long> {

    /**
     * Constructs a new SyncFolderCommand for a single folder.
     */
    public SyncFolderCommand (Context context, Account account, Bundle arguments, long folderId) {
        super(context, account, arguments, folderId);
    }

    /**
     * Load folder from database by id.
     * @return the folder, or null if it cannot be synced.
     */
    private FolderValue loadFolder() {
        FolderValue folder = FolderValue.findById(context, value, true);
        // An empty remote id or "-1" cannot be synced, so it is treated the same as a missing
        // folder.
        if (folder == null || TextUtils.isEmpty(folder.remoteId) ||
                "-1".equals(folder.remoteId)) {
            Logger2.info("EWS", "Unable to sync folder id:%d", value);
            return null;
        }
        return folder;
    }

    /**
     * Syncs the contents of a single folder.
     * @return TaskResult indicating success or failure of the sync operation.
     */
    @SneakyThrows
    private TaskResult syncFolder(final FolderValue folder, final FolderId remoteFolder) {
        // An explicit argument overrides the default, which is id-only for special folder types.
        boolean idOnly = arguments.getBoolean(
                "__SYNC_ID_ONLY__",
                FolderSyncFactory.isSpecialFolderType(folder.type));

        boolean replay = arguments.getBoolean("__SYNC_ONE_ITEM__", false);

        int syncInterval = FolderSyncFactory.getSyncInterval(folder.type, idOnly, replay);

        Logger2.info("EWS", "Syncing folder:%s id:%d syncKey:%s idOnly:%b batchSize:%d",
                FolderUtils.getFolderTypeName(folder.type), folder.id,
                SyncHelper.describeSyncKey(folder.sync3), idOnly, syncInterval);

        // Build a property set for this sync
        PropertySet propertySet = FolderSyncFactory.getItemPropertySet(folder.type, idOnly);
        Logger2.verbose("EWS", "Sync maxItems:%d shape:%s",
                syncInterval, propertySet.toString());

        SyncFolderItemsResponse response;
        try {
            response = service.syncFolderItems(remoteFolder,
                    propertySet,
                    SyncHelper.getFolderSyncKey(folder),  // Sync Key
                    null,
                    syncInterval,
                    FolderSyncFactory.getTraversalType(folder.type));
        }
        catch (ServiceException se) {
            // On retry, sync a single item at a time.
            if (canRetry() && !replay) {
                arguments.putBoolean("__SYNC_ONE_ITEM__", true);
            }

            throw se;
        }

        BatchOperation task = FolderSyncFactory.createSyncTask(context, service, account, folder, arguments);
        return task.commit(response);
    }

    /**
     * Sync the folder if it is the default inbox or a sync was requested for it,
     * otherwise return the no-retry result to drop the current scheduled request.
     *
     * @return TaskResult instance in success.
     */
    @Override
    public TaskResult perform() {
        FolderValue folder = loadFolder();
        if (folder == null) {
            return new TaskResult(ErrorCode.ERROR_FOLDER_NOT_FOUND);
        }

        // Only the default inbox syncs without a request. Other folders need a sync request,
        // otherwise the do-not-retry result drops the scheduled request.
        if (!FolderUtils.isDefaultInbox(folder) && !SyncHelper.isFolderSyncRequested(folder, arguments)) {
            Logger2.info("EWS",
                    "Skipping Sync for folder (id:%d), not enabled for sync and not on-demand", folder.id);
            return new TaskResult(ErrorCode.ERROR_TRANSIENT_DO_NOT_RETRY);
        }

        return syncFolder(folder, new FolderId(folder.remoteId));
    }

    @Override
    public boolean canRetry() {
        return true;
    }

    @Override
    public String getName() {
        return "Sync";
    }
}
