/*
 * Turns sync results for note items into content-provider batch operations on the local notes
 * data, as overrides of SyncHandler hooks. Every builder addresses one row by the SyncItem's
 * localId through buildItemUri and yields a single operation: buildDelete removes the row,
 * buildAdd stamps it with the server's identifiers, and buildUpdate clears its dirty flag.
 * processFailedOperation reuses buildDelete or buildUpdate when the server reports status 6 for an
 * item with a non-negative localId. It hands every other failure with a non-null result to the
 * base class.
 */
package eas.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;

import app.common.Logger2;
import com.garrobex.note.provider.NoteContract;
import crypto.BatchOperation;

import java.util.ArrayList;
import java.util.Arrays;

public class NotesSyncAdapter extends SyncHandler {

    public NotesSyncAdapter() {
        super("Notes");
    }

    /**
     * The caller_is_syncadapter=true query parameter is added before the id is appended, so id 42
     * gives the notes URI with "/42" as its last path segment and the parameter kept in the query.
     */
    private static Uri buildItemUri(long notesId) {
        return ContentUris.withAppendedId(NoteContract.NOTES_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build(), notesId);
    }

    @Override
    protected BatchOperation buildDelete(SyncItem item, String serverCollectionId) {
        return new BatchOperation(
                ContentProviderOperation.newDelete(buildItemUri(item.localId)
                        ));
    }

    @Override
    protected ArrayList<BatchOperation> buildAdd(SyncItem item, MeetingResponseResult result,
                                                 String serverCollectionId, long serverIdentifer,
                                                 boolean moreAvailable) {
        // The server has accepted a note that already exists locally, so this is an update of that
        // row, not an insert. It stores serverIdentifer as a decimal string in sync2 and the
        // server-assigned id in syncServerId.
        return new ArrayList<>(Arrays.asList(
                new BatchOperation(
                        ContentProviderOperation.newUpdate(buildItemUri(item.localId))
                                .withValue("sync2", Long.toString(serverIdentifer))
                                .withValue("syncServerId", result.serverId)
                                .build()
                )));
    }

    @Override
    protected ArrayList<BatchOperation> buildUpdate(SyncItem item, MeetingResponseResult result,
                                                    String serverCollectionId, boolean moreAvailable) {
        return new ArrayList<>(Arrays.asList(
                new BatchOperation(
                ContentProviderOperation.newUpdate(buildItemUri(item.localId))
                        .withValue("dirty", 0) // Clean up the dirty flag
                        .build()
        )));
    }

    @Override
    protected ArrayList<BatchOperation> processFailedOperation(SyncItem item,
                                                               MeetingResponseResult result,
                                                               String serverCollectionId,
                                                               SyncHandler.OperationType operationType) {
        //If we have no result, we can't do anything
        if (result == null) {
            // With no result there is no status to inspect, so no operations are returned.
            return null;
        }

        //If the server has rejected this request and we have a valid local item
        if (result.status == 6 && item != null && item.localId >= 0) {
            //But we wanted to add it, delete locally
            if (operationType == OperationType.ADD) {
                Logger2.logFormatted("EAS", "Server has rejected note add for client id:%s, deleting item", result.clientId);
                // A rejected add leaves a local row with no server counterpart, so it is deleted;
                // e.g. status 6 for localId 12 with ADD yields one delete aimed at note 12.
                return new ArrayList<>(Arrays.asList(buildDelete(item, serverCollectionId)));
                //But we wanted to update it, mark not dirty
            } else if (operationType == OperationType.UPDATE) {
                Logger2.logFormatted("EAS", "Server has rejected note update for server id:%s, clearing dirty flag", result.serverId);
                // Reuses buildUpdate, whose single operation only sets dirty to 0, so the rejected
                // local content stays as it is.
                return buildUpdate(item, result, serverCollectionId, true);
            } else {
                Logger2.logFormatted("EAS", "Notes: Unexpected operationType %s for invalid item", operationType == null ? "null" : operationType.toString());
                // Any other operation type, null included, gives no operations after logging.
                return null;
            }
        //In other cases we should fall back to the base methods
        } else {
            // Reached when status is not 6, when item is null, or when localId is negative.
            return super.processFailedOperation(item, result, serverCollectionId, operationType);
        }
    }

}
