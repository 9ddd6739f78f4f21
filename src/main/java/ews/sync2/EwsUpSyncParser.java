/*
 * Writes the outcome of an up-sync to an EWS server back into the local store. Server replies
 * enter through parseCollection, which routes each response to the subclass hooks
 * handleEmptyResponse or handleItemResponse. processResponses then calls applyOperation for each
 * operation whose reply succeeded and commits, and cleanItemChanges resets the sync flag column of
 * added and changed rows. Both write paths queue ContentProviderOperations in the inherited
 * changeBuffer and flush them as one batch through commitChanges, so anything a hook queues is
 * written by the next commit.
 */
package ews.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.common.Logger2;
import app.folder.FolderListBuilder;
import app.job.TaskResult;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import crypto.BatchOperation;

import exchange.ews.EmptyItemResponse;
import exchange.ews.EnumConverter;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.ServiceResponse;

import folder.util.FolderUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class EwsUpSyncParser extends ews.sync2.BatchOperation<List<EmptyItemResponse>, EwsContact> {
    protected List<EwsContact> items;
    protected List<ItemId> operations;
    protected List<ItemChanges> deletedItems;

    /**
     * Maps a local row id to the row URI that each queued flag update targets.
     */
    protected abstract Uri buildItemUri(Long id);
    /**
     * Called by cleanItemChanges just before its commit, and only when the account is delegated.
     */
    protected abstract void prepareCommit();

    protected abstract String getFlagColumn();

    /**
     * Called by processResponses once for each operation whose server reply reports success;
     * anything it queues in changeBuffer is written by the commit that follows.
     */
    public abstract void applyOperation(ItemId operation);
    protected abstract void handleEmptyResponse(EmptyItemResponse response);
    protected abstract void handleItemResponse(EwsContact backingItem, ErrorCode errorCode);

    public EwsUpSyncParser(Context context, EwsClient client, Account account, FolderValue folder, String authority, Bundle extras) {
        super(context, client, account, folder, authority, extras);
    }

    /**
     * Starts from empty values, so the update touches only the flag column.
     */
    private void queueClearFlags(Collection<Long> operations) {
        queueUpdateOperations(operations, new ContentValues());
    }

    /**
     * Zeroes the flag column in the given values, which changes the caller's object, and queues
     * one update per id. Nothing reaches the store until commitChanges runs, and an empty
     * collection queues nothing.
     */
    private void queueUpdateOperations(Collection<Long> operations, ContentValues values) {
        //Clear flags
        values.put(getFlagColumn(), Integer.valueOf(0));
        for (Long id : operations) {
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(buildItemUri(id)).withValues(values).build();
            changeBuffer.add(new BatchOperation(operation));
        }
    }

    /**
     * Hook for extra columns written together with the flag reset of added items only; the default
     * adds nothing.
     */
    protected ContentValues addExtraValues(ContentValues values) {
        return values;
    }

    /**
     * Turns a commit failure into an ERROR_DB_ERROR result instead of throwing; changeBuffer is
     * not cleared here.
     */
    private TaskResult commitOperations() {
        ErrorCode errorCode = ErrorCode.NO_ERROR;
        try {
            commitChanges();
        } catch (IOException e) {
            Logger2.error("EWS", e, "Error commiting delete operations");
            errorCode = ErrorCode.ERROR_DB_ERROR;
        }
        return new TaskResult(errorCode);
    }

    @Override
    protected void commitChanges() throws IOException {
        Logger2.info("EWS", "Commit upsync responses for folder:%s operations:%d", FolderUtils.getFolderTypeName(folder.type), changeBuffer.size());
        // A null result from the batch commit counts as failure and is raised as IOException.
        if (MessageStore.commitOperations(context, authority, changeBuffer) == null) {
            throw new IOException("Unable to commit upsync responses");
        }
    }

    /**
     * Applies each operation whose server response succeeded and commits the queued changes.
     * Assumes the given lists have a one-to-one relationship.
     *
     * @param operations list of operations that were applied to server
     * @param responses list of responses from the server, in the order that the operations were declared.
     * @return a TaskResult indicating success or failure
     */
    public final TaskResult processResponses(List<ItemId> operations, List<ServiceResponse> responses) {
        // With no operations the responses are never looked at, and an empty result is returned.
        if (operations.size() > 0) {
            if (operations.size() == responses.size()) {
                // Operations and replies are paired by position. For three operations whose second
                // reply failed, applyOperation runs for the first and third only, then everything
                // queued is committed.
                Iterator<ServiceResponse> responseIt = responses.iterator();
                for (ItemId id : operations) {
                    ServiceResponse response = responseIt.next();
                    if (response.isSuccess()) {
                        applyOperation(id);
                    }
                }
                return commitOperations();
            } else if (operations.size() == changeBuffer.size()) {
                // The counts differ, but the buffer already holds one entry per operation, so the
                // buffer is committed as it stands without calling applyOperation.
                return commitOperations();
            } else {
                // Any other mismatch commits nothing.
                return new TaskResult(ErrorCode.ERROR_UNKNOWN);
            }
        }
        return new TaskResult();
    }

    /**
     * Clears the sync flag of the added and changed items and commits the changes.
     *
     * @param builder source of the added and changed item ids
     * @return the result of the commit
     */
    public TaskResult cleanItemChanges(FolderListBuilder builder) {
        TaskResult result = new TaskResult();
        boolean hasRemote = builder.hasRemoteIds();
        boolean hasLocal = builder.hasLocalIds();
        if (hasRemote) {
            Collection<Long> operations = builder.getRemoteIds();
            Logger2.debug("EWS", "Cleaning added items. Operations: %d", operations.size());
            // Added rows, keyed by the builder's remote ids, get any subclass extra values along
            // with the flag reset; changed rows below get only the flag reset.
            queueUpdateOperations(operations, addExtraValues(new ContentValues()));
        }
        if (hasLocal) {
            Collection<Long> operations = builder.getLocalIds();
            Logger2.debug("EWS", "Cleaning changed items. Operations:%d", operations.size());
            queueClearFlags(operations);
        }
        // Both groups share one buffer and one commit; with neither present nothing is committed
        // and the default result is returned.
        if (hasRemote || hasLocal) {
            if (account.isDelegated()) {
                prepareCommit();
            }
            try {
                commitChanges();
            } catch (IOException e) {
                result.status = handleCommitError(e);
            }
            // The buffer is emptied whether or not the commit failed, so failed updates are
            // dropped rather than retried by a later commit.
            changeBuffer.clear();
        }
        return result;
    }

    protected void parseSyncResponse(EmptyItemResponse response) {
        // An empty item list hands the whole response to the subclass; otherwise each item is
        // reported with the response's single error code.
        if (response.getItems().isEmpty()) {
            Logger2.debug("EWS", "Parse empty sync up response for folder:%d code:%s", folder.id, EnumConverter.errorCodeToString(response.getErrorCode()));
            handleEmptyResponse(response);
        } else {
            Logger2.debug("EWS", "Parse sync up response for folder:%d count:%d", folder.id, response.getItems().size());
            for (EwsContact item : response.getItems()) {
                handleItemResponse(item, response.getErrorCode());
            }
        }
    }

    /**
     *
     * @param responses List of responses from the server, may be null.
     * @return always ErrorCode.NO_ERROR.
     */
    @Override
    public ErrorCode parseCollection(List<EmptyItemResponse> responses) {
        // A null list is ignored. Per-item failures are handled by the hooks, so NO_ERROR is
        // returned in every case.
        if (responses != null) {
            for (EmptyItemResponse response : responses) {
                parseSyncResponse(response);
            }
        }
        return ErrorCode.NO_ERROR;
    }

    @Override
    public ErrorCode parseResponse(EwsContact backingItem) {
        throw new UnsupportedOperationException("Single item parsing is not supported by this parser.");
    }

    public void setItems(List<EwsContact> items) { this.items = items; }

    public void setDeletedItems(List<ItemChanges> deletedItems) { this.deletedItems = deletedItems; }

    public void setOperations(List<ItemId> operations) { this.operations = operations; }
}
