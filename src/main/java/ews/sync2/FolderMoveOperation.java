/*
 * Handles the server reply to one item move. parseResponse checks the reply and tells the subclass
 * which local message moved, through onItemMoved or, for some folders, onItemMovedWithResult with
 * the new server ItemId. commitChanges then writes whatever the subclass buffered. The message is
 * found by passing the index given to setItemId to the TaskGroup, so setItemId has to be called
 * before commit; otherwise the index defaults to 0. Each instance gets its own new Bundle, so the
 * single-item flag handling in BatchOperation never touches a caller's arguments.
 */
package ews.sync2;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.common.Logger2;
import app.job.TaskGroup;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import exchange.ews.EmptyItemResponse;
import exchange.ews.EwsClient;
import exchange.ews.ErrorCode;
import exchange.ews.ItemId;

import folder.util.FolderUtils;

import java.util.Collection;

public abstract class FolderMoveOperation extends BatchOperation<Collection, EmptyItemResponse> {
    private TaskGroup itemMover;
    /**
     * Index into itemMover, not a message id; getItemId turns it into the local message id.
     */
    private int itemId;

    protected FolderMoveOperation(Context context, EwsClient client, Account account, FolderValue folder, String authority, TaskGroup itemMover) {
        super(context, client, account, folder, authority, new Bundle());
        this.itemMover = itemMover;
    }

    private ErrorCode handleMoveResponse(EmptyItemResponse itemResponse) {
        // Folders with a type below 40 that are not the default inbox get only the local id. All
        // others also get the ItemId of the first returned item, so the response must hold at
        // least one item.
        if(folder.type < 40 && !FolderUtils.isDefaultInbox(folder)) {
            onItemMoved(itemMover.getItemId(itemId));
        } else {
            onItemMovedWithResult(itemMover.getItemId(itemId), itemResponse.getItems().get(0).getItemId());
        }

        return ErrorCode.NO_ERROR;
    }

    @Override
    protected void commitChanges() {
        Logger2.info("EWS", "Commit moves for folder:%s operations:%d", FolderUtils.getFolderTypeName(folder.type), changeBuffer.size());
        MessageStore.commitOperations(context, authority, changeBuffer);
    }

    @Override
    protected ErrorCode parseCollection(Collection values) {
        throw new UnsupportedOperationException("Collection parsing is not supported.");
    }

    @Override
    protected ErrorCode parseResponse(EmptyItemResponse response) {
        // A null response maps to ERROR_UNKNOWN, and an unsuccessful one passes the server's error
        // code on. In both cases commit skips the write.
        if(response != null) {
            if(response.isSuccess()) {
                Logger2.debug("EWS", "successfully moved item:%d from folder:%s", itemMover.getItemId(itemId), FolderUtils.getFolderTypeName(folder.type));
                return handleMoveResponse(response);
            }
            return response.getErrorCode();
        }
        return ErrorCode.ERROR_UNKNOWN;
    }

    protected abstract void onItemMoved(long messageId);

    protected abstract void onItemMovedWithResult(long messageId, ItemId id);

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
