/*
 * Keeps an in-memory map from folder id to FolderSyncStatus for one account, rebuilt from the
 * database by loadFolders, plus a set of folder ids blocked after repeated failures and a recovery
 * flag. Each getSyncable* query first calls refreshState, which reloads the folders, recomputes
 * the recovery flag and re-derives the blocked set, and then filters folders through isEligible.
 * Sync keys and pending data move through a two-stage cycle per folder: received values are
 * committed, cleared or rolled back in bulk. Multi-folder mode is tracked by a deferred flag and
 * cached collection bytes, while the SyncBackoffManager decides whether multi-folder sync is
 * allowed at all.
 */
package eas.folder.sync;

import android.annotation.SuppressLint;
import android.content.Context;

import app.account.setup.FolderSyncStore;
import app.common.Logger2;
import app.eas.FolderTableFormatter;
import app.eas.command.WbxmlUtils;
import app.torrarel.CalendarUtilities;
import app.torrarel.ContactsSync;

import com.garrobex.eas.service.SyncBackoffManager;
import com.garrobex.folder.service.FolderValue;

import eas.command2.SyncCommand;

import folder.util.FolderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * In-memory store of the sync state of each folder of an account.
 */
public class FolderManager {

    /**
     * Keyed by folder id. Values survive reloads, so error counters and sync keys persist for as
     * long as the folder still exists in the database.
     */
    private final HashMap<Long, FolderSyncStatus> folderStates;
    /**
     * Ids of folders that are failing and whose retry time has not yet passed; isEligible rejects
     * every id in this set.
     */
    private final HashSet<Long> blockedFolderIds;
    /**
     * Cleared together with pendingCollectionData by disableMultiFolder; it is public, so callers
     * fill it directly.
     */
    public HashSet<String> permittedTypes;
    /**
     * Cached multi-folder collection bytes; a non-null value makes hasSyncState return true.
     */
    public byte[] pendingCollectionData;

    private final Context context;
    private final long accountId;
    private final SyncBackoffManager service;
    /**
     * Set by enableMultiFolder only when the service allows multi-folder sync, and cleared by
     * disableMultiFolder.
     */
    private boolean multiFolderDeferred;
    /**
     * True when at least one non-failing folder is backing off; recomputed by updateRecoveryFlag.
     */
    private boolean recoveryMode;

    @SuppressLint("UseSparseArrays")
    public FolderManager(Context context, long accountId, SyncBackoffManager service) {
        this.context = context;
        this.accountId = accountId;
        this.service = service;
        folderStates = new HashMap<>();
        blockedFolderIds = new HashSet<>();
        permittedTypes = new HashSet<>();
    }

    /**
     * The order matters: folders are reloaded before the flags are derived, so new folders are
     * included and removed ones no longer count toward recovery mode.
     */
    private void refreshState() {
        loadFolders();
        updateRecoveryFlag();
        for (FolderSyncStatus folderStatus : folderStates.values()) {
            updateBlockedState(folderStatus);
        }
    }

    /**
     * A folder is blocked only while it is both failing and before its retry time. Once isRetryDue
     * returns true it is unblocked, so one more attempt can run. Example: four errors, no backoff
     * and a retry ten minutes ahead gives blocked.
     */
    private void updateBlockedState(FolderSyncStatus folderState) {
        if (folderState.isFailing() && !folderState.isRetryDue()) {
            blockedFolderIds.add(folderState.folder.id);
        } else {
            blockedFolderIds.remove(folderState.folder.id);
        }
    }

    /**
     * Folders past the failing threshold are ignored, so a backing-off folder that keeps failing
     * does not hold the account in recovery mode.
     */
    private void updateRecoveryFlag() {
        recoveryMode = false;
        for (FolderSyncStatus folderState : folderStates.values()) {
            if (!folderState.isFailing()) {
                recoveryMode |= folderState.isBackingOff();
            }
        }
    }

    /**
     * Checks run in this order: blocked set, then type, then provider filter, then runtime
     * permission. A type of -1 skips the type check. A type of 30 accepts any folder that
     * FolderUtils.isEmailType accepts, instead of needing an exact match. A null folderTypes skips
     * the provider filter.
     */
    private boolean isEligible(FolderSyncStatus folderState, int type, HashSet<String> folderTypes) {

        if (isFolderBlocked(folderState.folder.id)) {
            return false;
        }

        if (type != -1) {
            if (type == 30) {
                if (!FolderUtils.isEmailType(folderState.folder.type)) {
                    return false;
                }
            } else if (folderState.folder.type != type) {
                return false;
            }
        }

        String provider = FolderUtils.getProviderPackage(folderState.folder.type);
        if (folderTypes != null && !folderTypes.contains(provider)) {
            return false;
        }

        if (!hasSyncPermission(provider)) {
            Logger2.debug("EAS", "Not syncing folder due to missing permission for type %s",
                    FolderUtils.getFolderTypeName(folderState.folder.type));
            return false;
        }

        return true;
    }

    /**
     * Only the calendar and contacts providers need a runtime permission check; any other provider
     * string passes.
     */
    private boolean hasSyncPermission(String provider) {
        switch (provider) {
            case "com.android.calendar":
                return CalendarUtilities.hasCalendarPermissions(context);
            case "com.android.contacts":
                return ContactsSync.hasContactsPermissions(context);
        }
        return true;
    }

    /**
     * Set multi folder mode as deferred if the service allows multi folder sync,
     * otherwise disable multi folder mode.
     */
    public void enableMultiFolder() {
        // When multi-folder sync is not allowed, disableMultiFolder also clears the permitted
        // types and the cached collection data.
        if (service.isMultiSyncAllowed()) {
            multiFolderDeferred = true;
        } else {
            disableMultiFolder();
        }
    }

    /**
     * Disable multi folder mode, reset collection sync state
     */
    public void disableMultiFolder() {
        multiFolderDeferred = false;
        permittedTypes.clear();
        pendingCollectionData = null;
    }

    /**
     * Looks up the folders of type 21 for this account in the store and turns their sync off in
     * one call; nothing in memory changes until the next reload.
     */
    public void disableUserEmailFolders() {
        Logger2.info("EAS", "Turn off sync for user email folders: account:%d", accountId);
        Long[] removeFolders = FolderSyncStore.getSyncFolderIds(context.getContentResolver(), accountId, 21);
        if (removeFolders.length > 0) {
            FolderSyncStore.setSyncEnabledForFolders(context, accountId, removeFolders, false);
        } else {
            Logger2.info("EAS", "No folders to disable");
        }
    }

    /**
     * Drops only the uncommitted keys. Committed keys are kept, unlike in resetSyncState.
     */
    public void clearSyncKeys() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            lastSync.syncKey = null;
        }
    }

    public void clearPendingData() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            lastSync.pendingData = null;
        }
    }

    /**
     * Ids not in the map are ignored. After the response updates the folder's counters, a
     * persistent error loop turns off multi-folder sync for an hour through stopService.
     */
    public void applyFolderResult(Long folderId, int firstResult, boolean multiPing, boolean heartbeatRequired, int parsedEmails, boolean syncKeyFound,
                                  Context context) {
        FolderSyncStatus folderState = folderStates.get(folderId);
        if (folderState != null) {
            folderState.applyResponse(firstResult, multiPing, heartbeatRequired, parsedEmails, syncKeyFound, context);
            if (folderState.hasPersistentError()) {
                Logger2.info("EAS", "Error loop detected on folder: %s, disable multi-folder sync temporarily", FolderUtils.describeFolder(folderState.folder));
                stopService();
            }
        }
    }

    /**
     * Promotes each received key to committed and clears the received one. Folders with no new key
     * keep their previous committed key.
     */
    public void commitSyncKeys() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            if (lastSync.syncKey != null) {
                lastSync.committedSyncKey = lastSync.syncKey;
                lastSync.syncKey = null;
            }
        }
    }

    /**
     * Same two-stage promotion as commitSyncKeys, applied to pending data.
     */
    public void commitPendingData() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            if (lastSync.pendingData != null) {
                lastSync.committedPendingData = lastSync.pendingData;
                lastSync.pendingData = null;
            }
        }
    }

    public void clearCommittedKeys() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            lastSync.committedSyncKey = null;
        }
    }

    public void clearCommittedPendingData() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            lastSync.committedPendingData = null;
        }
    }

    /**
     * Keeps committed pending data only for folders whose remoteId is in allowedFolders and not in
     * no; both sets must be non-null. Example: allowed {A,B} and no {B} leaves data only on A.
     */
    public void filterPendingData(HashSet<String> allowedFolders, HashSet<String> no) {
        for (FolderSyncStatus status : folderStates.values()) {
            if (status.committedPendingData != null) {
                if (!allowedFolders.contains(status.folder.remoteId)) {
                    status.committedPendingData = null;
                } else if (no.contains(status.folder.remoteId)) {
                    status.committedPendingData = null;
                }
            }
        }
    }

    /**
     * Clears the counters and backoff and unblocks the folder at once, without waiting for the
     * next refreshState.
     */
    public void resetFolder(Long folderId) {
        FolderSyncStatus folderState = folderStates.get(folderId);
        if (folderState != null) {
            folderState.resetFailures();
            blockedFolderIds.remove(folderState.folder.id);
        }
    }

    /**
     * Rollback the last received sync key.
     * <p>For each folder with a received sync key, drops that key together
     * with the committed one.</p>
     */
    public void rollbackSyncKeys() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            if (lastSync.syncKey != null) {
                lastSync.committedSyncKey = null;
                lastSync.syncKey = null;
            }
        }
    }

    /**
     * Works like rollbackSyncKeys for pending data: only folders with uncommitted data lose both
     * values.
     */
    public void rollbackPendingData() {
        for (FolderSyncStatus lastSync : folderStates.values()) {
            if (lastSync.pendingData != null) {
                lastSync.committedPendingData = null;
                lastSync.pendingData = null;
            }
        }
    }

    /**
     * Passes one day in milliseconds (86,400,000) to the service to suspend multi-folder sync.
     */
    public void scheduleDailyWork() {
        service.disableMultiSync(TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Suspends multi-folder sync for an hour; applyFolderResult also calls this on an error loop.
     */
    public void stopService() {
        service.disableMultiSyncOneHour();
    }

    public void startService() {
        service.enableMultiSync();
    }

    /**
     * Recomputes the recovery flag even for an unknown id, because setBackoff may have started a
     * backoff that puts the account into recovery mode.
     */
    public void setFolderBackoff(Long folderId, int count) {
        FolderSyncStatus folderState = folderStates.get(folderId);
        if (folderState != null) {
            folderState.setBackoff(count);
        }
        updateRecoveryFlag();
    }

    @SuppressLint("UseSparseArrays")
    public FolderSyncStatus getFolderState(Long folderId) {
        // Reloads from the database on every call, so the returned state reflects the current
        // folders but costs a query.
        refreshState();
        return folderStates.get(folderId);
    }

    @SuppressLint("UseSparseArrays")
    public FolderSyncStatus loadFolderState(long folderId) {
        // Builds a fresh status with zeroed counters and does not add it to folderStates. A failed
        // lookup is logged and gives null.
        try {
            FolderValue folder = FolderValue.findById(context, folderId, true);
            if (folder != null) {
                return new FolderSyncStatus(folder);
            }
        } catch (Exception e) {
            Logger2.error("EAS", e, "Exception occurred while getting FolderValue for id %s", Long.toString(folderId));
        }
        return null;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Long, FolderSyncStatus> getFolderStates() {
        // Returns the live map, so changes made by callers alter this manager's state. No refresh
        // is done here.
        return folderStates;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Long, FolderSyncStatus> getSyncableFolders(HashSet<String> folderTypes) {
        refreshState();
        HashMap<Long, FolderSyncStatus> states = new HashMap<>();
        for (FolderSyncStatus folderState : folderStates.values()) {
            if (isEligible(folderState, -1, folderTypes)) {
                states.put(folderState.folder.id, folderState);
            }
        }
        return states;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Long, FolderSyncStatus> getSyncableFoldersById(ArrayList<Long> folderIds, HashSet<String> folderTypes) {
        refreshState();
        HashMap<Long, FolderSyncStatus> states = new HashMap<>();
        // Ids missing from the reloaded map are skipped silently.
        for (Long folderId : folderIds) {
            FolderSyncStatus folderState = folderStates.get(folderId);
            if (folderState != null && isEligible(folderState, -1, folderTypes)) {
                states.put(folderState.folder.id, folderState);
            }
        }
        return states;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Long, FolderSyncStatus> getSyncableFoldersByIds(Long[] folderIds, HashSet<String> folderTypes) {
        refreshState();
        HashMap<Long, FolderSyncStatus> states = new HashMap<>();
        for (Long folderId : folderIds) {
            FolderSyncStatus folderState = folderStates.get(folderId);
            // Unlike getSyncableFoldersById, ids not in the map are loaded directly. Such states
            // are returned but not stored, so errors recorded on them are not kept by this
            // manager.
            if (folderState == null) {
                folderState = loadFolderState(folderId);
            }
            if (folderState != null && isEligible(folderState, -1, folderTypes)) {
                states.put(folderState.folder.id, folderState);
            }
        }
        return states;
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Long, FolderSyncStatus> getSyncableFoldersByType(int type, HashSet<String> folderTypes) {
        refreshState();
        HashMap<Long, FolderSyncStatus> states = new HashMap<>();
        for (FolderSyncStatus folderState : folderStates.values()) {
            if (isEligible(folderState, type, folderTypes)) {
                states.put(folderState.folder.id, folderState);
            }
        }
        return states;
    }

    @Override
    public String toString() {
        // Sorts the folders by priority before formatting; the formatter gets the full map so it
        // can look up each folder's status.
        ArrayList<FolderSyncStatus> folders = new ArrayList<>(folderStates.size());
        SyncCommand.sortFoldersByPriority(folderStates.values(), folders);
        ArrayList<FolderValue> folderImages = new ArrayList<>(folders.size());
        for (FolderSyncStatus folder : folders) {
            folderImages.add(folder.folder);
        }
        int maxLength = 50;
        FolderTableFormatter tableFormatter = new FolderTableFormatter(folderStates);
        return WbxmlUtils.buildFolderString(folderImages, tableFormatter, maxLength);
    }

    @SuppressLint("UseSparseArrays")
    public HashMap<Long, FolderSyncStatus> getSyncableFoldersByTypes(Set<Integer> types, HashSet<String> folderTypes) {
        refreshState();
        HashMap<Long, FolderSyncStatus> states = new HashMap<>();
        // A folder is added once if any listed type passes isEligible; the break stops further
        // checks for that folder.
        for (FolderSyncStatus folderState : folderStates.values()) {
            for (Integer type : types) {
                if (isEligible(folderState, type, folderTypes)) {
                    states.put(folderState.folder.id, folderState);
                    break;
                }
            }
        }
        return states;
    }

    /** True while cached multi-folder collection state is held for the next request. */
    public boolean hasSyncState() {
        return multiFolderDeferred || pendingCollectionData != null;
    }

    public void enterRecoveryMode() {
        disableMultiFolder();
    }

    /**
     * Clears received and committed keys and leaves multi-folder mode, but keeps error counters
     * and pending data.
     */
    public void resetSyncState() {
        clearSyncKeys();
        clearCommittedKeys();
        disableMultiFolder();
    }

    /**
     * Forgets all folders and blocks. The next refreshState rebuilds the statuses from the
     * database with zeroed counters.
     */
    public void resetToDefaults() {
        folderStates.clear();
        blockedFolderIds.clear();
        disableMultiFolder();
    }

    public HashMap<Long, FolderSyncStatus> getPersistedFolders() {
        // Reloads the folders but, unlike refreshState, does not recompute the blocked set or the
        // recovery flag.
        loadFolders();
        return folderStates;
    }

    public boolean isMultiFolderEnabled() {
        return service.isMultiSyncAllowed();
    }

    public boolean isFolderBlocked(long folderId) {
        return blockedFolderIds.contains(folderId);
    }

    public boolean isInRecoveryMode() {
        // Returns the flag cached by the last refreshState or setFolderBackoff; nothing is
        // computed fresh here.
        Logger2.verbose("EAS", "FolderManager InSyncRecoveryMode:%b", recoveryMode);
        return recoveryMode;
    }

    public boolean isMultiFolderDeferred() {
        return multiFolderDeferred;
    }

    /**
     * Three passes keep runtime state for folders that still exist: detach every FolderValue,
     * reattach or create from the database list, then drop entries that are still detached.
     * Example: map {1,2} and database {2,3} gives 1 removed, 2 keeping its counters with a new
     * FolderValue, and 3 added fresh.
     */
    public void loadFolders() {
        List<FolderValue> folders = app.torrarel.FolderUtils.getFolders(context, accountId);

        // reset all statuses
        for (FolderSyncStatus folderState : folderStates.values()) {
            folderState.folder = null;
        }

        // update statuses with new image of database
        for (FolderValue folder : folders) {
            FolderSyncStatus state = folderStates.get(folder.id);
            if (state != null) {
                state.folder = folder;
            } else {
                state = new FolderSyncStatus(folder);
                folderStates.put(folder.id, state);
            }
        }


        // now remove folders that are not to be kept
        Iterator<Map.Entry<Long, FolderSyncStatus>> iterator = folderStates.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().folder == null) {
                iterator.remove();
            }
        }
    }
}
