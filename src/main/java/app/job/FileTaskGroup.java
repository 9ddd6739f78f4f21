/*
 * Task group whose entries are TaskMoveSync.MovedTask values; all behaviour comes from TaskGroup.
 */
package app.job;

import app.taskmove.TaskMoveSync;

import exchange.ews.ItemId;

public class FileTaskGroup extends TaskGroup<TaskMoveSync.MovedTask> {

    public FileTaskGroup(TaskMoveSync.MovedTask _mt, ItemId _dst) {
        super(_mt,_dst);
    }

}
