/*
 * Pushes a folder's pending local item changes to the EWS server as the add, update and delete
 * steps of UpdateSync. Each step reads its pending items from the FolderListBuilder, gives them to
 * the EwsUpSyncParser before sending, and then has the parser turn the server responses into a
 * TaskResult. For a delegated account, a missing folder capability reverts the local changes
 * through EwsCalendarHelper and returns ERROR_ACCESS_DENIED. For any account, a permission failure
 * from the server also reverts them, and the exception is rethrown. sendAdds and sendUpdates
 * return null when they send nothing or when the parser reports success.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;
import java.util.List;

import calendar.CalendarSyncAdapter;
import app.common.Logger2;
import app.folder.FolderListBuilder;
import app.job.JobBatch;
import app.job.TaskResult;
import ews.EwsCalendarHelper;
import ews.ErrorMapper;
import ews.sync2.EwsUpSyncParser;
import exchange.ews.EmptyItemResponse;
import exchange.ews.ErrorCode;
import exchange.ews.EwsCalendarItem;
import exchange.ews.EwsContact;
import exchange.ews.FolderId;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.MeetingSendMode;
import exchange.ews.ServiceException;

public class ItemSyncCommand extends UpdateSync {

    /**
     * Creates a new command to sync items with the server.
     */
    public ItemSyncCommand(Context context, Account account, Bundle arguments, long folderId) {
        super(context, account, arguments, folderId);
    }

    /**
     * Items that are not calendar items go into neither list, so they are never sent. A calendar
     * item goes to eventItems only when its required, optional and resource attendees together
     * hold at least one entry and it is not cancelled. For example, sizes 0, 2 and 0 go to
     * eventItems.
     */
    private void partitionAdds(List<EwsContact> folderItems, List<EwsContact> others,
            List<EwsCalendarItem> eventItems) {
        // only calendar items are sent, split into two groups
        for (EwsContact item : folderItems) {
            if (item instanceof EwsCalendarItem) {
                EwsCalendarItem event = (EwsCalendarItem) item;
                if ((event.getRequiredAttendees().size()
                        + event.getOptionalAttendees().size()
                        + event.getResources().size() > 0)
                        && !event.isCancelled()) {
                    eventItems.add(event);
                } else {
                    others.add(item);
                }
            }
        }
    }

    /**
     * Each batch lands in exactly one list, chosen by its send plan: SEND_TO_NONE goes to silent,
     * SEND_TO_CHANGED_AND_SAVE_COPY goes to changes, and every other plan goes to all.
     */
    private void partitionUpdates(List<JobBatch> folderItems,
            List<ItemChanges> silent, List<ItemChanges> changes, List<ItemChanges> all) {
        for (JobBatch submission : folderItems) {
            switch (submission.getPlan()) {
                case SEND_TO_NONE:
                    silent.add(submission);
                    break;
                case SEND_TO_CHANGED_AND_SAVE_COPY:
                    changes.add(submission);
                    break;
                default:
                    all.add(submission);
            }
        }
    }

    /**
     * An empty list makes no server call. Otherwise the server's responses are appended, in order,
     * to the shared list.
     */
    private void sendUpdatesWithMode(List<ItemChanges> updates, MeetingSendMode mode,
            List<EmptyItemResponse> responses) throws ServiceException {
        if (updates.size() > 0) {
            responses.addAll(service.createItemsWithSendMode(updates, mode));
        }
    }

    @Override
    protected TaskResult sendAdds(FolderListBuilder listBuilder, EwsUpSyncParser itemOps,
            FolderValue folder, FolderId folderId, String folderName) throws ServiceException {
        List<EwsContact> folderItems = listBuilder.getFolderItems();
        itemOps.setItems(folderItems);
        // With no adds, the parser has still been given the empty list and the step returns null
        // without any request.
        if (folderItems.size() > 0) {
            // A delegated account without folder capability 8192 reverts every pending add,
            // meeting or not, before any request is made.
            if (account.isDelegated() && !folder.hasCapability(8192)) {
                // no permission to create items, so revert the local adds
                EwsCalendarHelper.revertLocalAdds(context, account, folder, service, folderItems);
                return new TaskResult(ErrorCode.ERROR_ACCESS_DENIED);
            }
            List<EwsContact> others = new ArrayList<EwsContact>();
            List<EwsCalendarItem> eventItems = new ArrayList<EwsCalendarItem>();
            partitionAdds(folderItems, others, eventItems);
            Logger2.debug("EWS", "Send %d adds to server for folder:%s", folderItems.size(), folderName);
            List<EmptyItemResponse> addResponses = new ArrayList<EmptyItemResponse>();
            try {
                // Items without attendees, or cancelled ones, are created plainly in the folder.
                // Meeting items go through sendItemsOnly, which sends them to all attendees and
                // saves a copy. Responses are gathered with the plain items first, then the
                // meeting items.
                if (others.size() > 0) {
                    addResponses.addAll(service.createItems(others, folderId));
                }
                if (eventItems.size() > 0) {
                    addResponses.addAll(service.sendItemsOnly(eventItems, MeetingSendMode.SEND_TO_ALL_AND_SAVE_COPY, folderId));
                }
            } catch (ServiceException e) {
                // Only a permission failure reverts the local adds, and the revert covers every
                // pending add, including any already created by the first call. Every failure is
                // rethrown either way.
                if (ErrorMapper.isPermissionFailure(e)) {
                    EwsCalendarHelper.revertLocalAdds(context, account, folder, service,
                            folderItems);
                }
                throw e;
            }
            // A failing parser result is returned as is. Only on success are the builder's adds
            // marked as sent.
            TaskResult result = itemOps.processCollection(addResponses);
            if (!result.isSuccess()) {
                return result;
            }
            ((CalendarSyncAdapter) listBuilder).markAddsSent();
        }
        return null;
    }

    @Override
    protected TaskResult sendUpdates(FolderListBuilder listBuilder, EwsUpSyncParser itemOps,
            FolderValue folder, String folderName) throws ServiceException {
        // Only a CalendarSyncAdapter sends updates. Any other builder returns null without
        // sending.
        if (listBuilder instanceof CalendarSyncAdapter) {
            CalendarSyncAdapter cb = (CalendarSyncAdapter) listBuilder;
            List<JobBatch> folderItems = cb.getUpdatedItems();
            // This copy of the updated batches goes to the parser, and it is also the list that is
            // reverted on failure.
            ArrayList changedItems = new ArrayList<>(folderItems);
            itemOps.setDeletedItems(changedItems);
            if (folderItems.size() > 0) {
                // Updates on a delegated account need both capability 16 and capability 8. Lacking
                // either one reverts every updated batch without contacting the server.
                if (account.isDelegated() && (!folder.hasCapability(16)
                        || !folder.hasCapability(8))) {
                    // no permission to update items, so revert the local changes
                    EwsCalendarHelper.revertItemChanges(context, account, folder, service,
                            changedItems);
                    return new TaskResult(ErrorCode.ERROR_ACCESS_DENIED);
                }
                Logger2.debug("EWS", "Send %d updates to server for folder:%s",
                        folderItems.size(), folderName);
                List<ItemChanges> silent = new ArrayList<ItemChanges>();
                List<ItemChanges> changes = new ArrayList<ItemChanges>();
                List<ItemChanges> all = new ArrayList<ItemChanges>();
                partitionUpdates(folderItems, silent, changes, all);
                List<EmptyItemResponse> allResponses = new ArrayList<EmptyItemResponse>();
                try {
                    // Three calls are made, one per meeting send mode, in this order. If a later
                    // call throws, the batches from the earlier calls have already been sent, yet
                    // the permission revert covers the whole copy.
                    sendUpdatesWithMode(silent, MeetingSendMode.SEND_TO_NONE, allResponses);
                    sendUpdatesWithMode(changes, MeetingSendMode.SEND_TO_CHANGED_AND_SAVE_COPY, allResponses);
                    sendUpdatesWithMode(all, MeetingSendMode.SEND_TO_ALL_AND_SAVE_COPY, allResponses);
                } catch (ServiceException e) {
                    if (ErrorMapper.isPermissionFailure(e)) {
                        // revert the local changes on a permission failure
                        EwsCalendarHelper.revertItemChanges(context, account, folder, service,
                                changedItems);
                    }
                    throw e;
                }
                // The responses arrive grouped by send mode rather than in the original batch
                // order.
                TaskResult result = itemOps.processCollection(allResponses);
                if (!result.isSuccess()) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    protected TaskResult sendDeletes(FolderListBuilder listBuilder, EwsUpSyncParser itemOps,
            FolderValue folder, String folderName, int folderType) throws ServiceException {
        // Capability 4 is checked only when a delegated account has something to delete, so an
        // empty list always reaches UpdateSync's own sendDeletes.
        List<ItemId> separatorItems = listBuilder.getSeparatorItems();
        itemOps.setOperations(separatorItems);
        if (account.isDelegated() && !separatorItems.isEmpty()
                && !folder.hasCapability(4)) {
            // no permission to delete items, so revert the local deletes
            EwsCalendarHelper.revertEventChanges(context, account, folder, service, separatorItems);
            return new TaskResult(ErrorCode.ERROR_ACCESS_DENIED);
        }
        try {
            return super.sendDeletes(listBuilder, itemOps, folder, folderName, folderType);
        } catch (ServiceException e) {
            // if permission problem, revert these too
            if (ErrorMapper.isPermissionFailure(e)) {
                // A permission failure from the base send reverts the same item ids, and the
                // exception is then rethrown.
                EwsCalendarHelper.revertEventChanges(context, account, folder, service,
                        separatorItems);
            }
            throw e;
        }
    }

}
