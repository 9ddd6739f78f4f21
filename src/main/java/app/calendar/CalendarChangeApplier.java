/*
 * Records the server's answers to upsync requests in the device calendar by queuing
 * ContentProviderOperations into the inherited changeBuffer instead of writing directly. After a
 * create or update, handleItemResponse reloads the item from the server and stores its id and
 * change key on the matching local rows. It goes through applyExceptionUpdate when the item is an
 * exception. applyOperation handles deletions: a plain item removes its local row, while an
 * OccurrenceReference only has DIRTY cleared on its exception row. A permission error in an empty
 * response reverts the first pending change, and every cleanup hook of the base class throws.
 */
package app.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import common.AppLogger;

import app.torrarel.CalendarUtilities;

import app.folder.FolderListBuilder;

import app.job.TaskResult;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import crypto.BatchOperation;

import ews.ErrorMapper;
import ews.EwsCalendarHelper;
import ews.sync2.EwsUpSyncParser;

import exchange.ews.BaseRequestElement;
import exchange.ews.BasePropertySet;
import exchange.ews.CalendarItemType;
import exchange.ews.EmptyItemResponse;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.EwsCalendarItem;
import exchange.ews.EwsContact;
import exchange.OccurrenceReference;
import exchange.ews.ItemId;
import exchange.ews.ItemSchema;
import exchange.ews.PropertySet;
import exchange.ews.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Applies the results of server operations to the local calendar events. Cleanup is not supported.
 */
public class CalendarChangeApplier extends EwsUpSyncParser {
    /**
     * Resolved once in the constructor and never re-read; the UID lookups, the UID-based update
     * and the delete below use it to stay within this account's calendar.
     */
    private long calendarId;

    // Columns needed when looking up event ids
    private static final String[] idColumns = { CalendarContract.Events._ID };

    public CalendarChangeApplier(final Context context, final EwsClient connection, final Account account, final FolderValue folder,
            final String syncKey, final Bundle arguments) {
        super(context, connection, account, folder, syncKey, arguments);
        calendarId = CalendarUtilities.getCalendarIdForAccount(context.getContentResolver(), account, folder);
    }

    /**
     * Finds the first exception row whose ORIGINAL_SYNC_ID equals the reference's id and whose
     * SYNC_DATA6 holds its instance index as a decimal string, then queues an update setting DIRTY
     * to 0 on that row; the row is updated, not deleted, and nothing is queued if no row matches.
     */
    private void markExceptionDirty(final ContentResolver resolver, final Uri uri, final OccurrenceReference ref) {
        long eventId;
        ContentValues values;

        try (final Cursor search = resolver.query(CalendarContract.Events.CONTENT_URI, idColumns, CalendarContract.Events.ORIGINAL_SYNC_ID
                + " = ? AND " + CalendarContract.Events.SYNC_DATA6 + " = ?", new String[] { ref.getId(),
                String.valueOf(ref.getInstanceIndex()) }, null)) {

            // no local event for this item, nothing to do
            if (search == null || !search.moveToNext()) {
                return;
            }
            // Read before the try block ends, because the cursor is closed there.
            eventId = search.getLong(0);

        }

        // Clear the dirty flag
        values = new ContentValues();
        values.put(CalendarContract.Events.DIRTY, 0);
        // The target is eventId appended to the uri passed in by applyOperation, so the update
        // carries that uri's query parameters.
        changeBuffer.add(new BatchOperation(
                ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, eventId)).withValues(values).build()));
    }

    /**
     * Records the server ids of an exception: finds the parent by UID, then queues an update of
     * the exception row followed by one of the parent row; it returns without queuing anything
     * when the parent or the original start cannot be found.
     */
    private void applyExceptionUpdate(final EwsCalendarItem item, final ItemId itemId, final Uri uri) {

        int parentId = -1;

        // The parent is the first row in this calendar with the same iCalendar UID as the
        // exception; only its _ID is read.
        try (final Cursor search = context.getContentResolver().query(uri, idColumns, CalendarContract.Events.UID_2445 + "=? AND "
                + CalendarContract.Events.CALENDAR_ID + "=?", new String[] { item.getUid(), String.valueOf(calendarId) }, null)) {

            // Find the parent event
            if (search != null) {
                if (search.moveToNext()) {
                    parentId = search.getInt(0);
                }
                search.close();
            }

        } // parent item not found, nothing to do
        // Still -1 when the cursor was null or empty.
        if (parentId == -1) {
            AppLogger.error("EWS","updateException: Error finding parent event for exception");
            return;
        }

        // The original start identifies which occurrence of the parent this exception replaces, so
        // without it no row can be matched.
        final Date building = item.getOriginalStart();
        if (building == null) {
            AppLogger.error("EWS","updateException: Error getting original start time for exception");
            return;
        }

        ContentValues values = new ContentValues();
        // The exception row's sync id is the original start formatted by formatBasicDateTime, not
        // the server item id.
        values.put(Events._SYNC_ID, EwsCalendarHelper.formatBasicDateTime(building));
        values.put(Events.DIRTY, 0);
        values.put(Events.SYNC_DATA5, itemId.getChangeKey());

        // Matches on parent id and original instance time in milliseconds; a parentId of 42 and an
        // original start whose getTime() is 1000 give the arguments "42" and "1000".
        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(uri)
                .withSelection(Events.ORIGINAL_ID + " = ? AND " + Events.ORIGINAL_INSTANCE_TIME + " = ?", new String[] { Long.toString(parentId), Long.toString(building.getTime()) })
                .withValues(values).build()));

        // The same ContentValues is cleared and refilled, so the parent update below writes only
        // SYNC_DATA5.
        values.clear();
        values.put(Events.SYNC_DATA5, itemId.getChangeKey());

        // The parent gets the exception's change key but keeps its own _SYNC_ID and DIRTY values.
        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(uri)
                .withSelection(Events._ID + " = ?", new String[] { Long.toString(parentId) })
                .withValues(values).build()));
    }

    /**
     * This and the three overrides after it throw on every call, so none of these base-class hooks
     * can run on this class.
     */
    @Override
    public TaskResult cleanItemChanges(final FolderListBuilder folderListBuilder) {
        throw new UnsupportedOperationException("cleanup() not supported. Cleanup should occur in CalendarChangeFinder instead");
    }

    @Override
    protected void prepareCommit() {
        throw new UnsupportedOperationException("showPermissionError() not supported: Cleanup not supported");
    }

    @Override
    protected Uri buildItemUri(final Long itemId) {
        throw new UnsupportedOperationException("getContentUri() not supported: Cleanup not supported");
    }

    @Override
    protected String getFlagColumn() {
        throw new UnsupportedOperationException("getDirtyColumn() not supported: Cleanup not supported");
    }

    /**
     * Queues local work for the given server item id: an OccurrenceReference clears DIRTY on its
     * exception row, and any other item deletes its event row.
     */
    @Override
    public void applyOperation(final ItemId item) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = CalendarUtilities.addAccountParams(Events.CONTENT_URI, account.emailAddress);

        // If exception, handle exception deletion
        if (item instanceof OccurrenceReference) {
            markExceptionDirty(resolver, uri, (OccurrenceReference) item);
            return;
        }

        // The lookup takes the first row with this sync id in any calendar; the delete also
        // requires calendarId, so if that row belongs to another calendar nothing is removed.
        try (final Cursor search = resolver.query(Events.CONTENT_URI, idColumns, Events._SYNC_ID + " = ?", new String[] { item.getId() }, null)) {
            if (search != null && search.moveToNext()) {
                changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(uri)
                        .withSelection(Events._ID + " = ? AND " + Events.CALENDAR_ID + " = ?",
                                new String[] { String.valueOf(search.getInt(0)), String.valueOf(calendarId) }).build()));
            }
        }

    }

    /**
     * Only permission errors are acted on; any other error code leaves result.status and local
     * data untouched.
     */
    @Override
    protected void handleEmptyResponse(final EmptyItemResponse emptyResponse) {
        ErrorCode errorCode = emptyResponse.getErrorCode();
        if (ErrorMapper.isPermissionError(errorCode)) {
            // Check which type of operation fails for revert
            if (operations != null) {
                EwsCalendarHelper
                        .revertEventChanges(context, account, folder, connection, Collections.singletonList(operations.get(0)));
            } else if (deletedItems != null) {
                EwsCalendarHelper
                        .revertItemChanges(context, account, folder, connection, Collections.singletonList(deletedItems.get(0)));
            } else if (items != null) {
                EwsCalendarHelper
                        .revertLocalAdds(context, account, folder, connection, Collections.singletonList(items.get(0)));
            }
            result.status = errorCode;
        }
    }

    /**
     * Handles one create or update response by reloading the item from the server with the
     * property set built here, then queuing updates that store its id and change key locally.
     */
    @Override
    protected void handleItemResponse(final EwsContact item, final ErrorCode error) {

        EwsCalendarItem event;
        ItemId itemId;
        Uri uri;
        ContentValues values;
        List<BaseRequestElement> props = new ArrayList<BaseRequestElement>();
        props.add(ItemSchema.CALENDAR_ITEM_TYPE);
        props.add(ItemSchema.UID);
        props.add(ItemSchema.ORIGINAL_START);
        // The ID base set plus calendar item type, UID and original start are exactly what the
        // branch below and applyExceptionUpdate read.
        PropertySet filter = new PropertySet(BasePropertySet.ID, props);

        // Successful create, update the synchronization ID
        uri = CalendarUtilities.addAccountParams(Events.CONTENT_URI, account.emailAddress);
        try {
            event = connection.loadCalendarItem(item.getItemId(), filter );
            itemId = event.getItemId();
            // Exceptions are matched through their parent and original start rather than by UID
            // alone.
            if (event.getCalendarItemType() == CalendarItemType.EXCEPTION) {
                applyExceptionUpdate(event, itemId, uri);
            } else {
                values = new ContentValues();
                values.put(Events._SYNC_ID, itemId.getId());
                values.put(Events.DIRTY, 0);
                values.put(Events.SYNC_DATA5, itemId.getChangeKey());
                // Matches every row in this calendar with the event's UID, clearing DIRTY and
                // storing the server id as _SYNC_ID and the change key as SYNC_DATA5.
                changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(uri)
                        .withSelection(Events.UID_2445 + "=? AND " + Events.CALENDAR_ID + "=?", new String[] { event.getUid(),
                                String.valueOf(calendarId) }).withValues(values).build()));
            }
        } catch (ServiceException e) {
            // On failure nothing is queued, so the local rows keep their current DIRTY and sync
            // values.
            AppLogger.error("EWS","Error loading appointment");
        }
    }
}
