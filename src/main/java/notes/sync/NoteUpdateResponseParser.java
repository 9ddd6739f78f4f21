/*
 * Handles the server's replies to notes UpdateItems requests by queuing provider operations in
 * changeBuffer. Each item response is matched to a local note by server id. If the server id is
 * not known locally, the note is reloaded and matched through its unique-id extended property
 * stored in sync5, and its server id is recorded. The queued update stores the new change key in
 * sync4 and clears the dirty flag. applyOperation queues deletes by server id, and prepareCommit
 * asks the account notifier to signal a sync delay before the batch is committed.
 */
package notes.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.common.Logger2;
import app.galsarel.provider.UriUtils;
import app.notification4.AccountNotifier;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.note.provider.NoteContract;

import crypto.BatchOperation;

import ews.NoteSync;
import ews.sync2.EwsUpSyncParser;

import exchange.ews.ExtendedPropertyDefinition;
import exchange.ews.EmptyItemResponse;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ExtendedProperty;
import exchange.ews.ItemId;

/**
 * Handle SOAP response from UpdateItems Requests for Notes.
 * <p>
 * This class parses the UpdateItemsResponse sent from the server.
 * <p>
 */
public class NoteUpdateResponseParser extends EwsUpSyncParser {

    public NoteUpdateResponseParser(Context context, EwsClient client, Account account, FolderValue folder,
                                    String baseSyncKey, Bundle syncConfig) {
        super(context, client, account, folder, baseSyncKey, syncConfig);
    }

    /**
     * Returns null when the item has no value for the given property.
     */
    private String getItemValue(EwsContact item, ExtendedPropertyDefinition property) {
        String result = null;
        ExtendedProperty change = item.getExtendedProperties().find(property);
        if (change != null) {
            result = change.getValue();
        }
        return result;
    }

    @Override
    protected Uri buildItemUri(Long itemId) {
        // Every item URI the base class asks for is built as a notes sync URI.
        return UriUtils.buildSyncUri(NoteContract.NOTES_URI, itemId, true);
    }

    @Override
    protected ContentValues addExtraValues(ContentValues values) {
        // Every value set passed through here gets this account's key.
        values.put("accountKey", account.id);
        // The same instance that was passed in is returned, modified in place.
        return values;
    }

    @Override
    public void applyOperation(ItemId itemId) {
        // Only a positive local id queues a delete; unknown ids are ignored.
        long noteId = NoteSync.findNoteId(context, account.id, itemId.getId());
        if (noteId > 0) {
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(
                    UriUtils.buildSyncUri(NoteContract.NOTES_URI, noteId, true)).build()));
        }
    }

    @Override
    protected void handleEmptyResponse(EmptyItemResponse response) {
        // Empty item responses are only logged.
        Logger2.v("EWS", "NotesUpdateResponseParser.parseEmptyItemResponse not implemented");
    }

    @Override
    protected void handleItemResponse(EwsContact item, ErrorCode code) {
        ContentValues values = new ContentValues();

        // If the server id is not known locally, the note is looked up by its unique id instead.
        String itemId = item.getItemId().getId();
        // A negative result means the server id is not yet stored on any local note.
        long ltId = NoteSync.findNoteId(context, account.id, item.getItemId().getId());

        if (ltId < 0) {
            // This item's serverId wasn't registered, so register it now
            item = NoteSync.reloadNote(item.getItemId(), connection);
            if (item != null) {
                String uniqueId = getItemValue(item, NoteSync.NOTE_SYNC_UID);
                if (uniqueId != null) {
                    // Finds the local note whose sync5 matches the unique id and takes the _id of
                    // the first row; if no row matches, ltId is not changed.
                    Cursor c = context.getContentResolver().query(UriUtils.buildSyncUri(NoteContract.NOTES_URI, true),
                            new String[]{"_id"}, "sync5=?",
                            new String[]{uniqueId}, null);

                    try {
                        if ((c != null) && (c.moveToFirst())) {
                            ltId = c.getLong(c.getColumnIndex("_id"));
                        }
                    } finally {
                        // The cursor is closed in finally, even if reading from it throws.
                        if (c != null) {
                            c.close();
                        }
                    }
                    // The server id is stored whenever a unique id was read, whether or not the
                    // query matched a row.
                    values.put("syncServerId", itemId);
                }
            }
        }

        if (item != null) {
            values.put("sync4", item.getItemId().getChangeKey());
        }
        // The dirty flag is cleared on every path; it is the same column that getFlagColumn
        // reports.
        values.put("dirty", 0);

        // The update targets ltId, which comes from either the server-id match or the sync5 match.
        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(
                UriUtils.buildSyncUri(NoteContract.NOTES_URI, ltId, true)).withValues(values).build()));

    }

    @Override
    protected void prepareCommit() {
        // Runs before the queued batch is committed.
        AccountNotifier.getInstance(context).notifyAccountSyncDelay(account);
    }


    @Override
    protected String getFlagColumn() {
        return "dirty";
    }
}
