/*
 * Base for per-data-type handlers that turn a SyncBatch's local changes and server results into
 * content provider operations queued on the batch. processAddResults and processUpdateResults pair
 * each result with its pending item, adds by client id and updates by server id. They use the
 * subclass builders for status 1 and processFailedOperation otherwise. processDeleteResults
 * deletes every pending item with a local row, and reportFailures gives each pending add and
 * update a failure result. The constructor's name is used only in log messages.
 */
package eas.sync;

import app.common.Logger2;

import crypto.BatchOperation;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SyncHandler {
    private final String name;
    /**
     * Read by the calendar handler as its retry limit.
     */
    public final int maxAttempts = 3;

    /**
     * Returns how many items were given a failure result with the given status. A result already
     * stored under the same key is replaced.
     */
    public int reportFailures(SyncBatch batch, Long folderId, int status) {
        int failures = 0;
        HashMap<String, SyncItem> pendingAdds = batch.getPendingAdds(folderId);
        for (String clientId : pendingAdds.keySet()) {
            Logger2.info("EAS", "Found failed add in folder %d dbid %d", folderId, pendingAdds.get(clientId).localId);
            batch.putAddResult(folderId, clientId, new MeetingResponseResult(null, clientId, status));
            failures++;
        }

        HashMap<String, SyncItem> pendingUpdates = batch.getPendingUpdates(folderId);
        for (String serverId : pendingUpdates.keySet()) {
            Logger2.info("EAS", "Found failed update in folder %d dbid %d", folderId, pendingUpdates.get(serverId).localId);
            batch.putUpdateResult(folderId, serverId, new MeetingResponseResult(serverId, null, status));
            failures++;
        }

        return failures;
    }

    protected abstract ArrayList<BatchOperation> buildAdd(SyncItem added, MeetingResponseResult result, String authority, long folderId, boolean imapAppend);
    protected abstract BatchOperation buildDelete(SyncItem deleted, String authority);
    protected abstract ArrayList<BatchOperation> buildUpdate(SyncItem user, MeetingResponseResult result, String authority, boolean imapAppend);

    /**
     * Success-path wrappers that pass imapAppend false; failure handling calls buildAdd or
     * buildUpdate with true instead.
     */
    protected ArrayList<BatchOperation> buildAddOperations(SyncItem item, MeetingResponseResult result, String authority, long folderId) {
        return buildAdd(item, result, authority, folderId, false  /*imapAppend*/);
    }

    protected ArrayList<BatchOperation> buildUpdateOperations(SyncItem item, MeetingResponseResult result, String authority) {
        return buildUpdate(item, result, authority, false  /*imapAppend*/);
    }

    protected enum OperationType {
        ADD,
        UPDATE,
        DELETE
    }

    /**
     * result must be non-null, and under status 115 so must operationType. Status 115 builds an
     * update with imapAppend true even for an add, and any other status returns null, so nothing
     * is queued.
     */
    protected ArrayList<BatchOperation> processFailedOperation(SyncItem item,
                                                               MeetingResponseResult result,
                                                               String authority,
                                                               OperationType operationType) {

        ArrayList<BatchOperation> operations = null;

        if (result.status == 115) {
            Logger2.warn("EAS", "Server has rejected %s for being too large. Clearing dirty.", operationType.name());
            // For an email add this means sync1 and dirty 0 are written rather than remote_id.
            operations = buildUpdate(item, result, authority, true  /*imapAppend*/);
        } else {
            Logger2.warn("EAS", "Unhandled failed operation!");
        }

        return operations;
    }

    SyncHandler(String name) {
        this.name = name;
    }

    /**
     * Iterates results, not pending adds, so an add without a result is not touched here. status
     * is the overall response status, separate from each result's status. A value of 2 sets bit
     * 0x1 on a failed item before processFailedOperation sees it, which the email handler's
     * markStateSent checks.
     */
    public void processAddResults(SyncBatch batch, String authority, Long folderId, int status) {
        HashMap<String, MeetingResponseResult> results = batch.getAddResults(folderId);
        HashMap<String, SyncItem> pendingAdds = batch.getPendingAdds(folderId);
        Logger2.debug("EAS", "%s adds folder:%d res:%d req:%d", name, folderId, results.size(), pendingAdds.size());
        for (MeetingResponseResult result : results.values()) {
            SyncItem item = pendingAdds.get(result.clientId);
            // Status 1 is success. A missing item or a negative localId is skipped without any
            // failure handling.
            if (result.status == 1) {
                if ((item != null) && (item.localId >= 0)) {
                    batch.addOperations(folderId, buildAddOperations(item, result, authority, folderId));
                    Logger2.info("EAS", "New %s with clientId:%s and dbId:%d was given serverId:%s", name, result.clientId, item.localId, result.serverId);
                }
            } else {
                Logger2.warn("EAS", "%s add failed with status:%d for clientId:%s", name, result.status, result.clientId);

                // Record the failed add attempt in the item's state bits
                if (item != null && status == 2) {
                    item.syncVersion = item.syncVersion | 1L;
                }

                ArrayList<BatchOperation> newOperations = processFailedOperation(item, result, authority, OperationType.ADD);
                if (newOperations != null) {
                    batch.addOperations(folderId, newOperations);
                }
            }
        }
    }

    /**
     * Results are only counted in the log. Each pending delete with a local row is deleted
     * whatever its result status.
     */
    public void processDeleteResults(SyncBatch batch, String authority, Long folderId) {
        HashMap<String, MeetingResponseResult> results = batch.getDeleteResults(folderId);
        HashMap<String, SyncItem> pendingDeletes = batch.getPendingDeletes(folderId);
        Logger2.debug("EAS", "%s deletes folder:%d res:%d req:%d", name, folderId, results.size(), pendingDeletes.size());
        for (SyncItem item : pendingDeletes.values()) {
            if ((item != null) && (item.localId >= 0)) {
                batch.addOperation(folderId, buildDelete(item, authority));
                Logger2.info("EAS", "Deleted %s dbId:'%d'", name, item.localId);
            }
        }
    }

    public void processUpdateResults(SyncBatch batch, String authority, Long folderId) {
        HashMap<String, MeetingResponseResult> results = batch.getUpdateResults(folderId);
        HashMap<String, SyncItem> pendingUpdates = batch.getPendingUpdates(folderId);
        Logger2.debug("EAS", "%s updates folder:%d res:%d req:%d", name, folderId, results.size(), pendingUpdates.size());
        for (MeetingResponseResult result : results.values()) {
            SyncItem item = pendingUpdates.get(result.serverId);
            if (result.status == 1) {
                if ((item != null) && (item.localId >= 0)) {
                    batch.addOperations(folderId, buildUpdateOperations(item, result, authority));
                    Logger2.info("EAS", "Updated %s serverId:'%s' dbId:'%d'", name, result.serverId, item.localId);
                }
                // Because getPendingUpdates returns the live map, removing answered ids here
                // leaves only unanswered updates for the loop below.
                pendingUpdates.remove(result.serverId);
            } else {
                Logger2.warn("EAS", "%s update failed with status:%d for serverId:%s", name, result.status, result.serverId);

                // For a server id in serverUpdatedIds, no failure handling is run and no
                // operations are queued.
                if (batch.serverUpdatedIds.contains(result.serverId)) {
                    Logger2.warn("EAS", "Updated on server, overwrite local change");
                } else {
                    ArrayList<BatchOperation> newOperations = processFailedOperation(item, result, authority, OperationType.UPDATE);
                    if (newOperations != null) {
                        batch.addOperations(folderId, newOperations);
                    }
                }
                pendingUpdates.remove(result.serverId);
            }
        }

        // Updates the server did not answer are settled as successful through
        // buildUpdateOperations with a null result, so each subclass's buildUpdate has to accept
        // null.
        for (SyncItem item : pendingUpdates.values()) {
            if ((item != null) && (item.localId >= 0)) {
                batch.addOperations(folderId, buildUpdateOperations(item, null, authority));
                Logger2.info("EAS", "Updated %s dbId:'%d'", name, item.localId);
            }
        }
    }
}
