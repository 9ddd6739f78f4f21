/*
 * Supplies MoveItemGrouper with tasks to move: loadItems gets the movable tasks of folderId from
 * TaskMoveSync, and createGroup wraps each task with its destination id in a FileTaskGroup.
 */
package ews.task;

import android.content.Context;

import app.folder.MoveItemGrouper;
import app.job.FileTaskGroup;
import app.taskmove.TaskMoveSync;
import app.taskmove.TaskMoveSync.MovedTask;

import exchange.ews.ItemId;

import java.util.ArrayList;

public class TaskLoader extends MoveItemGrouper<MovedTask, FileTaskGroup> {

    public TaskLoader(Context context, long folderId, int folderType) {
        super(context, folderId, folderType);
    }

    @Override
    protected FileTaskGroup createGroup(MovedTask item, ItemId destItemId) {
        return new FileTaskGroup(item, destItemId);
    }

    @Override
    protected ArrayList<MovedTask> loadItems() {
        return TaskMoveSync.queryMovableTasks(context, folderId, true);
    }
}
