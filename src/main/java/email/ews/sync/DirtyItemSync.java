/*
 * Applies server replies from an upload of locally changed messages to the local message table,
 * queuing each change in changeBuffer as a batch operation instead of writing at once. A delete
 * reply removes the row matched by remote id. An item reply marks the matching row clean, records
 * its state and clears a fixed set of state flags. getFlagColumn names "dirty" as the column that
 * marks rows to upload.
 */
package email.ews.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.notification4.AccountNotifier;
import crypto.BatchOperation;
import folder.util.SyncUriBuilder;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import exchange.ews.EmptyItemResponse;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ErrorCode;
import exchange.ews.ItemId;

import ews.sync2.EwsUpSyncParser;

public class DirtyItemSync extends EwsUpSyncParser {

    public DirtyItemSync(Context context, EwsClient connection, Account account, FolderValue folder, String syncKey, Bundle extras){
        super(context, connection, account, folder, syncKey, extras);
    }

    @Override
    protected Uri buildItemUri(Long id) {
        return SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, id, true);
    }

    @Override
    public void applyOperation(ItemId changeItem) {
        // -1 means no local message in this folder has that remote id; the delete is then only
        // logged.
        long messageId = MessageStore.getMessageIdByRemoteId(context, folder.id, changeItem.getUniqueId());

        if (messageId != -1L)
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, messageId, true)).build()));
        else
            Logger2.debug("EWS", "Unable to delete item folder:%d item:%d", folder.id, changeItem.getUniqueId());
    }

    @Override
    protected void handleEmptyResponse(EmptyItemResponse emptyResponse) {
        Logger2.info("EWS", "EmailUpdateResponseParser.parseEmptyItemResponse not implemented");
    }

    @Override
    protected void handleItemResponse(EwsContact parsedTask, ErrorCode errorCode) {
        //reset local flags
        MessageValue cursor = MessageStore.getMessageByRemoteId(context, folder.id, parsedTask.getId().getUniqueId());

        // The id check covers a loaded value without a row id as well as a missing one.
        if(cursor != null && cursor.id != -1L){
            // This change key from the server reply is what buildCleanValues may store as sync5.
            String itemId = parsedTask.getId().getChangeKey();

            changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, cursor.id, true))
                    .withValues(buildCleanValues(cursor, itemId)).build()));

        }else {
            Logger2.debug("EWS", "Unable to mark item clean folder:%d item:%d", folder.id, parsedTask.getId().getUniqueId());
        }
    }

    @Override
    protected void prepareCommit(){
        AccountNotifier.getInstance(context).notifyAccountConnectionError(account);
    }

    private static ContentValues buildCleanValues(MessageValue cursor, String newSyncKey){
        ContentValues values = new ContentValues();

        // sync1 takes the state before the flags are cleared and state takes it after, so this
        // order must stay; clearStateFlags changes cursor itself.
        values.put("dirty", 0);
        values.put("sync1", cursor.getState());

        cursor.clearStateFlags(90071992547409920L);

        values.put("state", cursor.getState());

        // hasMatchingState reads cursor.sync1, the value loaded from the row, not the one just put
        // into values.
        if (!hasMatchingState(cursor))
            values.put("sync5", newSyncKey);

        return values;
    }

    private static boolean hasMatchingState(MessageValue cursor){
        // An empty sync1 counts as 0; any other text must parse as a long or parseLong throws
        // NumberFormatException.
        long oldState = TextUtils.isEmpty(cursor.sync1) ? 0 : Long.parseLong(cursor.sync1);

        // True only when the stored sync1 and the current state differ in exactly the bits of
        // 0xc0. Example: sync1 "192" and state 0 give 192^0^192 = 0, so true and no sync5; sync1
        // "0" and state 0 give 192, so false and sync5 is written.
        return (oldState ^ cursor.getState() ^ 0xc0L) == 0;
    }

    @Override
    protected String getFlagColumn(){
        return "dirty";
    }
}
