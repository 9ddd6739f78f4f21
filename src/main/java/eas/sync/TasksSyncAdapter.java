/*
 * Maps the outcome of sync requests for task items onto content-provider operations against the
 * local tasks data, overriding SyncHandler's hooks. Each operation targets a single task row,
 * found from SyncItem.localId by buildItemUri: a delete, an update recording server identifiers
 * after an add, or an update that resets the dirty flag. processFailedOperation handles status 6
 * for items with a valid localId itself, and leaves other failures with a non-null result to
 * SyncHandler.
 */
package eas.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;

import app.common.Logger2;
import com.garrobex.task.provider.TaskContract;
import crypto.BatchOperation;

import java.util.ArrayList;
import java.util.Arrays;

public class TasksSyncAdapter extends SyncHandler {

    public TasksSyncAdapter() {
        super("Tasks");
    }

    /**
     * The query parameter is attached before withAppendedId runs, so the task id becomes the final
     * path segment and the caller_is_syncadapter=true flag stays in the query.
     */
    private static Uri buildItemUri(long taskId) {
        return ContentUris.withAppendedId(TaskContract.TASKS_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build(), taskId);
    }

    @Override
    protected BatchOperation buildDelete(SyncItem item, String serverCollectionId) {
       return new BatchOperation(
                        ContentProviderOperation.newDelete(buildItemUri(item.localId)
                        ));
    }

    @Override
    protected ArrayList<BatchOperation> buildAdd(SyncItem item, MeetingResponseResult result, String serverCollectionId, long serverIdentifer, boolean moreAvailable) {
        // Updates, not inserts, because the task row already exists locally. sync2 receives
        // serverIdentifer converted to a string, and syncServerId receives result.serverId.
        return new ArrayList<>(Arrays.asList(
                new BatchOperation(
                ContentProviderOperation.newUpdate(buildItemUri(item.localId))
                        .withValue("sync2", Long.toString(serverIdentifer))
                        .withValue("syncServerId", result.serverId)
                        .build()
        )));
    }

    @Override
    protected ArrayList<BatchOperation> buildUpdate(SyncItem item, MeetingResponseResult result,
                                                    String serverCollectionId, boolean moreAvailable) {
        // Only the dirty column changes; the task's other fields are untouched.
        return new ArrayList<>(Arrays.asList(
                new BatchOperation(
                ContentProviderOperation.newUpdate(buildItemUri(item.localId))
                        .withValue("dirty", 0)// Clean up the dirty flag
                        .build()
        )));
    }

    @Override
    protected ArrayList<BatchOperation> processFailedOperation(SyncItem item, MeetingResponseResult result, String serverCollectionId, OperationType operationType) {
        //If we have no result, we can't do anything
        if (result == null) {
            // Without a result there is no status to decide on, so null is returned.
            return null;
        }

        //If the server has rejected this request and we have a valid local item
        if (result.status == 6 && item != null && item.localId >= 0) {
            //But we wanted to add it, delete locally
            if (operationType == OperationType.ADD) {
                Logger2.logFormatted("EAS", "Server has rejected task add for client id:%s, deleting item", result.clientId);
                // The rejected task is removed locally; e.g. status 6, localId 7 and ADD give a
                // list with one delete for task 7.
                return new ArrayList<>(Arrays.asList(buildDelete(item, serverCollectionId)));
                //But we wanted to update it, mark not dirty
            } else if (operationType == OperationType.UPDATE) {
                Logger2.logFormatted("EAS", "Server has rejected task update for server id:%s, clearing dirty flag", result.serverId);
                // The last argument passes true for moreAvailable, which buildUpdate does not
                // read.
                return buildUpdate(item, result, serverCollectionId, true);
            } else {
                Logger2.logFormatted("EAS", "Tasks: Unexpected operationType %s for invalid item", operationType == null ? "null" : operationType.toString());
                // No operations are produced for a null or other operation type; only a log line
                // is written.
                return null;
            }
            //In other cases we should fall back to the base methods
        } else {
            // Covers a status other than 6, a null item, or a negative localId.
            return super.processFailedOperation(item, result, serverCollectionId, operationType);
        }
    }

}
