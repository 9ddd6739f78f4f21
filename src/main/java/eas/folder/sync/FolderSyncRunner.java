/*
 * Takes a prepared map of folder states and sends them to the server through SyncCommand
 * operations run by the OperationRunner, writing the outcome into a shared SyncResult2. sync is
 * the entry point: it skips accounts with the legacy flag set and enables push idle for request
 * types 1000 and 1001. It then sends either one request per folder or a single multi-folder
 * request. The per-folder path stops as soon as a result asks for a folder list sync, while the
 * multi-folder path reports back to the SyncBackoffManager.
 */
package eas.folder.sync;

import android.os.Bundle;

import app.common.Logger2;
import app.eas.command.SyncScheduler;

import com.garrobex.eas.service.SyncBackoffManager;
import com.garrobex.folder.service.FolderValue;

import eas.command2.SyncCommand;
import eas.command.SyncRequestWriter;

import email.config.AccountConfig;

import event.CommandRequest;
import event.OperationRunner;

import folder.util.FolderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import sync.result.SyncResult2;

/**
 * Runs the sync of the folders of an account, one by one or as a multi-folder sync.
 */
public class FolderSyncRunner {
    /**
     * Used only to enable push idle from sync.
     */
    private final SyncScheduler requestHelper = new SyncScheduler();
    private final AccountConfig session;
    private final OperationRunner executor;
    private final FolderManager folderManager;
    private final SyncBackoffManager service;

    public FolderSyncRunner(AccountConfig session, SyncBackoffManager service, OperationRunner executor, FolderManager folderManager) {
        this.session = session;
        this.executor = executor;
        this.folderManager = folderManager;
        this.service = service;
    }

    private void syncFolders(HashMap<Long, FolderSyncStatus> folders, SyncResult2 result, SyncRequestWriter options) {
        // Falls back to one request per folder when the session has multi-sync off or the service
        // currently disallows it.
        if (!session.multiSync || !service.isMultiSyncAllowed()) {
            if (!service.isMultiSyncAllowed()) {
                Logger2.info("EAS", "Multi-folder sync has been disabled, don't send wait");
                // Clears bit 0 of cachedOptions only when the service disallows multi-sync, not
                // when the session alone has it off.
                options.cachedOptions &= ~1;
            }
            Set<Map.Entry<Long, FolderSyncStatus>> entries = folders.entrySet();
            // Read once before the loop, so backoff changes made while syncing do not change which
            // folders this pass skips.
            boolean recoveryMode = folderManager.isInRecoveryMode();
            for (Map.Entry<Long, FolderSyncStatus> entry : entries) {
                FolderSyncStatus folderState = entry.getValue();
                // Set before every folder, so each request starts from a window of 20 whatever an
                // earlier request left in the shared options.
                options.windowSize = 20;
                boolean shouldSync = true;
                // In recovery mode only folders that are still backing off are synced; all others
                // wait for a later pass.
                if (recoveryMode && !folderState.isBackingOff()) {
                    Logger2.debug("EAS", "In sync recovery mode - skip this folder: %d", folderState.folder.id);
                    shouldSync = false;
                }
                if (shouldSync) {
                    syncFolder(folderState, result, options);
                    // The remaining folders are left unsynced once the server requests a folder
                    // list sync.
                    if (isFolderListSyncRequested(result)) {
                        return;
                    }
                }
            }
            return;
        }
        syncMultipleFolders(folders, result, options);
    }

    private boolean isFolderListSyncRequested(SyncResult2 result) {
        if (result.statusCode == SyncResult2.CODE_SYNC_FOLDERS) {
            Logger2.info("EAS", "Stopping one by one folder sync - folder list sync was requested");
            return true;
        }
        return false;
    }

    private void syncFolder(FolderSyncStatus folderState, SyncResult2 result, SyncRequestWriter options) {
        try {
            Logger2.debug("EAS", "SyncManager, synchronizing folder %s", FolderUtils.describeFolder(folderState.folder));
            SyncCommand command = new SyncCommand(session.context, session.account, session.getAndroidAccount(), session,
                    folderManager, folderState, options, service.networkStats);
            executor.runOperation(command, result);
        } catch (Exception e) {
            // Any exception becomes CODE_NETWORK_FAILURE in the shared result, and the caller's
            // loop goes on with the next folder.
            result.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
            Logger2.error("EAS", e, "SyncManager, synchronizing folder %s got exception for account:%d",
                    FolderUtils.describeFolder(folderState.folder), session.account.id);
        }
    }

    private void syncMultipleFolders(HashMap<Long, FolderSyncStatus> folders, SyncResult2 result, SyncRequestWriter options) {
        try {
            // When throttled, nothing is sent and the result is set to CODE_RETRY.
            if (service.isThrottled()) {
                result.statusCode = SyncResult2.CODE_RETRY;
                return;
            }
            Logger2.debug("EAS", "SyncManager, synchronizing %d folders", folders.size());
            SyncCommand command = new SyncCommand(session.context, session.account, session.getAndroidAccount(), session,
                    folderManager, folders.values(), options, service.networkStats);
            executor.runOperation(command, result);
            // Tells the service whether any changes arrived.
            service.onRequestFinished(command.getPendingChanges() > 0, true, result);

        } catch (Exception e) {
            // An exception also skips onRequestFinished, so the service hears only about requests
            // that completed.
            result.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
            Logger2.error("EAS", e, "SyncMananger, synchronizing folders, exception for account %d", session.account.id);
        }
    }

    public ArrayList<FolderValue> getFolders(Bundle bundle) {
        // Reads the folder ids from the bundle and loads their FolderValues.
        Long[] folderIds = FolderUtils.getMailboxIdsFromBundle(bundle);
        return FolderValue.findAll(session.context, folderIds, true);
    }

    public void sync(CommandRequest request,
 HashMap<Long, FolderSyncStatus> folders, SyncResult2 result, SyncRequestWriter options) {
        // Returns without touching result, so its status stays as the caller set it.
        if (session.account.isLegacyFlagSet()) {
            Logger2.info("EAS", "Account is in a security hold state: account:%d", session.account.id);
            return;
        }
        int reason = request.type;
        if (reason == 1000 || reason == 1001) {
            requestHelper.enablePushIdle(session.getAndroidAccount(), session.context);
        }
        syncFolders(folders, result, options);
    }
}
