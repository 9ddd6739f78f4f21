/*
 * Uploads one folder's local changes to the Exchange server. perform resolves the folder, builds
 * the change list and response parser, then runs adds, updates, deletes and pending changes in
 * that order. A null result from a step means continue, and a non-null result ends the command.
 * Updates are sent in batches, and a separator marker in the list splits them into changes sent
 * without read tracking (before the marker) and with it (after the marker). If the server demands
 * change keys, updates are resent one at a time with keys fetched from the server.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import app.common.Logger2;
import app.folder.FolderListBuilder;
import app.job.TaskResult;

import ews.ErrorMapper;
import ews.FolderSyncFactory;

import folder.util.FolderUtils;

import ews.sync2.EwsUpSyncParser;

import exchange.ews.BasePropertySet;
import exchange.ews.EmptyItemResponse;
import exchange.ews.EwsContact;
import exchange.ews.ErrorCode;
import exchange.ews.FolderId;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.PropertySet;
import exchange.ews.ServiceException;

public class UpdateSync extends ValueCommand<Long> {

    public UpdateSync(Context context, Account account, Bundle arguments, Long folderId) {
        super(context, account, arguments, folderId);
    }

    /**
     * Example: [a, M, b, c] gives [b, c], and [M, a] gives [a]. A list without the marker gives an
     * empty result.
     */
    static List<ItemChanges> itemsAfterMarker(List<ItemChanges> items) {
        List<ItemChanges> result = new ArrayList<ItemChanges>();

        ItemChanges marker = FolderListBuilder.separatorBuilder;
        int pos = items.indexOf(marker);
        if (pos == 0) {
            result.addAll(items);
            result.remove(marker);
        } else if (pos > 0) {
            result.addAll(items.subList(pos + 1, items.size()));
        }

        return result;
    }

    /**
     * Example: [a, M, b] gives [a]. A marker in first place, or no marker at all, gives an empty
     * result.
     */
    static List<ItemChanges> itemsBeforeMarker(List<ItemChanges> items) {
        List<ItemChanges> result = new ArrayList<ItemChanges>();

        ItemChanges marker = FolderListBuilder.separatorBuilder;
        int pos = items.indexOf(marker);
        if (pos > 0) {
            result.addAll(items.subList(0, pos));
        }

        return result;
    }

    /**
     * Each change is sent alone. On a change-key error, the item's id is fetched with the ID
     * property set, its change key is copied onto the caller's item, and the send is retried once.
     * A second failure, or any other error, propagates, and the responses gathered so far stay in
     * the list.
     */
    private void sendEachIndividually(List<ItemChanges> items, boolean trackReads,
                                      List<EmptyItemResponse> responses) throws ServiceException {
        for (ItemChanges item : items) {
            List<ItemChanges> list = new ArrayList<ItemChanges>();
            list.add(item);
            try {
                List<EmptyItemResponse> response = service.upsertItems(list, trackReads);
                responses.add(response.get(0));
            } catch (ServiceException ex) {
                ErrorCode error = ErrorMapper.getResponseError(ex);
                if (error == ErrorCode.ERROR_CHANGE_KEY_REQUIRED_FOR_WRITE_OPERATIONS) {
                    // fetch the server change key
                    PropertySet properties = new PropertySet(BasePropertySet.ID);
                    EwsContact serverItem = service.getContact(item.getItemId(), properties);
                    String serverKey = serverItem.getItemId().getChangeKey();
                    item.getItemId().setChangeKey(serverKey);
                    // retry-now with the new change key!
                    List<EmptyItemResponse> response = service.upsertItems(list, trackReads);
                    responses.add(response.get(0));
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * The read-tracked group is sent before the untracked one. Returns null on success, otherwise
     * the failing result.
     */
    private TaskResult sendIndividuallyFallback(EwsUpSyncParser parser, List<ItemChanges> items, Boolean trackReads) {
        TaskResult result = null;
        List<EmptyItemResponse> responses = new ArrayList<EmptyItemResponse>();
        List<ItemChanges> noReadReceipt = new ArrayList<ItemChanges>();
        List<ItemChanges> readReceipt = new ArrayList<ItemChanges>();
        if (trackReads != null) {
            // account settings decide
            if (trackReads) {
                readReceipt = items;
            } else {
                noReadReceipt = items;
            }
        } else {
            // This split is reached only when no account setting applies, in which case
            // sendUpdates has already confirmed the marker is present.
            noReadReceipt = itemsBeforeMarker(items);
            readReceipt = itemsAfterMarker(items);
        }
        try {
            // do this individually instead of using the service.upsertItems so we can
            // handle the change key errors
            sendEachIndividually(readReceipt, true, responses);
            sendEachIndividually(noReadReceipt, false, responses);
        } catch (ServiceException ex) {
            Logger2.warn("EWS", ex, "ServiceException while sending changes individually " +
                    "%d of %d changes upsynced successfully", responses.size(), items.size());
            // The partial responses are still processed. If the parser reports success, the status
            // is overwritten with the mapped server error so the caller sees a failure.
            result = parser.processCollection(responses);
            // but the upsyncparser does not know about the failure
            if (result.isSuccess()) {
                result.status = ErrorMapper.getResponseError(ex);
            }
        }

        if (result == null) {
            result = parser.processCollection(responses);
        }
        if (!result.isSuccess()) {
            return result;
        }
        return null;
    }

    @Override
    public TaskResult perform() {
        // value is the local folder id. A missing folder, or one whose remote id is empty or "-1",
        // cannot be uploaded.
        FolderValue folder = FolderValue.findById(context, value, true);
        if (null == folder || TextUtils.isEmpty(folder.remoteId) || "-1".equals(folder.remoteId)) {
            Logger2.info("EWS", "Unable to send updates to server for folder id:%d", value);
            return new TaskResult(ErrorCode.ERROR_FOLDER_NOT_FOUND);
        }

        account.loadTrackingAttributes(context);

        FolderListBuilder changes = FolderSyncFactory.createSyncHandler(context, account, folder, service);
        EwsUpSyncParser parser = FolderSyncFactory.createFolderTask(context, service, account, folder, arguments);

        String name = FolderUtils.getFolderTypeName(folder.type);
        Logger2.info("EWS", "Send updates to server for folder:%s", name);

        // Each step runs only if the earlier ones returned null, so a failed add leaves the
        // updates and deletes unsent.
        TaskResult result = sendAdds(changes, parser, folder, new FolderId(folder.remoteId), name);
        if (result != null) return result;
        result = sendUpdates(changes, parser, folder, name);
        if (result != null) return result;
        result = sendDeletes(changes, parser, folder, name, folder.type);
        if (result != null) return result;
        result = sendPendingChanges(changes, parser);
        if (result != null)  return result;

        // Reached only when every step returned null.
        return new TaskResult();
    }

    /**
     * SneakyThrows lets a ServiceException other than access denied escape without declaring it.
     */
    @SneakyThrows
    protected TaskResult sendAdds(FolderListBuilder changes, EwsUpSyncParser parser,
                                  FolderValue folder, FolderId remoteFolder, String name) {
        List<EwsContact> items = changes.getFolderItems();
        if (items.size() <= 0) {
            return null;
        }

        Logger2.debug("EWS", "Send %d adds to server for folder:%s", items.size(), name);

        try {
            // Access denied becomes a result, and any other service error is rethrown.
            TaskResult result = parser.processCollection(service.createAddRequests(items, remoteFolder));
            if (!result.isSuccess()) {
                return result;
            }
        } catch (ServiceException ex) {
            ErrorCode error = ErrorMapper.getResponseError(ex);
            if (error == ErrorCode.ERROR_ACCESS_DENIED) {
                return new TaskResult(ErrorCode.ERROR_ACCESS_DENIED);
            } else {
                throw ex;
            }
        }

        return null;
    }

    @SneakyThrows
    protected TaskResult sendUpdates(FolderListBuilder changes, EwsUpSyncParser parser,
                                     FolderValue folder, String name) {
        // A copy is taken because sendBatched removes the already-sent untracked changes from this
        // list.
        List<ItemChanges> items = new ArrayList<ItemChanges>(changes.getGroupItems());
        if (items.size() <= 0) {
            return null;
        }

        Logger2.debug("EWS", "Send %d updates to server for folder:%s", items.size(), name);

        // The read receipt setting comes from the account settings;
        // if none is set it depends on the marker in the change list
        Boolean trackReads = null;
        // Example outcomes: setting off gives false; setting on gives true; neither setting and no
        // marker gives false; neither setting with a marker gives null, which splits the list at
        // the marker.
        if (account.isSendReadReceiptsOff(context)) {
            trackReads = false;
        } else if (account.isSendReadReceiptsOn(context)) {
            trackReads = true;
        } else if (!items.contains(FolderListBuilder.separatorBuilder)) {
            trackReads = false;
        }

        try {
            return sendBatched(parser, items, trackReads);
        } catch (ServiceException ex) {
            ErrorCode error = ErrorMapper.getResponseError(ex);
            if (error == ErrorCode.ERROR_CHANGE_KEY_REQUIRED_FOR_WRITE_OPERATIONS) {
                // fall back to sending the changes one at a time
                return sendIndividuallyFallback(parser, items, trackReads);
            } else if (error == ErrorCode.ERROR_ACCESS_DENIED) {
                return new TaskResult(ErrorCode.ERROR_ACCESS_DENIED);
            } else {
                throw ex;
            }
        }
    }

    protected TaskResult sendDeletes(FolderListBuilder changes, EwsUpSyncParser parser,
                                     FolderValue folder, String name, int type) {
        List<ItemId> items = changes.getSeparatorItems();
        if (items.size() > 0) {
            Logger2.debug("EWS", "Send %d deletes to server for folder:%s", items.size(), name);
            TaskResult result = parser.processResponses(items,
                    FolderSyncFactory.createFolderSyncer(service, type, parser, account.isDelegated()).deleteObjects(items));
            if (!result.isSuccess()) {
                return result;
            }
        }

        return null;
    }

    protected TaskResult sendPendingChanges(FolderListBuilder changes, EwsUpSyncParser parser) {
        // Runs only when the change list holds any ids. Otherwise the step returns null.
        return changes.hasAnyIds() ? parser.cleanItemChanges(changes) : null;
    }

    protected TaskResult sendBatched(EwsUpSyncParser parser, List<ItemChanges> items, Boolean trackReads) throws ServiceException {
        List<EmptyItemResponse> responses =null;

        if (trackReads != null) {
            responses = service.upsertItems(items, trackReads);
        } else {
            List<ItemChanges> noReadReceipt = itemsBeforeMarker(items);
            List<ItemChanges> readReceipt = itemsAfterMarker(items);

            // The untracked batch is sent first, and a failure here stops before the read-tracked
            // batch.
            if (!noReadReceipt.isEmpty()) {
                responses = service.upsertItems(noReadReceipt, false);
                TaskResult result = parser.processCollection(responses);
                if (!result.isSuccess()) {
                    return result;
                }

                // Removed so that a later change-key fallback on the second batch does not resend
                // these changes.
                items.removeAll(noReadReceipt);
            }

            responses = service.upsertItems(readReceipt, true);
        }

        TaskResult result = parser.processCollection(responses);
        if (!result.isSuccess()) {
            return result;
        }

        return null;
    }

    @Override
    public String getName() {
        return "Update";
    }
}
