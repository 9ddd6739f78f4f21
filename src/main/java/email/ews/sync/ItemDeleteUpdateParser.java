/*
 * Handles message move results by queuing provider operations in changeBuffer: a move with no
 * returned id deletes the local row, and a move with a returned id updates the row's remote id and
 * change key.
 */
package email.ews.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import crypto.BatchOperation;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import exchange.ews.EwsClient;
import exchange.ews.ItemId;

import folder.util.SyncUriBuilder;

import app.job.TaskGroup;

import ews.sync2.FolderMoveOperation;

import app.galsarel.provider.MessageContract;

public class ItemDeleteUpdateParser extends FolderMoveOperation {

    public ItemDeleteUpdateParser(Context context, EwsClient connection, Account account,
            FolderValue folder, String accountEmail, TaskGroup taskGroup) {
        super(context, connection, account, folder, accountEmail, taskGroup);
    }

    @Override
    protected void onItemMoved(long id) {
        ContentProviderOperation op = ContentProviderOperation
                .newDelete(
                        SyncUriBuilder.buildIdUri(
                                MessageContract.MessageTable.CONTENT_URI, id, true))
                        .build();

        changeBuffer.add(new BatchOperation(op));
    }

    /**
     * Points the row at the moved item: remote_id and sync5 take the new id and change key, and
     * sync2 is cleared.
     */
    @Override
    protected void onItemMovedWithResult(long id, ItemId result) {
        // Sized for exactly the three columns written below.
        ContentValues values = new ContentValues(3);
        values.put("remote_id", result.getUniqueId());
        values.putNull("sync2");
        values.put("sync5", result.getChangeKey());

        changeBuffer.add(new BatchOperation(ContentProviderOperation
                .newUpdate(SyncUriBuilder.buildIdUri(
                        MessageContract.MessageTable.CONTENT_URI, id, true))
                .withValues(values).build()));
    }

}
