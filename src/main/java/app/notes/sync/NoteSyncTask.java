/*
 * Adapts MoveItemGrouper to notes. loadItems asks NoteMover for the notes to move in the current
 * folderId, and createGroup wraps each note and its error id in a ChatTaskGroup.
 */
package app.notes.sync;

import android.content.Context;

import app.folder.MoveItemGrouper;
import app.job.ChatTaskGroup;

import exchange.ews.ItemId;

import java.util.ArrayList;

import notes.sync2.NoteMover;

public class NoteSyncTask extends MoveItemGrouper<NoteMover.NoteSyncItem, ChatTaskGroup> {
    public NoteSyncTask(Context context, long accountId, int grouping) {
        super(context, accountId, grouping);
    }

    @Override
    protected ArrayList<NoteMover.NoteSyncItem> loadItems() {
        return NoteMover.queryNotesToMove(this.context, this.folderId, true);
    }

    @Override
    protected ChatTaskGroup createGroup(NoteMover.NoteSyncItem note, ItemId errorId) {
        return (new ChatTaskGroup(note, errorId));
    }
}
