/*
 * Settles server answers for local raw contact changes by writing to the platform contacts store
 * as a sync adapter. A successful add stores the server id in SOURCE_ID and clears DIRTY, an
 * update only clears DIRTY, and a delete removes the raw contact row. A failure with status 4, 6,
 * 7, 8 or 9 is treated as final and settled through the same add and update builders. Other
 * statuses go to the base class.
 */
package eas.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import app.common.Logger2;

import crypto.BatchOperation;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsSyncHandler extends SyncHandler {
    public ContactsSyncHandler() {
        super("Contacts");
    }

    /**
     * The sync-adapter flag is added before the id is appended, so every operation here acts as
     * the sync adapter. Unlike the calendar URIs, no account parameters are added, and the
     * authority argument does not shape the URI.
     */
    private static Uri rawContactUri(long id) {
        return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build(), id);
    }

    @Override
    protected ArrayList<BatchOperation> buildAdd(SyncItem added, MeetingResponseResult result, String authority, long folderId, boolean imapAppend) {
        // SOURCE_ID takes the id the server assigned, and DIRTY 0 marks the new contact as
        // delivered.
        ContentValues values = new ContentValues(2);
        values.put(ContactsContract.RawContacts.SOURCE_ID, result.serverId);
        values.put(ContactsContract.RawContacts.DIRTY, 0);
        ContentProviderOperation op = ContentProviderOperation.newUpdate(rawContactUri(added.localId))
                .withValues(values)
                .build();
        return new ArrayList<>(Arrays.asList(new BatchOperation(op)));
    }

    @Override
    protected BatchOperation buildDelete(SyncItem deleted, String authority) {
        ContentProviderOperation op = ContentProviderOperation.newDelete(rawContactUri(deleted.localId)).build();
        return new BatchOperation(op);
    }

    @Override
    protected ArrayList<BatchOperation> buildUpdate(SyncItem user, MeetingResponseResult result, String authority, boolean imapAppend) {
        // Only DIRTY is cleared. result is not read, so the null result the base class passes for
        // unanswered updates works here.
        ContentProviderOperation op = ContentProviderOperation.newUpdate(rawContactUri(user.localId))
                .withValue(ContactsContract.RawContacts.DIRTY, 0)
                .build();
        return new ArrayList<>(Arrays.asList(new BatchOperation(op)));
    }

    @Override
    protected ArrayList<BatchOperation> processFailedOperation(SyncItem item,
                                                               MeetingResponseResult result,
                                                               String authority,
                                                               OperationType operationType) {

        if (result == null) {
            // No error to process
            return null;
        }

        // Give up immediately on these statuses.
        if (result.status == 6
                || result.status == 8
                || result.status == 4
                || result.status == 7
                || result.status == 9) {
            // Only settles when there is a local row. A null item, a negative localId, or a status
            // outside this set reaches the base class instead.
            if (item != null && item.localId >= 0) {

                Logger2.warn("EAS",
                        "Contacts: Stop trying to sync because of status %d response (clientId %s)",
                        result.status, result.clientId);

                // Clear dirty flag and do not try again anymore.
                if (operationType == OperationType.ADD) {
                    // Clear dirty flag for Add operation
                    return buildAddOperations(item, result, authority, -1);
                } else if (operationType == OperationType.UPDATE) {
                    // Clear dirty flag for Update operation
                    return buildUpdate(item, result, authority, true);
                } else {
                    // DELETE or a null type falls through to the base class after logging.
                    Logger2.warn("EAS", "processFailedOperation: Unexpected operationType %s", (operationType == null ? "null" : operationType.toString()));
                }
            }
        }

        // In the base class only status 115 builds operations (an update with imapAppend true).
        // Any other status yields null, so nothing is queued.
        return super.processFailedOperation(item, result, authority, operationType);
    }
}
