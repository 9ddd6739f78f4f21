package sync.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.notification4.AccountNotifier;
import app.tasks.Task;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.task.provider.TaskContract;

import crypto.BatchOperation;

import ews.TaskConverter;
import ews.sync2.EwsUpSyncParser;

import exchange.ews.EmptyItemResponse;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.ItemId;
import exchange.ews.EwsContact;
import exchange.ews.TaskItem;

import java.util.List;

/**
 * Applies the server's responses to uploaded task changes to the local task table through batched
 * operations. parseResponse marks a task clean with its new change key, records the server id and
 * folder for rows it can identify by local id, and refreshes the body from the server when the
 * response carries one. applyOperation queues deletion of the local task with a given server id.
 * Empty responses are only logged, and batch item or collection parsing throws
 * UnsupportedOperationException.
 */
public class EwsTasksUpdateResponseParser extends EwsUpSyncParser {
    /**
     * Creates the parser.
     *
     * @param context    Context to be used to retrieve database instance
     * @param connection EWS service connection.
     * @param account    Destination account
     * @param folder     Destination folder
     * @param syncId     Synchronization identifier
     * @param configOverride Configuration overrides
     */
    public EwsTasksUpdateResponseParser(Context context, EwsClient connection, Account account, FolderValue folder, String syncId, Bundle configOverride) {
        super(context, connection, account, folder, syncId, configOverride);
    }

    @Override
    protected Uri buildItemUri(Long id) {
        return UriUtils.buildSyncUri(TaskContract.CONTENT_URI, id, true);
    }

    @Override
    protected ContentValues addExtraValues(ContentValues values) {
        // Mutates and returns the same ContentValues instance, adding the owning account id.
        values.put("accountKey", account.id);
        return values;
    }

    @Override
    public void applyOperation(ItemId itemId) {
        final long itemKey = TaskConverter.findTaskIdByServerId(context, account.id, itemId.getId());
        // findTaskIdByServerId yields -1 when nothing matches, so only positive ids queue a
        // delete.
        if (itemKey > 0) {
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(
                UriUtils.buildSyncUri(TaskContract.CONTENT_URI, itemKey, true))
                .build())
            );
        }
    }

    @Override
    protected void handleEmptyResponse(EmptyItemResponse response) {
        Logger2.warning("EWS", "TasksUpdateResponseParser.parseEmptyItemResponse not implemented");
    }

    @Override
    protected void handleItemResponse(EwsContact nativeItem, ErrorCode errorCode) {
        // Callers must not route per-item batch responses here; single responses go through
        // parseResponse instead.
        throw new UnsupportedOperationException("Batch item parsing is not supported.");
    }

    @Override
    public ErrorCode parseCollection(List<EmptyItemResponse> nativeResponses) {
        throw new UnsupportedOperationException("Batch item parsing is not supported.");
    }

    @Override
    public ErrorCode parseResponse(EwsContact nativeItem) {
        ContentValues values = new ContentValues();

        // Mark the task as clean and store the new change key
        final ItemId itemId = nativeItem.getItemId();
        final String serverId = itemId.getId();

        // Clearing dirty, the same column getFlagColumn names, marks the row as synced, and sync4
        // stores the item's new change key.
        values.put("dirty", 0);
        values.put("sync4", itemId.getChangeKey());

        long newTaskId = nativeItem.getLocalId();
        // A positive local id on the response identifies the row directly, and that row also gets
        // the server id and the folder id stored as a string; otherwise the row is found by server
        // id, and if none exists ERROR_ITEM_NOT_FOUND is returned with nothing queued.
        if (newTaskId > 0) {
            values.put("syncServerId", serverId);
            values.put("sync2", Long.toString(folder.id));
        }
        else {
            newTaskId = TaskConverter.findTaskIdByServerId(context, account.id, serverId);
            if (newTaskId == -1) {
                return ErrorCode.ERROR_ITEM_NOT_FOUND;
            }
        }

        if (nativeItem.getBody() != null) {
            // The body is not taken from the response itself; it is reloaded from the server and
            // converted through a scratch Task, and a failed reload leaves the body columns
            // untouched while the rest of the update still goes ahead.
            TaskItem copy = TaskConverter.reloadTask(itemId, connection);
            if (copy != null) {
                Task conversion = new Task();
                TaskConverter.applyBody(conversion, copy);
                values.put("body", conversion.body);
                values.put("body_type", conversion.bodyType);
            }
        }

        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
            UriUtils.buildSyncUri(TaskContract.CONTENT_URI, newTaskId, true)
        ).withValues(values).build()));

        return ErrorCode.NO_ERROR;
    }

    @Override
    protected String getFlagColumn() {
        return "dirty";
    }

    @Override
    protected void prepareCommit() {
        AccountNotifier.getInstance(context).notifyAccountConfigError(account);
    }
}
