/*
 * Turns the server's answers to local calendar event changes into content provider operations on
 * the platform calendar store. Every URI it builds carries the sync-adapter flag plus an account
 * name and a fixed account type. A successful add stores the server id and clears DIRTY, a
 * successful update clears DIRTY and sets SYNC_DATA8 to "0", and a delete removes the row. A
 * failed change is retried with its attempt count in SYNC_DATA5. After maxAttempts, or on a status
 * 6 answer, it is settled by clearing DIRTY through the same add and update builders.
 */
package eas.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import app.common.Logger2;

import crypto.BatchOperation;

import java.util.ArrayList;
import java.util.Arrays;

public class CalendarSyncHandler extends SyncHandler {
    public CalendarSyncHandler() {
        super("Calendar");
    }

    /**
     * Callers pass their authority argument in as accountName, so that value scopes every calendar
     * write here to one account under the fixed account type.
     */
    private static Uri eventsUri(String accountName) {
        return CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.garrobex.email.unified")
                .build();
    }

    /**
     * The id is appended as a path segment, and the sync-adapter and account query parameters from
     * eventsUri are kept.
     */
    private static Uri eventUri(String accountName, long id) {
        return ContentUris.withAppendedId(eventsUri(accountName), id);
    }

    @Override
    protected ArrayList<BatchOperation> buildAdd(SyncItem added, MeetingResponseResult result, String authority, long folderId, boolean imapAppend) {
        // DIRTY 0 marks the local change as delivered, and _SYNC_ID takes the id the server
        // assigned to the new event.
        ContentValues values = new ContentValues(2);
        values.put(CalendarContract.Events.DIRTY, 0);
        values.put(CalendarContract.Events._SYNC_ID, result.serverId);
        ContentProviderOperation op = ContentProviderOperation.newUpdate(eventUri(authority, added.localId))
                .withValues(values)
                .build();
        return new ArrayList<>(Arrays.asList(new BatchOperation(op)));
    }

    @Override
    protected BatchOperation buildDelete(SyncItem deleted, String authority) {
        ContentProviderOperation op = ContentProviderOperation.newDelete(eventUri(authority, deleted.localId)).build();
        return new BatchOperation(op);
    }

    @Override
    protected ArrayList<BatchOperation> buildUpdate(SyncItem user, MeetingResponseResult result, String authority, boolean imapAppend) {
        // result is never read, so this also works with the null result the base class passes for
        // updates the server did not answer.
        ContentValues values = new ContentValues(2);
        values.put(CalendarContract.Events.DIRTY, 0);
        values.put(CalendarContract.Events.SYNC_DATA8, "0");
        ContentProviderOperation op = ContentProviderOperation.newUpdate(eventUri(authority, user.localId))
                .withValues(values)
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

        // Gives up on a status 6 answer, or when item.type, used here as the attempt count, has
        // reached maxAttempts (3). For example, type 2 still goes to the retry branch below, while
        // type 3 stops.
        if (result.status == 6 || (item != null && item.type >= maxAttempts)) {
            // With a null item or a negative localId there is no row to settle, so control skips
            // to the base class call at the end.
            if (item != null && item.localId >= 0) {

                Logger2.warn("EAS",
                        "processFailedOperation: Stop trying to sync local change after %d attempts or because of status 6 response (clientId %s)",
                        maxAttempts, result.clientId);

                // Max attempts reached or status 6: clear the dirty flag and do not try again.
                if (operationType == OperationType.ADD) {
                    // Clear dirty flag for Add operation
                    return buildAddOperations(item, result, authority, -1);
                } else if (operationType == OperationType.UPDATE) {
                    // Clear dirty flag for Update operation
                    return buildUpdate(item, result, authority, true);
                } else {
                    // DELETE or a null type returns nothing here and falls through to the base
                    // class after this log.
                    Logger2.warn("EAS", "processFailedOperation: Unexpected operationType %s", (operationType == null ? "null" : operationType.toString()));
                }
            }
        } else if (item != null) {
            // Increment the number of times we have tried to sync this local change.
            // Remember this information in the sync data5 provider column.
            Logger2.warn("EAS", "processFailedOperation: Updating event's nb sync attempts to %d (clientId %s)", item.type + 1, result.clientId);

            // Writes the next attempt number as a string, e.g. type 1 stores "2". DIRTY is left
            // untouched.
            ContentValues values = new ContentValues(1);
            values.put(CalendarContract.Events.SYNC_DATA5, Integer.toString(item.type + 1));
            ContentProviderOperation op = ContentProviderOperation.newUpdate(eventUri(authority, item.localId))
                    .withValues(values)
                    .build();
            return new ArrayList<>(Arrays.asList(new BatchOperation(op)));
        }

        // Reached for a null item, for a negative localId in the give-up branch, or for an
        // operation type other than ADD or UPDATE.
        return super.processFailedOperation(item, result, authority, operationType);
    }
}
