package notes.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import app.job.TaskGroup;
import app.galsarel.provider.UriUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.note.provider.NoteContract;

import crypto.BatchOperation;

import ews.sync2.FolderMoveOperation;

import exchange.ews.EwsClient;
import exchange.ews.ItemId;

/**
 * Updates the local note after it has been moved on the server.
 */
public class NoteFlagsUpdater extends FolderMoveOperation {

    public NoteFlagsUpdater(Context context, EwsClient client, Account account, FolderValue folder, String baseSyncKey,
                            TaskGroup group) {
        super(context, client, account, folder, baseSyncKey, group);
    }

    @Override
    protected void onItemMovedWithResult(long localId, ItemId newId) {
        // Capacity matches the three columns written below.
        ContentValues values = new ContentValues(3);

        // update the item ID of the moved note
        values.put("syncServerId", newId.getId());

        // record the folder and the new item change key as well
        values.put("sync2", folder.id);
        // sync4 holds the change key, the value the note sync compares to skip unchanged notes.
        values.put("sync4", newId.getChangeKey());

        // Queued in changeBuffer rather than written now, keyed by the local id.
        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
                UriUtils.buildSyncUri(NoteContract.NOTES_URI, localId, true)).withValues(values).build()));
    }

    /**
     * The local row keeps its previous server id, folder and change key.
     */
    @Override
    protected void onItemMoved(long localId) {
        // No new id or change key is available, so nothing is updated locally.
    }
}
