/*
 * Applies one SyncFolderItems response to a local folder. parseResponse passes deletes, adds,
 * updates and read/flag changes, in that order, to subclass hooks that fill changeBuffer, and
 * keeps the response's sync state. The commit in BatchOperation then calls commitChanges, which
 * writes the buffer, notifies observers, stores the new key and timestamp on the folder row, and
 * runs afterCommit. In batch mode a failure sets __SYNC_ONE_ITEM__ in the shared arguments and
 * rethrows; in single-item mode the failing item is logged and dropped. A successful commit clears
 * the flag again.
 */
package ews.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.TransactionTooLargeException;

import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;


import ews.SyncHelper;

import exchange.ews.ChangeItem;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ErrorCode;
import exchange.ews.ItemId;
import exchange.ews.SyncFolderItemsResponse;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FolderSyncOperation extends BatchOperation<Collection, SyncFolderItemsResponse> {
    /**
     * Set only when parseResponse reaches its end; commit parses before it writes, so
     * commitChanges always sees the key from the same response.
     */
    private String syncKey;

    protected FolderSyncOperation(Context context, EwsClient client, Account account, FolderValue folder, String authority, Bundle workingArgs) {
        super(context, client, account, folder, authority, workingArgs);
    }

    private void processReadFlagChanges(List<ChangeItem> itemIds) {
        Logger2.debug("EWS", "Folder:%s has %d read/flag changes", FolderUtils.getFolderTypeName(folder.type), itemIds.size());
        for(ChangeItem item : itemIds) {
            processReadFlag(item);
        }
    }

    private void processDeletes(List<ItemId> itemIds) {
        Logger2.debug("EWS", "Folder:%s has %d deletes", FolderUtils.getFolderTypeName(folder.type), itemIds.size());
        for(ItemId item : itemIds) {
            processDelete(item);
        }
    }

    private void processUpdates(List<EwsContact> contacts) {
        Logger2.debug("EWS", "Folder:%s has %d updates", FolderUtils.getFolderTypeName(folder.type), contacts.size());
        for(EwsContact card : contacts) {
            processUpdate(card);
        }
    }

    /**
     * Writes sync3 and the timestamp to this folder's row as a one-operation batch under the URI's
     * authority. A TransactionTooLargeException gets one retry, and a second failure is wrapped
     * around the original exception. Any other failure is wrapped at once, and commit turns the
     * IOException into ERROR_DB_ERROR.
     */
    private void updateSyncKey(String key) throws IOException {
        Uri uri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folder.id, true);
        ContentValues values = new ContentValues(2);
        values.put("sync3", key);
        values.put("last_sync_timestamp", System.currentTimeMillis());

        ArrayList<ContentProviderOperation> updateOp = new ArrayList<ContentProviderOperation>();
        updateOp.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());

        try {
            context.getContentResolver().applyBatch(uri.getAuthority(), updateOp);
        } catch (Exception e) {
            if (e instanceof TransactionTooLargeException) {
                Logger2.warn("EWS", "TransactionTooLargeException while updating SyncKey, Flushing binder and retrying");
                try {
                    context.getContentResolver().applyBatch(uri.getAuthority(), updateOp);
                } catch (Exception e1) {
                    Logger2.warn("EWS", "Exception while updating SyncKey on second attempt throwing as IOException");
                    throw new IOException("Exception while updating SyncKey after flushing binder", e);
                }
            } else {
                Logger2.warn("EWS", "Unhandled while updating SyncKey... throwing as IOException");
                throw new IOException("Exception while updating SyncKey.", e);
            }
        }
    }

    @Override
    protected void commitChanges() throws IOException {
        commitFolder(syncKey);
    }

    @Override
    protected final ErrorCode parseCollection(Collection values) {
        throw new UnsupportedOperationException("Collection parsing is not supported by this parser.");
    }

    /**
     * Subclasses can override this to change which operations commitFolder writes.
     */
    protected ArrayList<crypto.BatchOperation> getPendingOperations() {
        return changeBuffer.getOperations();
    }

    protected abstract void processAdd(EwsContact card);

    protected abstract void processReadFlag(ChangeItem value);

    protected abstract void processDelete(ItemId item);

    protected abstract void processUpdate(EwsContact card);

    /**
     * Unlike the other three loops, this one is protected, so a subclass can change how adds are
     * handled.
     */
    protected void processAdds(List<EwsContact> contacts) {
        Logger2.debug("EWS", "Folder:%s has %d adds", FolderUtils.getFolderTypeName(folder.type), contacts.size());
        for(EwsContact card : contacts) {
            processAdd(card);
        }
    }

    @Override
    protected final ErrorCode parseResponse(SyncFolderItemsResponse value) {
        try {
            processDeletes(value.getDeletedItems());
            processAdds(value.getCreatedItems());
            processUpdates(value.getUpdatedItems());
            processReadFlagChanges(value.getReadFlagChanges());
            // __REQUEUE_WORK__ is true when the response stops before the last item in range,
            // telling the caller more items remain.
            result.extras.putBoolean("__REQUEUE_WORK__", !value.includesLastItemInRange());
        } catch (Exception e) {
            // In single-item mode the exception is swallowed: groups after the failing one are not
            // processed, the requeue extra is not set, and the sync key still advances, so the
            // item is skipped for good.
            if (arguments.getBoolean("__SYNC_ONE_ITEM__", false)) {
                Logger2.warnWithCause("EWS", e, "Unable to parse single item, dropping item");
            } else {
                Logger2.info("EWS", "Unable to parse sync response, switch to single item requests");
                arguments.putBoolean("__SYNC_ONE_ITEM__", true);
                // Thrown before syncKey is set, and outside commit's try block, so the exception
                // leaves commit with the folder's stored key unchanged.
                throw e;
            }
        }

        this.syncKey = value.getSyncState();
        return ErrorCode.NO_ERROR;
    }

    /**
     * Writes the buffered operations, then the sync key, then runs afterCommit. Any failure in
     * single-item mode, including an oversized transaction, drops the item and still advances the key.
     * Failures in batch mode switch to single-item mode and rethrow before the key is
     * touched, so the same range is fetched again.
     */
    void commitFolder(String nextSyncKey) throws IOException {
        Logger2.info("EWS", "Commit  folder:%s id:%d syncKey:%s operations:%d skipped:%d", FolderUtils.getFolderTypeName(folder.type), folder.id, SyncHelper.describeSyncKey(nextSyncKey), changeBuffer.size(), this.result.attempts);
        
        try {
            // A null result from commitOperations is handled by the same catch as an exception.
            if (MessageStore.commitOperations(context, authority, getPendingOperations()) == null) {
                throw new IOException("Unable to commit operations");
            }
            for (Uri uri : changeBuffer.getNotifyUris()) {
                context.getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception exception) {
            // The oversized case is recognised by the exception's cause; in single-item mode both
            // branches fall through and the key is still stored.
            if (exception.getCause() instanceof TransactionTooLargeException
                    && arguments.getBoolean("__SYNC_ONE_ITEM__", false)) {
                Logger2.warn("EWS", "Transaction too large for single commit, dropping item");
            } else {
                if (arguments.getBoolean("__SYNC_ONE_ITEM__", false)) {
                    Logger2.warn("EWS", "Unable to persist single item, dropping item");
                } else {
                    Logger2.info("EWS", "Unable to commit operation, switch to single item requests");
                    arguments.putBoolean("__SYNC_ONE_ITEM__", true);
                    // When this is an IOException, commit reports ERROR_DB_ERROR; the flag stays
                    // set, because commit removes it only on success.
                    throw exception;
                }
            }
        }

        updateSyncKey(nextSyncKey);
        afterCommit();
    }

    /**
     * Hook run only after the sync key has been stored; it does nothing by default.
     */
    protected void afterCommit() {}
}
