/*
 * Overrides the upload steps of the folder update command for task items, and is driven by the
 * base perform in the order adds, updates, deletes and pending changes. Adds are committed one at
 * a time after the server resolves each id. Updates share one cached time zone, and when the
 * server returns a different id, the newly created task is fetched and stored locally. Deletes go
 * in two passes, one for whole items and one for single recurring instances. Each step returns
 * null to continue, or the first failing result.
 */
package app.ews;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.task.provider.TaskContract;

import app.folder.FolderListBuilder;
import app.common.Logger2;
import app.job.TaskResult;
import app.tasks.Task;

import ews.EwsCalendarHelper;
import ews.FolderSyncFactory;
import ews.TaskConverter;
import ews.sync2.EwsUpSyncParser;
import ews.task.EwsTaskSync;
import ews.task.TaskDeleter;

import exchange.ews.BodyElement;
import exchange.ews.EwsContact;
import exchange.ews.FieldChange;
import exchange.ews.FolderId;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.ItemProperties;
import exchange.ews.ServiceException;
import exchange.ews.TaskItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TasksUpdateSync extends UpdateSync {
    /**
     * Resolved on the first non-empty update batch and reused for the rest of this command's
     * lifetime.
     */
    private TimeZone timeZone = null;

    public TasksUpdateSync(Context context, Account account, Bundle args, long folderId) {
        super(context, account, args, folderId);
    }

    /**
     * Returns true when the body property is deleted, set or appended by the change, so that a
     * body element is attached to the outgoing item.
     */
    private boolean hasOrganizer(ItemChanges item) {
        if (item.getDeleteFields().contains(ItemProperties.body)) {
            return true;
        }

        List<FieldChange> changes = new ArrayList<FieldChange>();
        changes.addAll(item.getSetFields());
        changes.addAll(item.getAppendFields());
        for (FieldChange v : changes) {
            if (v.getProperty().equals(ItemProperties.body)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected TaskResult sendAdds(FolderListBuilder changes, EwsUpSyncParser parser,
                                  FolderValue folder, FolderId remoteFolder, String name) {
        List<EwsContact> items = changes.getFolderItems();
        if (items.isEmpty()) {
            return null;
        }

        Logger2.debug("EWS", "Send %d new tasks to server", items.size());

        for (EwsContact item : items) {
            // The item id is replaced by the one the service resolves for the remote folder before
            // commit. The first failed commit stops the remaining adds.
            item.setItemId(service.resolveContactId(item, remoteFolder));

            TaskResult result = parser.commit(item);
            if (!result.isSuccess()) {
                return result;
            }
        }

        return null;
    }

    @Override
    protected TaskResult sendUpdates(FolderListBuilder changes, EwsUpSyncParser parser,
                                     FolderValue folder, String name) {
        List<ItemChanges> items = changes.getGroupItems();
        if (items.isEmpty()) {
            return null;
        }

        Logger2.debug("EWS", "Send %d task changes to server", items.size());

        // get the timezone once for use with all the tasks
        if (timeZone == null) {
            try {
                String tzId = service.getOwaOptions().getTimeZoneId();
                timeZone = EwsCalendarHelper.getTimeZone(tzId);
            } catch (ServiceException ex) {
                Logger2.error("EWS", ex, "Failed to get OWA Options");
                // If the server options cannot be read, the device zone is used, so the update
                // step does not fail at this point.
                timeZone = TimeZone.getDefault();
            }
        }

        for (ItemChanges item : items) {
            EwsContact eitem = new EwsContact();
            // The id from extractItemId may differ from the local one. The check below compares
            // the two id strings.
            eitem.setItemId(service.extractItemId(item));

            if (hasOrganizer(item)) {
                eitem.setBody(new BodyElement());
            }

            // if the server answers with another id, completing a recurring task made a new
            // one-off task for the done occurrence; a plain update keeps the id
            if (!eitem.getItemId().getId().equals(item.getItemId().getId())) {
                // The new task is fetched with this folder type's property set, converted with
                // the cached zone, and inserted as a new row in the task provider.
                TaskItem t = service.getTask(eitem.getItemId(), FolderSyncFactory.getPropertySet(folder.type, false));
                // The new row belongs to this account and is converted into the current local
                // folder using the cached zone.
                Task task1 = new Task();
                task1.accountKey = account.getId();
                TaskConverter.copyTask(task1, t, folder.id, timeZone);
                ContentValues values = task1.toContentValues();
                context.getContentResolver().insert(TaskContract.CONTENT_URI, values);
                // commit with the local item id again
                eitem.setItemId(item.getItemId());
            }
            // A failed commit returns at once, and later changes in the list are not sent.
            TaskResult result = parser.commit(eitem);
            if (!result.isSuccess()) {
                return result;
            }
        }

        return null;
    }

    @Override
    protected TaskResult sendDeletes(FolderListBuilder changes, EwsUpSyncParser parser,
                                     FolderValue folder, String name, int type) {
        List<ItemId> items = changes.getSeparatorItems();
        // The cast requires the factory to return a TaskDeleter for this folder type, otherwise a
        // ClassCastException is thrown.
        TaskDeleter deleter = (TaskDeleter) FolderSyncFactory.createFolderSyncer(service, type, parser, account.isDelegated());
        if (items.size() > 0) {
            Logger2.debug("EWS", "Send %d deletes to server for folder:%s", items.size(), name);
            // Whole items are deleted with the flag true, and recurring instances below with
            // false. A failure in the first pass skips the second.
            TaskResult result = parser.processResponses(items, deleter.deleteItems(items, true));
            if (!result.isSuccess()) {
                return result;
            }
        }

        // The change builder must be an EwsTaskSync for this cast to succeed.
        List<ItemId> instances = ((EwsTaskSync) changes).getDeletedRecurring();
        if (instances.size() > 0) {
            Logger2.debug("EWS", "Send %d single instance deletes to server for folder:%s", instances.size(), name);
            TaskResult result = parser.processResponses(instances, deleter.deleteItems(instances, false));
            if (!result.isSuccess()) {
                return result;
            }
        }

        return null;
    }

    @Override
    public String getName() {
        return "TasksUpdate";
    }
}
