/*
 * Gives MoveItemGrouper the pending moves queried for this folder and wraps each move, together
 * with its item id, in a ContactTaskGroup.
 */
package exchange.sync;

import android.content.Context;

import exchange.ews.ItemId;

import app.folder.MoveItemGrouper;

import folder.util.MoveRevertHelper;

import java.util.ArrayList;

import app.job.ContactTaskGroup;

public class FolderItemsLoader extends MoveItemGrouper<MoveRevertHelper.PendingMove, ContactTaskGroup > {

    public FolderItemsLoader(Context context, long folderId, int folderType) {
        super(context, folderId, folderType);
    }

    @Override
    protected ArrayList<MoveRevertHelper.PendingMove> loadItems() {
        // The query runs again on each call, using the folderId given to the constructor.
        return MoveRevertHelper.queryPendingMoves(context, folderId, true);
    }

    @Override
    protected ContactTaskGroup createGroup(MoveRevertHelper.PendingMove op, ItemId itemId) {
        return new ContactTaskGroup(op, itemId);
    }
}
