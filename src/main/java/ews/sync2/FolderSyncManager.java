/*
 * Collects what a folder hierarchy sync found into public collections for a caller to apply.
 * folderMap holds new folder entries keyed by remote id, removedFolders holds entries for folders
 * already known or updated, pendingFolders holds remote ids of deleted or unreadable folders, and
 * syncFolders lists local folders picked for sync. The apply methods read a server response and
 * use effective rights and the local folder store to decide where each folder goes. For delegated
 * accounts, requiredTypes lists types that must exist, and processedTypes records which were seen;
 * addFolderByType fills any gap, as a local-only folder when useSync is set.
 */
package ews.sync2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;

import app.common.Logger2;

import app.transfer.Attachment;
import app.transfer.Download;
import app.transfer.Location;
import app.transfer.Tag;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import ews.EwsFolderUtils;
import ews.ExchangeVersions;
import ews.FolderMapping;
import ews.SyncHelper;

import exchange.ews.EmailAddress;
import exchange.ews.EwsClient;
import exchange.ews.ExchangeVersion;
import exchange.ews.Folder;
import exchange.ews.FolderHierarchyResponse;
import exchange.ews.FolderId;
import exchange.ews.FolderId2;
import exchange.ews.FolderType;

import folder.util.FolderUtils;


import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FolderSyncManager {
    /**
     * Keys are server remote ids, or a time-based key for local-only folders; a later put for the
     * same id replaces the earlier entry.
     */
    public Map<String, Download> folderMap = new HashMap<String, Download>();
    public Set<Tag> pendingFolders = new HashSet<Tag>();
    public Set<Attachment> syncFolders = new HashSet<Attachment>();
    public Set<Location> removedFolders = new HashSet<Location>();

    /**
     * Per request type: true when a folder of that type was found with usable rights, false when
     * addFolderByType had to stand in for it. Only types accepted by isFolderRequest are recorded.
     */
    private SparseBooleanArray folderFlags = new SparseBooleanArray();
    /**
     * Holds (sync key, next sync state) pairs from applyFolderSyncWithKey, and (remote id, null)
     * pairs for required folders that addFolderByType reused from the local store.
     */
    private List<Pair<String, String>> folderPairs = new ArrayList<Pair<String, String>>();

    /**
     * Remote ids, and full-sync keys, already dealt with in this run; addSubscribedFolders skips
     * them so they are not queued for deletion.
     */
    private Set<String> syncedFolderKeys = new HashSet<String>();
    /**
     * Filled by the constructor for delegated accounts only; for other accounts it starts empty,
     * so the required-type branches do nothing unless a caller adds to it through
     * getRequiredTypes.
     */
    private Set<Integer> requiredTypes = new HashSet<Integer>();
    /**
     * Types seen during this run; applyFolderSync recreates only required types missing from this
     * set.
     */
    private Set<Integer> processedTypes = new HashSet<Integer>();

    private Context context;
    private EwsClient connection;
    private Account account;
    private boolean useSync;
    /**
     * Stays null for accounts that are not delegated, and is passed as is to every
     * getEffectiveRights call.
     */
    private String rootFolderId;

    public FolderSyncManager(Context context, EwsClient connection, Account accountValue, boolean useSync) {
        this.context = context;
        this.connection = connection;
        this.account = accountValue;
        this.useSync = useSync;
        
        if(account.isDelegated()) {
            rootFolderId = this.account.getDelegateAddress(context);
            for(int type : FolderMapping.getAccountFolderIds(this.account)) {
                requiredTypes.add(type);
            }
        }
    }

    /**
     * Adds an entry with no remote id, change key or parent and with rights 0, using the type for
     * both type arguments; the name depends on whether the account is delegated.
     */
    private void createLocalFolder(int type) {
        String name = FolderUtils.getSystemFolderNameChecked(type, account.isDelegated());
        Logger2.info("EWS", "Insufficient folder permissions for '%s', create local", name);
        // Keyed by the current time in milliseconds, moved forward past any key already in use,
        // because a local folder has no remote id.
        long key = new Date().getTime();
        while(folderMap.containsKey(Long.toString(key))) key++;
        folderMap.put(Long.toString(key), new Download(null, name, null, null, type, type, 0));
    }

    /**
     * Called only from addFolderByType for type 1. It records every local folder of types 2 to 5
     * twice: in removedFolders with rights 0, and in syncFolders.
     */
    private void addDefaultFolders() {
        for(FolderValue folder : app.torrarel.FolderUtils.getFoldersByType(context, account.id, new int[]{2, 3, 4, 5})) {
            removedFolders.add(new Location(folder.name, folder.remoteId, null, folder.parentRemoteId, 0));
            syncFolders.add(new Attachment(folder.id, folder.remoteId, folder.entityUri, folder.type));
        }
    }

    private void addFoldersOfType(int requestType) {
        // mapRequestType turns the request type into the stored folder type before the lookup; the
        // matching folders go only into syncFolders.
        for(FolderValue folder : app.torrarel.FolderUtils.getFoldersByType(context, account.id, new int[]{EwsFolderUtils.mapRequestType(requestType)})) {
            syncFolders.add(new Attachment(folder.id, folder.remoteId, folder.entityUri, folder.type));
        }
    }

    private Download buildFolderEntry(Folder file, int type, Integer rights) {
        // A null rights value selects the Download constructor without rights;
        // applyFolderHierarchy passes null because it checks no rights.
        if(rights != null) {
            return new Download(file.getFolderId().getId(),
                                file.getDisplayName(), 
                                file.getFolderId().getChangeKey(), 
                                file.getParentFolderId().getId(), 
                                file.getDistinguishedFolderId().ordinal(), 
                                type, 
                                rights);
        }
        return new Download(file.getFolderId().getId(),
                            file.getDisplayName(), 
                            file.getFolderId().getChangeKey(),
                            file.getParentFolderId().getId(), 
                            file.getDistinguishedFolderId().ordinal(), 
                            type);
    }

    /**
     * Each created folder is fetched again from the server. When that returns null the folder is
     * skipped and its type is not marked processed, so applyFolderSync may later substitute it if
     * the type is required.
     */
    private void loadFolders(FolderHierarchyResponse folderResponse) {
        for (Folder folderValue : folderResponse.getCreatedFolders()) {
            Folder folder2 = EwsFolderUtils.getFolderByFolder(connection, folderValue);

            if(folder2 == null) {
                Logger2.warn("EWS", "Unable to load folder, skipping.");
                continue;
            }
            addFolder(folder2);
        }
    }

    /**
     * Returns the remote ids of created folders that already exist locally. Those go through
     * disableFolder rather than addFolder, so a folder already stored is not added to folderMap
     * again.
     */
    private Set<String> loadFoldersWithSync(FolderHierarchyResponse folderResponse) {
        Set<String> folderIds = new HashSet<String>();
        for (Folder folderValue : folderResponse.getCreatedFolders()) {
            Folder folder2 = EwsFolderUtils.getFolderByFolder(connection, folderValue);
            
            if(folder2 == null) {
                Logger2.warn("EWS", "Unable to load folder, skipping.");
                continue;
            }

            String remoteId = folder2.getFolderId().getId();
            if(app.torrarel.FolderUtils.getIdByRemoteId(context, account.id, remoteId) != FolderUtils.NO_ID) {
                disableFolder(folder2);
                folderIds.add(remoteId);
            } else {
                addFolder(folder2);
            }
        }
        return folderIds;
    }

    /**
     * Only a folder whose rights have the lowest bit set is added: rights 3 gives 3 & 1 = 1 and
     * the folder is stored, while rights 2 gives 0 and it is skipped. The type is marked processed
     * either way, so an unreadable required folder is not replaced later.
     */
    private void addFolder(Folder file) {
        int type = FolderMapping.getItemTypeId(file);

        int rights = EwsFolderUtils.getEffectiveRights(connection, file, rootFolderId);
        if((rights & 1) > 0) {
            if(requiredTypes.contains(type)) {
                // Without useSync, a required folder is recorded as existing in removedFolders
                // rather than as new in folderMap.
                if(!useSync) {
                    disableFolder(file);
                    return;
                }

                if(EwsFolderUtils.isFolderRequest(type)) {
                    setFolderFlag(type, true);
                }
            }

            folderMap.put(file.getFolderId().getId(), buildFolderEntry(file, type, rights));
        }

        processedTypes.add(type);
    }

    private void addUnknownFolder(String remoteId) {
        Pair<Long, Integer> folderMapping = app.torrarel.FolderUtils.getIdAndTypeByRemoteId(context, account.id, remoteId);
        if(folderMapping != null && requiredTypes.contains(folderMapping.second)) {
            Logger2.info("EWS", "Required folder type %d deleted by server, disabling", folderMapping.second);
            addFolderByType(folderMapping.second);
            processedTypes.add(folderMapping.second);
        } else {
            pendingFolders.add(new Tag(remoteId));
        }
    }

    /**
     * A readable folder goes into removedFolders with its rights and type. An unreadable one is
     * handled by addUnknownFolder, which either queues its id or, for a required type, substitutes
     * a folder.
     */
    private void disableFolder(Folder file) {
        int rights = EwsFolderUtils.getEffectiveRights(connection, file, rootFolderId);
        int type = FolderMapping.getItemTypeId(file);

        if((rights & 1) > 0) {
            removedFolders.add(new Location(file.getDisplayName(), 
                    file.getFolderId().getId(), 
                    file.getFolderId().getChangeKey(), 
                    file.getParentFolderId().getId(),
                    rights, 
                    type));

            if(requiredTypes.contains(type)) {
                if(EwsFolderUtils.isFolderRequest(type)) {
                    setFolderFlag(type, true);
                }
            }
        } else {
            addUnknownFolder(file.getFolderId().getId());
        }
        processedTypes.add(type);
    }

    /**
     * Created folders are handled first, then deleted ids, then updated folders, so a later step
     * can see types already marked processed.
     */
    private void processFolderChanges(FolderHierarchyResponse folderResponse) {
        loadFolders(folderResponse);

        for(FolderId itemId : folderResponse.getDeletedFolderIds()) {
            addUnknownFolder(itemId.getId());
        }

        processDeletedFolders(folderResponse);
    }

    /**
     * Iterates the response's updated folders, fetches each one again, and passes it to
     * disableFolder; folders that cannot be fetched are skipped.
     */
    private void processDeletedFolders(FolderHierarchyResponse folderResponse) {
        for(Folder folderValue : folderResponse.getUpdatedFolders()) {
            Folder folder2 = EwsFolderUtils.getFolderByFolder(connection, folderValue);
            
            if(folder2 == null) {
                Logger2.warn("EWS", "Unable to load folder, skipping.");
                continue;
            }
            
            disableFolder(folder2);
        }
    }

    private void updateStandardFolders() {
        // Runs only with useSync and a protocol version older than EXCHANGE_2013; in every other
        // case entries keep the types set when they were built.
        if(!useSync || ExchangeVersions.parseVersion(account.protocolVersion).ordinal() >= ExchangeVersion.EXCHANGE_2013.ordinal()) return;
        for(int id : FolderMapping.getSupportedIds()) {
            FolderType type = FolderMapping.getFolderForId(id);

            FolderId2 tempFolderId;
            // For delegated accounts the distinguished folder is looked up in the mailbox of the
            // account's email address.
            if(account.isDelegated()) {
                tempFolderId = new FolderId2(type, new EmailAddress(account.emailAddress));
            } else {
                tempFolderId = new FolderId2(type);
            }
            Folder file = EwsFolderUtils.getFolder(connection, tempFolderId);

            if(file != null) {
                // Only entries already in folderMap are changed: total is set to the mapping id
                // and progress to the FolderType ordinal; other standard folders are left alone.
                Download download = folderMap.get(file.getFolderId().getId());
                if(download != null) {
                    download.total = id;
                    download.progress = type.ordinal();
                }
            } else {
                Logger2.error("EWS", "Unable to fetch standard folder: %s", type.name());
            }
        }
    }

    private void setFolderFlag(int requestId, boolean value) {
        folderFlags.put(requestId, value);
    }

    public void addSubscribedFolders() {
        for(Pair<String, Integer> folder : app.torrarel.FolderUtils.getRemoteIdTypePairs(context, account.id)) {
            if(TextUtils.isEmpty(folder.first) || syncedFolderKeys.contains(folder.first)) continue;

            if(account.isDelegated()) {
                if(!requiredTypes.contains(folder.second)) {
                    pendingFolders.add(new Tag(folder.first));
                } else {
                    addFolderByType(folder.second);
                }
            } else {
                pendingFolders.add(new Tag(folder.first));
            }
        }
    }

    /**
     * This getter and the two below return the live collections, so changes made by the caller
     * show up in this manager.
     */
    public SparseBooleanArray getFolderFlags() {
        return folderFlags;
    }

    public Set<Integer> getRequiredTypes() {
        return requiredTypes;
    }

    public List<Pair<String, String>> getFolderPairs() {
        return folderPairs;
    }

    /**
     * With useSync, a new local-only folder is always created. Otherwise the local folder of that
     * type is looked up: if none exists a local folder is created; if it has a remote id it is
     * recorded for update, for sync and in folderPairs, together with the other local folders of
     * that type; if its remote id is empty nothing is added.
     */
    public void addFolderByType(int type) {
        if(EwsFolderUtils.isFolderRequest(type)) {
            setFolderFlag(type, false);
        }

        if(useSync) {
            createLocalFolder(type);
        } else {
            long folderId = FolderUtils.getFolderIdByType(context, account.id, type, true);
            FolderValue folder = FolderValue.findById(context, folderId, true);

            if(folder == null) {
                createLocalFolder(type);
            } else if(!TextUtils.isEmpty(folder.remoteId)) {
                removedFolders.add(new Location(folder.name, folder.remoteId, null, folder.parentRemoteId, 0));
                syncFolders.add(new Attachment(folder.id, folder.remoteId, folder.entityUri, folder.type));
                folderPairs.add(new Pair<String, String>(folder.remoteId, null));
                addFoldersOfType(type);

                if(type == 1) {
                    addDefaultFolders();
                }
            }
        }
    }

    /**
     * Returns null in every case except without useSync, where it returns the value getSyncValue
     * holds for the folder's remote id.
     */
    public String addFolderAndGetRemoteId(Folder file, int type) {
        String result = null;
        int rights = EwsFolderUtils.getEffectiveRights(connection, file, rootFolderId);

        // Any nonzero rights count as access here; for example rights 2 passes this check, though
        // addFolder requires the lowest bit.
        if(rights == 0) {
            addFolderByType(type);
        } else {
            if(useSync) {
                folderMap.put(file.getFolderId().getId(), buildFolderEntry(file, type, rights));
            } else {
                removedFolders.add(new Location(file.getDisplayName(), 
                        file.getFolderId().getId(),
                        file.getFolderId().getChangeKey(),
                        file.getParentFolderId().getId(), rights, type));

                result = FolderMapping.getSyncValue(context, account.id, file.getFolderId().getId());
            }

            if(EwsFolderUtils.isFolderRequest(type)) {
                setFolderFlag(type, true);
            }
        }
        return result;
    }

    /**
     * Performs no rights checks. With fetchAll, created folders already stored locally go to
     * removedFolders and syncedFolderKeys instead of folderMap. Deleted ids are queued and updated
     * folders are recorded. updateStandardFolders runs before inferFolderTypes, so a folder it
     * retypes is no longer 45 and inference skips it.
     */
    public void applyFolderHierarchy(FolderHierarchyResponse folderResponse, boolean fetchAll) {
        Set<String> unknownFolders = new HashSet<String>();

        for(Folder folderValue : folderResponse.getCreatedFolders()) {
            int type = FolderMapping.getItemTypeId(folderValue);
            String remoteId = folderValue.getFolderId().getId();
            // Folders of type 45 are gathered for inferFolderTypes. They are gathered even when
            // fetchAll sends them to removedFolders, but then they have no folderMap entry and
            // inference skips them.
            if(type == 45) {
                unknownFolders.add(remoteId);
            }

            if(fetchAll) {
                if(app.torrarel.FolderUtils.getIdByRemoteId(context, account.id, remoteId) != FolderUtils.NO_ID) {
                    this.removedFolders.add(new Location(folderValue.getDisplayName(), remoteId, folderValue.getFolderId().getChangeKey(), folderValue.getParentFolderId().getId()));
                    syncedFolderKeys.add(remoteId);
                } else {
                    folderMap.put(remoteId, buildFolderEntry(folderValue, type, null));
                }
            } else {
                folderMap.put(remoteId, buildFolderEntry(folderValue, type, null));
            }
        }

        for (FolderId folderId : folderResponse.getDeletedFolderIds()) {
            pendingFolders.add(new Tag(folderId.getId()));
        }

        for(Folder folderValue : folderResponse.getUpdatedFolders()) {
            this.removedFolders.add(new Location(folderValue.getDisplayName(), 
                    folderValue.getFolderId().getId(), 
                    folderValue.getFolderId().getChangeKey(),
                    folderValue.getParentFolderId().getId()));
        }

        updateStandardFolders();
        inferFolderTypes(unknownFolders);
    }

    public void applyFolderSync(FolderHierarchyResponse syncResponse, boolean isDelegate) {
        // With no sync state the response body is ignored, but missing required types are still
        // filled in below.
        if(syncResponse.getSyncState() != null) {
            if(isDelegate) {
                // Delegates take only the created folders into account; deleted ids and updated
                // folders in the response are not read on this path.
                Set<String> folderIds = loadFoldersWithSync(syncResponse);
                this.syncedFolderKeys.addAll(folderIds);
            } else {
                processFolderChanges(syncResponse);
            }
        }

        if(useSync || isDelegate) {
            for(int requiredType : this.requiredTypes) {
                if(!processedTypes.contains(requiredType)) {
                    addFolderByType(requiredType);
                }
            }
        }

        updateStandardFolders();
    }

    /**
     * Returns false and records nothing when the response carries no next sync state. Otherwise it
     * stores the (syncKey, nextKey) pair, and on a full sync also adds syncKey itself to
     * syncedFolderKeys.
     */
    public boolean applyFolderSyncWithKey(String syncKey, FolderHierarchyResponse syncResponse, boolean isFullSync) {
        String nextKey;

        nextKey = syncResponse.getSyncState();
        if(nextKey != null) {
            if(isFullSync) {
                Set<String> folderIds = loadFoldersWithSync(syncResponse);

                this.syncedFolderKeys.add(syncKey);
                this.syncedFolderKeys.addAll(folderIds);
            } else {
                processFolderChanges(syncResponse);
            }

            this.folderPairs.add(new Pair<String, String>(syncKey, nextKey));
            return true;
        }
        return false;
    }

    public void handleFolderFetchResult(FolderValue folderValue, Folder file) {
        // A fetched folder is treated like an updated one; a failed fetch is treated like a
        // deleted id.
        if(file != null) {            
            disableFolder(file);
        } else {
            Logger2.warn("EWS", "Unable to fetch folder type:%d id:%d remoteId:%s", folderValue.type, folderValue.id, folderValue.remoteId);
            addUnknownFolder(folderValue.remoteId);
        }
    }

    /**
     * Gives each type-45 folder in folderMap the canonical type of its parent entry. A folder
     * whose parent has no entry or no parent id stays at 45 and is logged as skipped, and so does
     * one whose canonical id is 45; neither is retried.
     */
    void inferFolderTypes(Set<String> unkownFolders) {
        Logger2.info("EWS", "%d added folder(s) require type", unkownFolders.size());
        Set<String> pendingSet = new HashSet<String>();

        for(String requestId : unkownFolders) {
            Download value = folderMap.get(requestId);
            
            if(value != null && value.total == 45) {
                String parentKey = value.mimeType; // parent folder id

                if(!TextUtils.isEmpty(parentKey)) {
                    Download parent = folderMap.get(parentKey);
                    if(parent != null) {
                        if(parent.total != 45) {
                            int effectiveId = FolderMapping.getCanonicalId(parent.total);
                            
                            if(effectiveId != 45) {
                                Logger2.debug("EWS", "Folder id:%s, using inferred type:%s", SyncHelper.abbreviateValue(requestId), FolderUtils.getFolderTypeName(effectiveId));
                                value.total = effectiveId;
                            }
                        } else {
                            Logger2.debug("EWS", "Parent type for folder id:%s not yet determined", SyncHelper.abbreviateValue(requestId));
                            pendingSet.add(requestId);
                        }
                    } else {
                        Logger2.warn("EWS", "Couldn't find parent for folder id:%s, could not infer type", SyncHelper.abbreviateValue(requestId));
                        Logger2.warnPrivate("EWS", "Folder '%s' will be skipped", value.name);
                    }
                } else {
                    Logger2.warn("EWS", "Parent not set for folder id:%s, could not infer type", SyncHelper.abbreviateValue(requestId));
                    Logger2.warnPrivate("EWS", "Folder '%s' will be skipped", value.name);
                }
            }
        }

        // iterate again on pending entries.
        if(!pendingSet.isEmpty() && unkownFolders.size() > pendingSet.size()) {
            // A new pass runs only if the previous one resolved at least one folder, so recursion
            // always ends. For example, with A under B and B under a typed folder, checking A
            // first leaves A pending and resolves B; the second pass over {A} then resolves A. If
            // no folder in the set resolves, the pending set is as large as the input and the
            // recursion stops.
            inferFolderTypes(pendingSet);
        }
    }
}
