/*
 * After a task is moved to another folder on the server, queues an update of the local task row
 * with the new server id, destination folder id and change key; moves reported without a resulting
 * ItemId change nothing locally.
 */
package sync.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.UriUtils;
import app.job.TaskGroup;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.task.provider.TaskContract;

import crypto.BatchOperation;

import ews.sync2.FolderMoveOperation;

import exchange.ews.EwsClient;
import exchange.ews.ItemId;

public class TaskUpdateOperation extends FolderMoveOperation {
    public TaskUpdateOperation(Context context, EwsClient connection, Account account, FolderValue folder, String syncId, TaskGroup buffer) {
        super(context, connection, account, folder, syncId, buffer);
    }

    @Override
    protected void onItemMoved(long objectId) { /* Nothing to do here */ }

    @Override
    protected void onItemMovedWithResult(long objectId, ItemId result) {
        // Update the folder information now
        ContentValues values = new ContentValues(3);
        // The moved item's new id and change key replace the stored ones; objectId is the local
        // row id used in the sync URI.
        values.put("syncServerId", result.getId());
        values.put("sync2", folder.id);
        values.put("sync4", result.getChangeKey());

        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
            UriUtils.buildSyncUri(TaskContract.CONTENT_URI, objectId, true)
        ).withValues(values).build()));
    }
}
