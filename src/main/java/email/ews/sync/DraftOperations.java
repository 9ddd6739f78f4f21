/*
 * Handles server replies for uploaded drafts by queuing an update that marks the local draft row
 * clean, stores the server change key in sync5 and copies the current state into sync1. The row is
 * found by local id when the reply carries one, otherwise by remote id, and only the first case
 * writes the server's unique id as remote_id.
 */
package email.ews.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import crypto.BatchOperation;
import folder.util.SyncUriBuilder;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ErrorCode;
import exchange.ews.ItemBase;

public class DraftOperations extends DirtyItemSync {

    public DraftOperations(Context context, EwsClient connection, Account account, FolderValue folder, String syncKey, Bundle extras) {
        super(context, connection, account, folder, syncKey, extras);
    }

    private static ContentValues buildDraftValues(boolean matchOnContent, EwsContact change, MessageValue cursor){
        ContentValues values = new ContentValues();

        values.put("dirty", 0);
        values.put("sync5", change.getId().getChangeKey());

        // A row found by remote id already holds this id, so remote_id is written only for rows
        // found by local id.
        if (!matchOnContent)
            values.put("remote_id", change.getId().getUniqueId());

        values.put("sync1", cursor.getState());

        return values;
    }

    @Override
    public ErrorCode parseResponse(EwsContact item){
        MessageValue cursor = null;
        boolean matchOnContent = false;

        // A local id is used only for ItemBase replies with a value above 0; all other replies
        // fall back to the remote-id lookup.
        if (item instanceof ItemBase && item.getLocalId() > 0) {
            cursor = MessageValue.loadById(context, item.getLocalId(), true);
        }else {
            //get message by remote id
            cursor = MessageStore.getMessageByRemoteId(context, folder.id, item.getId().getUniqueId());
            matchOnContent = true;
        }

        if (cursor != null) {
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, cursor.id, true))
                    .withValues(buildDraftValues(matchOnContent, item, cursor)).build()));
        } else {
            Logger2.debug("EWS", "Unable to find updated draft in folder:%d, ignoring", folder.id);
            // A reply with no matching local draft queues nothing and returns a code that asks for
            // no retry.
            return ErrorCode.ERROR_TRANSIENT_DO_NOT_RETRY;
        }

        return ErrorCode.NO_ERROR;
    }
}
