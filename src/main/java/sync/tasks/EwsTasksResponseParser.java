/*
 * Turns EWS task sync changes into batched content provider operations on the local task table.
 * Adds and updates reload the full task from the server through TaskConverter. An add inserts only
 * when no local task has that server id, and an update rewrites the local row only when the change
 * key differs, falling back to the add path for unknown tasks. Deletes queue removal of the row
 * found by server id. The OWA time zone is fetched lazily and cached in a field that the add and
 * update paths share.
 */
package sync.tasks;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.tasks.Task;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.task.provider.TaskContract;

import crypto.BatchOperation;

import ews.EwsCalendarHelper;
import ews.TaskConverter;
import ews.sync2.FolderSyncOperation;

import exchange.ews.ChangeItem;
import exchange.ews.EwsClient;
import exchange.ews.ItemId;
import exchange.ews.EwsContact;
import exchange.ews.ServiceException;
import exchange.ews.TaskItem;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class EwsTasksResponseParser extends FolderSyncOperation {
    /**
     * Stays null until the first add or update that copies a task; if fetching the OWA options
     * throws, it remains null, copyTask receives null, and the next such item tries again.
     */
    private TimeZone timeZone = null;

    /**
     * Creates the parser.
     *
     * @param context        Context to be used to retrieve database instance
     * @param connection     EWS service connection.
     * @param account        Destination account
     * @param folder         Destination folder
     * @param syncId         Synchronization identifier
     * @param configOverride Configuration overrides
     */
    public EwsTasksResponseParser(Context context, EwsClient connection, Account account, FolderValue folder, String syncId, Bundle configOverride) {
        super(context, connection, account, folder, syncId, configOverride);
        result.extras.putBoolean("__SYNC_ID_ONLY__", true);
    }

    @Override
    protected void processAdd(EwsContact nativeItem) {
        if (!(nativeItem instanceof TaskItem)) {
            return;
        }

        final ItemId id = ((TaskItem)nativeItem).getItemId();
        long newTaskId = TaskConverter.findTaskIdByServerId(context, account.id, id.getId());
        // A result of -1 means no local task has this server id; any other result means the task
        // is already stored and nothing is inserted, so repeated adds do not create duplicates.
        if (newTaskId == -1) {
            // The incoming item is not used directly; a fresh copy is fetched from the server, and
            // when that returns null the add is dropped.
            TaskItem copy = TaskConverter.reloadTask(nativeItem.getItemId(), connection);
            if (copy == null) {
                return;
            }

            if (timeZone == null) {
                try {
                    timeZone = EwsCalendarHelper.getTimeZone(connection.getOwaOptions().getTimeZoneId());
                } catch (ServiceException e) {
                    Logger2.error("EWS", e, "Failed to get OWA Options");
                }
            }

            Task task = new Task();
            task.accountKey = account.getId();
            TaskConverter.copyTask(task, copy, folder.id, timeZone);

            // The insert is only queued in changeBuffer, with the sync-adapter flag set on the
            // URI, together with the notify URI added below.
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newInsert(
                UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true)
            ).withValues(task.toContentValues()).build()));

            changeBuffer.addNotifyUri(TaskContract.NOTIFY_URI);
        }
    }

    @Override
    protected void processReadFlag(ChangeItem nativeItem) {
        Logger2.debug("EWS", "TasksSyncResponseParser.parseChange not implemented");
    }

    @Override
    protected void processDelete(ItemId item) {
        final long itemId = TaskConverter.findTaskIdByServerId(context, account.id, item.getId());
        // The lookup returns -1 when no task matches, so only a positive id queues a delete.
        if (itemId > 0) {
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(
                UriUtils.buildSyncUri(TaskContract.CONTENT_URI, itemId, true)
            ).build()));
        }
    }

    @Override
    protected void processUpdate(EwsContact nativeItem) {
        if (!(nativeItem instanceof TaskItem)) {
            return;
        }

        TaskItem copy = TaskConverter.reloadTask(nativeItem.getItemId(), connection);
        if (copy == null) {
            return;
        }

        // When no local task is found, the reloaded copy goes to processAdd, which looks it up
        // again and reloads it from the server a second time.
        Task localTask = TaskConverter.findTaskByServerId(context, account.id, copy.getItemId().getId());
        if (localTask != null) {
            // Matching change keys mean the server copy is unchanged, so nothing is written and no
            // notify URI is added.
            if (!hasSameSubject(copy, localTask)) {
                if (timeZone == null) {
                    try {
                        timeZone = EwsCalendarHelper.getTimeZone(connection.getOwaOptions().getTimeZoneId());
                    }
                    catch (ServiceException e) {
                        Logger2.error("EWS", e, "Failed to get OWA Options");
                    }
                }

                TaskConverter.copyTask(localTask, copy, folder.id, timeZone);
                changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
                    UriUtils.buildSyncUri(TaskContract.CONTENT_URI, localTask.localId, true)
                ).withValues(localTask.toContentValues()).build()));

                changeBuffer.addNotifyUri(TaskContract.NOTIFY_URI);
            }
        }
        else {
            // The task is not stored locally, so add it now
            processAdd(copy);
        }
    }

    /**
     * Compares the change key of the server task with the one stored for the local task.
     *
     * @param src server task
     * @param dst local task copy
     * @return true if both change keys are equal, otherwise false.
     */
    boolean hasSameSubject(TaskItem src, Task dst) {
        // TextUtils.equals treats two nulls as equal, so a missing change key on both sides counts
        // as unchanged.
        return TextUtils.equals(src.getItemId().getChangeKey(), dst.syncValue4);
    }

    @Override
    protected void processAdds(final List<EwsContact> ids) {
        // Process the items in reverse order.
        Collections.reverse(ids);

        // The list was reversed in place above, so the caller's list stays reversed after this
        // call and must be mutable.
        super.processAdds(ids);
    }
}
