/*
 * Holds one sync round's state, keyed by folder id: the local adds, updates and deletes sent, the
 * server's result for each, messages, and the content provider operations built from them. Pending
 * adds and add results are keyed by client id, and updates, deletes and their results by server
 * id, which is how SyncHandler pairs a result with its item. Operations go either to a per-folder
 * list, applied under the authority given to setAuthority, or to per-folder, per-authority lists.
 * commit applies both kinds and then calls the folder's listener.
 */
package eas.sync;

import android.annotation.SuppressLint;
import android.content.ContentProviderResult;
import android.content.Context;

import app.account.setup.MessageStore;
import app.common.Logger2;

import com.garrobex.message.service.MessageValue;

import crypto.BatchOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class SyncBatch {
    /**
     * Each inner map belongs to one folder and is created on first put by putLocalRecord; a folder
     * never written has no entry.
     */
    private final Map<Long, HashMap<String, SyncItem>> addsByFolder = new HashMap<>();
    private final Map<Long, HashMap<String, SyncItem>> updatesByFolder = new HashMap<>();
    private final Map<Long, HashMap<String, SyncItem>> deletesByFolder = new HashMap<>();
    /**
     * Filled through putServerResult, with the same keys as the matching pending map so that a
     * result can find its item.
     */
    private final Map<Long, HashMap<String, MeetingResponseResult>> addResultsByFolder = new HashMap<>();
    private final Map<Long, HashMap<String, MeetingResponseResult>> updateResultsByFolder = new HashMap<>();
    private final Map<Long, HashMap<String, MeetingResponseResult>> deleteResultsByFolder = new HashMap<>();
    /**
     * Appended to by addMessage and returned by getMessages; commit does not read it.
     */
    private final Map<Long, ArrayList<MessageValue>> messagesByFolder = new HashMap<>();
    /**
     * Applied by commit under authorities.get(folderId), before the per-authority lists.
     */
    private final Map<Long, ArrayList<BatchOperation>> operationsByFolder = new HashMap<>();
    /**
     * Folder id to authority to operations; commit applies each authority's list separately after
     * the main list.
     */
    private final Map<Long, Map<String, ArrayList<BatchOperation>>> folderOperations = new HashMap<>();
    /**
     * One listener per folder; a second setCommitListener for the same folder replaces the first.
     */
    private final Map<Long, CommitListener> commitListeners = new HashMap<>();
    private final Map<Long, String> authorities = new HashMap<>();
    /**
     * Stored by setServerId and read by getServerId; commit does not use it.
     */
    private final Map<Long, String> serverIds = new HashMap<>();
    public final Map<String, MessageValue> messagesByClientId = new HashMap<>();
    /**
     * SyncHandler.processUpdateResults checks this set, and for a failed update whose server id is
     * in it, builds no failure operations.
     */
    public final Set<String> serverUpdatedIds = new HashSet<>();

    public interface CommitListener {
        void onCommitted();
    }

    /**
     * Sums item counts across every folder of one map; countPending adds these up over the three
     * pending maps.
     */
    private int countEntries(Map<Long, HashMap<String, SyncItem>> map) {
        int total = 0;
        for (HashMap<String, SyncItem> group : map.values()) {
            total += group.size();
        }

        return total;
    }

    /**
     * An unknown folder or a missing key is ignored.
     */
    private void removeEntry(Map<Long, HashMap<String, SyncItem>> map, Long folderId, String key) {
        HashMap<String, SyncItem> folderMap = map.get(folderId);
        if (folderMap != null) {
            folderMap.remove(key);
        }
    }

    /**
     * Creates the folder's map on first use. A second put with the same key replaces the earlier
     * item.
     */
    private void putLocalRecord(Map<Long, HashMap<String, SyncItem>> map, Long folderId, String clientId, SyncItem record) {
        HashMap<String, SyncItem> folderValues = map.get(folderId);
        if (folderValues == null) {
            folderValues = new HashMap<>();
            map.put(folderId, folderValues);
        }
        folderValues.put(clientId, record);
    }

    private void putServerResult(Map<Long, HashMap<String, MeetingResponseResult>> map, Long folderId, String clientId, MeetingResponseResult result) {
        HashMap<String, MeetingResponseResult> folderValues = map.get(folderId);
        if (folderValues == null) {
            folderValues = new HashMap<>();
            map.put(folderId, folderValues);
        }
        folderValues.put(clientId, result);
    }

    /**
     * Returns the stored map itself, so removals by callers change the batch. For an unknown
     * folder a new empty map is returned but not stored, so changes to it are lost.
     */
    private HashMap<String, SyncItem> getLocalRecords(Map<Long, HashMap<String, SyncItem>> map, Long folderId) {
        HashMap<String, SyncItem> folderValues = map.get(folderId);
        return (folderValues != null) ? folderValues : new HashMap<String, SyncItem>();
    }

    /**
     * Same rule as getLocalRecords: the live map for a known folder, or a detached empty one.
     */
    private HashMap<String, MeetingResponseResult> getServerResults(Map<Long, HashMap<String, MeetingResponseResult>> map, Long folderId) {
        HashMap<String, MeetingResponseResult> folderValues = map.get(folderId);
        return (folderValues != null) ? folderValues : new HashMap<String, MeetingResponseResult>();
    }

    /**
     * processUpdateResults removes each answered entry from this live map and then settles
     * whatever remains.
     */
    public HashMap<String, SyncItem> getPendingUpdates(Long folderId) {
        return getLocalRecords(updatesByFolder, folderId);
    }

    public HashMap<String, MeetingResponseResult> getUpdateResults(Long folderId) {
        return getServerResults(updateResultsByFolder, folderId);
    }

    /**
     * Adds are keyed by client id, while removePendingUpdate below takes a server id.
     */
    public void removePendingAdd(Long folderId, String clientId) {
        removeEntry(addsByFolder, folderId, clientId);
    }

    public void removePendingUpdate(Long folderId, String serverId) {
        removeEntry(updatesByFolder, folderId, serverId);
    }

    /**
     * Creates the folder's list on first use. addAll throws on a null list, which is why
     * SyncHandler checks its lists for null before calling this.
     */
    public void addOperations(Long folderId, ArrayList<BatchOperation> operations) {
        ArrayList<BatchOperation> folderOperations = operationsByFolder.get(folderId);
        if (folderOperations == null) {
            folderOperations = new ArrayList<>();
            operationsByFolder.put(folderId, folderOperations);
        }
        folderOperations.addAll(operations);
    }

    public void setAuthority(Long folderId, String authority) {
        authorities.put(folderId, authority);
    }

    public void setCommitListener(CommitListener listener, Long folderId) {
        commitListeners.put(folderId, listener);
    }

    /**
     * Creates the folder map and the authority list as needed and appends. These operations do not
     * depend on setAuthority.
     */
    public void addFolderOperations(Long folderId, String authority, List<BatchOperation> ops) {
        Map<String, ArrayList<BatchOperation>> folderMap = folderOperations.get(folderId);
        if (folderMap == null) {
            folderMap = new HashMap<>();
            folderOperations.put(folderId, folderMap);
        }

        ArrayList<BatchOperation> authorityOps = folderMap.get(authority);
        if (authorityOps == null) {
            authorityOps = new ArrayList<>();
            folderMap.put(authority, authorityOps);
        }
        authorityOps.addAll(ops);
    }

    public void setServerId(Long folderId, String serverId) {
        serverIds.put(folderId, serverId);
    }

    /**
     * Same as addOperations for a single operation.
     */
    public void addOperation(Long folderId, BatchOperation operation) {
        ArrayList<BatchOperation> folderOperations = operationsByFolder.get(folderId);
        if (folderOperations == null) {
            folderOperations = new ArrayList<>();
            operationsByFolder.put(folderId, folderOperations);
        }
        folderOperations.add(operation);
    }

    public void addMessage(Long folderId, MessageValue message) {
        ArrayList<MessageValue> folderMessages = messagesByFolder.get(folderId);
        if (folderMessages == null) {
            folderMessages = new ArrayList<>();
            messagesByFolder.put(folderId, folderMessages);
        }
        folderMessages.add(message);
    }

    /**
     * Keyed by client id, matching putAddResult, so processAddResults can look up the item by
     * result.clientId.
     */
    public void putPendingAdd(Long folderId, String clientId, SyncItem item) {
        putLocalRecord(addsByFolder, folderId, clientId, item);
    }

    /**
     * Deletes and updates are keyed by server id, matching their result maps.
     */
    public void putPendingDelete(Long folderId, String serverId, SyncItem item) {
        putLocalRecord(deletesByFolder, folderId, serverId, item);
    }

    public void putPendingUpdate(Long folderId, String serverId, SyncItem item) {
        putLocalRecord(updatesByFolder, folderId, serverId, item);
    }

    public void putAddResult(Long folderId, String clientId, MeetingResponseResult result) {
        putServerResult(addResultsByFolder, folderId, clientId, result);
    }

    public void putDeleteResult(Long folderId, String serverId, MeetingResponseResult result) {
        putServerResult(deleteResultsByFolder, folderId, serverId, result);
    }

    public void putUpdateResult(Long folderId, String serverId, MeetingResponseResult result) {
        putServerResult(updateResultsByFolder, folderId, serverId, result);
    }

    /**
     * Only queued operations of both kinds are dropped. Pending items, results, messages,
     * authority and listener remain, so a later commit for the folder returns 0.
     */
    public void clearFolder(Long folderId) {
        operationsByFolder.remove(folderId);
        folderOperations.remove(folderId);
    }

    /**
     * Returns the total number of results from the main commit and every per-authority commit. An
     * empty or missing main list, or a missing authority, returns 0 without applying the
     * per-authority lists or calling the listener. For example, 3 main operations and 2 under
     * another authority, each giving one result, return 5. Operations stay queued after commit
     * until clearFolder.
     */
    public int commit(Long folderId, Context context) {
        int count = 0;
        ArrayList<BatchOperation> operations = operationsByFolder.get(folderId);

        if ((operations == null) || (operations.size() == 0)) {
            Logger2.verbose("EAS", "No operations to commit for folder:%d", folderId);
            return count;
        }

        String authority = authorities.get(folderId);
        if (authority == null) {
            Logger2.warn("EAS", "Unable to commit operations for folder:%d, authority not set.", folderId);
            return count;
        }

        ContentProviderResult[] results = MessageStore.commitOperations(context, authority, operations);
        // A null result array counts as 0.
        count = (results == null) ? 0 : results.length;

        Map<String, ArrayList<BatchOperation>> folderMap = folderOperations.get(folderId);

        if (folderMap != null) {
            for (String auth : folderMap.keySet()) {
                results = MessageStore.commitOperations(context, auth, folderMap.get(auth));
                count += (results == null) ? 0 : results.length;
            }
        }

        // The listener runs after both kinds of commit, whatever the counts were.
        if (commitListeners.containsKey(folderId)) {
            commitListeners.get(folderId).onCommitted();
        }

        return count;
    }

    public HashMap<String, SyncItem> getPendingAdds(Long folderId) {
        return getLocalRecords(addsByFolder, folderId);
    }

    public HashMap<String, MeetingResponseResult> getAddResults(Long folderId) {
        return getServerResults(addResultsByFolder, folderId);
    }

    public HashMap<String, SyncItem> getPendingDeletes(Long folderId) {
        return getLocalRecords(deletesByFolder, folderId);
    }

    public HashMap<String, MeetingResponseResult> getDeleteResults(Long folderId) {
        return getServerResults(deleteResultsByFolder, folderId);
    }

    public String getServerId(Long folderId) {
        return serverIds.get(folderId);
    }

    public ArrayList<MessageValue> getMessages(Long folderId) {
        ArrayList<MessageValue> messages = messagesByFolder.get(folderId);
        return (messages != null) ? messages : new ArrayList<MessageValue>();
    }

    /**
     * Counts pending items in every folder, whether or not they already have results.
     */
    public int countPending() {
        return countEntries(addsByFolder) + countEntries(updatesByFolder) + countEntries(deletesByFolder);
    }
}
