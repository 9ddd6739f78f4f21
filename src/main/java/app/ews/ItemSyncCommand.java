package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;
import java.util.List;

import app.calendar2.CalendarListBuilder;
import app.common.Logger2;
import app.folder.FolderListBuilder;
import app.job.JobBatch;
import app.job.TaskResult;
import ews.EwsCalendarHelper;
import ews.ErrorMapper;
import ews.sync2.EwsUpSyncParser;
import exchange.ews.b3_2;
import exchange.ews.d9_2;
import exchange.ews.f4_2;
import exchange.ews.i4_2;
import exchange.ews.j4_2;
import exchange.ews.l4_2;
import exchange.ews.l9_2;
import exchange.ews.q8_2;

/**
 * Sends local calendar adds, updates and deletes to the server. Local changes are reverted when a
 * delegated account lacks the folder capability or the server reports a permission failure.
 */
public class ItemSyncCommand extends UpdateSync {

    /**
     * Creates a new command to sync items with the server.
     */
    public ItemSyncCommand(Context context, Account account, Bundle arguments, long folderId) {
        super(context, account, arguments, folderId);
    }

    /**
     * Items that are not qf.k_2 go into neither list, so they are never sent. A qf.k_2 goes to
     * eventItems only when i0, d0 and j0 together hold at least one entry and n0() is false. For
     * example, sizes 0, 2 and 0 with n0() false go to eventItems.
     */
    private void partitionAdds(List<f4_2> folderItems, List<f4_2> others,
            List<qf.k_2> eventItems) {
        // only calendar items are sent, split into two groups
        for (f4_2 item : folderItems) {
            if (item instanceof qf.k_2) {
                qf.k_2 event = (qf.k_2) item;
                if ((event.i0().size()
                        + event.d0().size()
                        + event.j0().size() > 0)
                        && !event.n0()) {
                    eventItems.add(event);
                } else {
                    others.add(item);
                }
            }
        }
    }

    /**
     * Any plan other than SEND_TO_NONE or SEND_TO_CHANGED falls into all, which is sent with
     * SEND_TO_ALL_AND_SAVE_COPY.
     */
    private void partitionUpdates(List<JobBatch> folderItems,
            List<i4_2> silent, List<i4_2> changes, List<i4_2> all) {
        for (JobBatch submission : folderItems) {
            switch (submission.getPlan()) {
                case SEND_TO_NONE:
                    silent.add(submission);
                    break;
                case SEND_TO_CHANGED:
                    changes.add(submission);
                    break;
                default:
                    all.add(submission);
            }
        }
    }

    private void sendUpdatesWithMode(List<i4_2> updates, d9_2 mode,
            List<l4_2> responses) throws l9_2 {
        // An empty group makes no service call.
        if (updates.size() > 0) {
            responses.addAll(service.E2(updates, mode));
        }
    }

    @Override
    protected TaskResult sendAdds(FolderListBuilder listBuilder, EwsUpSyncParser itemOps,
            FolderValue folder, b3_2 folderId, String folderName) throws l9_2 {
        List<f4_2> folderItems = listBuilder.getFolderItems();
        // The list is set before the size check, so itemOps is updated on every call, even an
        // empty one.
        itemOps.setItems(folderItems);
        if (folderItems.size() > 0) {
            // A delegated account needs capability bit 8192 on the folder. Without it nothing is
            // sent and the whole add list is reverted.
            if (account.isDelegated() && !folder.hasCapability(8192)) {
                // no permission to create items, so revert the local adds
                EwsCalendarHelper.revertLocalAdds(context, account, folder, service, folderItems);
                return new TaskResult(q8_2.ERROR_ACCESS_DENIED);
            }
            List<f4_2> others = new ArrayList<f4_2>();
            List<qf.k_2> eventItems = new ArrayList<qf.k_2>();
            partitionAdds(folderItems, others, eventItems);
            Logger2.debug("EWS", "Send %d adds to server for folder:%s", folderItems.size(), folderName);
            List<l4_2> addResponses = new ArrayList<l4_2>();
            try {
                // Other items and event items go out in separate calls, others first. Responses
                // are processed together in that order.
                if (others.size() > 0) {
                    addResponses.addAll(service.A(others, folderId));
                }
                if (eventItems.size() > 0) {
                    addResponses.addAll(service.X1(eventItems, folderId));
                }
            } catch (l9_2 e) {
                // Only permission failures revert the local adds. The exception is rethrown in
                // every case, so no responses are processed.
                if (ErrorMapper.isPermissionFailure(e)) {
                    EwsCalendarHelper.revertLocalAdds(context, account, folder, service,
                            folderItems);
                }
                throw e;
            }
            TaskResult result = itemOps.processResponses(addResponses);
            // Adds are marked sent only after all responses were processed successfully, so a
            // failed batch stays unmarked.
            if (!result.isSuccess()) {
                return result;
            }
            ((CalendarListBuilder) listBuilder).markAddsSent();
        }
        // Null means there is no error result, including when there were no adds.
        return null;
    }

    @Override
    protected TaskResult sendUpdates(FolderListBuilder listBuilder, EwsUpSyncParser itemOps,
            FolderValue folder, String folderName) throws l9_2 {
        // Only a CalendarListBuilder sends updates. Any other builder returns null without
        // sending.
        if (listBuilder instanceof CalendarListBuilder) {
            CalendarListBuilder cb = (CalendarListBuilder) listBuilder;
            List<JobBatch> folderItems = cb.getUpdatedItems();
            ArrayList changedItems = new ArrayList<>(folderItems);
            itemOps.setDeletedItems(changedItems);
            if (folderItems.size() > 0) {
                // A delegated account needs both capability bits 16 and 8. Missing either one
                // reverts every update.
                if (account.isDelegated() && (!folder.hasCapability(16)
                        || !folder.hasCapability(8))) {
                    // no permission to update items, so revert the local changes
                    EwsCalendarHelper.revertItemChanges(context, account, folder, service,
                            changedItems);
                    return new TaskResult(q8_2.ERROR_ACCESS_DENIED);
                }
                Logger2.debug("EWS", "Send %d updates to server for folder:%s",
                        folderItems.size(), folderName);
                List<i4_2> silent = new ArrayList<i4_2>();
                List<i4_2> changes = new ArrayList<i4_2>();
                List<i4_2> all = new ArrayList<i4_2>();
                partitionUpdates(folderItems, silent, changes, all);
                List<l4_2> allResponses = new ArrayList<l4_2>();
                try {
                    // The groups go out in a fixed order: silent, changed-only, then all. A
                    // failure in an earlier group stops the later groups from being sent.
                    sendUpdatesWithMode(silent, d9_2.SEND_TO_NONE, allResponses);
                    sendUpdatesWithMode(changes, d9_2.SEND_TO_CHANGED, allResponses);
                    sendUpdatesWithMode(all, d9_2.SEND_TO_ALL_AND_SAVE_COPY, allResponses);
                } catch (l9_2 e) {
                    if (ErrorMapper.isPermissionFailure(e)) {
                        // revert the local changes on a permission failure
                        EwsCalendarHelper.revertItemChanges(context, account, folder, service,
                                changedItems);
                    }
                    throw e;
                }
                TaskResult result = itemOps.processResponses(allResponses);
                if (!result.isSuccess()) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    protected TaskResult sendDeletes(FolderListBuilder listBuilder, EwsUpSyncParser itemOps,
            FolderValue folder, String folderName, int folderType) throws l9_2 {
        List<j4_2> separatorItems = listBuilder.getSeparatorItems();
        itemOps.setOperations(separatorItems);
        // The capability check applies only when there are deletes. With no deletes, the base
        // class is always called.
        if (account.isDelegated() && !separatorItems.isEmpty()
                && !folder.hasCapability(4)) {
            // no permission to delete items, so revert the local deletes
            EwsCalendarHelper.revertEventChanges(context, account, folder, service, separatorItems);
            return new TaskResult(q8_2.ERROR_ACCESS_DENIED);
        }
        try {
            // Permission failures from the base send revert the same separator items before the
            // exception is rethrown.
            return super.sendDeletes(listBuilder, itemOps, folder, folderName, folderType);
        } catch (l9_2 e) {
            // if permission problem, revert these too
            if (ErrorMapper.isPermissionFailure(e)) {
                EwsCalendarHelper.revertEventChanges(context, account, folder, service,
                        separatorItems);
            }
            throw e;
        }
    }

}
