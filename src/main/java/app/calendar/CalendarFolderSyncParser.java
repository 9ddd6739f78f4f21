/*
 * Applies a downsync of one calendar folder to the device calendar through an EventBatchBuilder,
 * which also serves as changeBuffer, so the base class and this class queue into the same store.
 * Adds are skipped when the event started before the sync window or already exists locally by UID.
 * Updates are applied only when the stored change key differs, and each add or update reloads the
 * full item, syncs its categories and re-adds it. Deletes queue a removal and remember the local
 * id in deletedIds for the rest of the sync. afterCommit then links pending attachments to event
 * ids found by sync id, commits the builder's batch operations and clears deletedIds.
 */
package app.calendar;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import common.AppLogger;
import app.common.Clock;

import app.torrarel.CalendarUtilities;

import app.account.setup.MessageStore;

import app.galsarel.provider.MessageContract;

import app.message.EventAttachment;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import crypto.BatchOperation;

import exchange.ews.CalendarItemType;
import exchange.ews.ChangeItem;
import exchange.ews.EwsCalendarItem;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ItemId;
import exchange.ews.PropertySet;

import ews.CategorySync;
import ews.EventBatchBuilder;
import ews.EwsCalendarHelper;
import ews.FolderSyncFactory;
import ews.SyncHelper;

import ews.sync2.FolderSyncOperation;

import folder.util.FolderUtils;

import imap.settings.SyncLimits;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarFolderSyncParser extends FolderSyncOperation {
    /**
     * Resolved or created in the constructor; every lookup below is limited to this calendar.
     */
    private long calendarId;
    /**
     * Local ids deleted during the current sync, so isOutsideWindow lets an event with the same
     * UID be added again; cleared in afterCommit.
     */
    private List<Long> deletedIds = new ArrayList<>();
    private PropertySet folderFilter;
    /**
     * Window length in milliseconds, also handed to EventBatchBuilder; if daysForFilter returns
     * 14, this is 14 × 86,400,000 = 1,209,600,000.
     */
    private long syncWindow;

    /**
     * Shared by all instances; isOutsideWindow takes the current time from it, so replacing it
     * changes the window check everywhere.
     */
    static Clock clock = Clock.instance;
    /**
     * Same object as changeBuffer, held as EventBatchBuilder for its event, attachment and batch
     * methods.
     */
    EventBatchBuilder eventStore;

    static final String[] remoteIdColumns = { "remote_id" };
    static final String[] idColumns = { CalendarContract.Events._ID };
    static final String[] dataColumns = { CalendarContract.Events.SYNC_DATA5 };

    public CalendarFolderSyncParser(final Context context, final EwsClient connection, final Account account, final FolderValue folder,
            final String syncKey, final Bundle arguments) {
        super(context, connection, account, folder, syncKey, arguments);

        // Resolve the calendar of the account, creating it if needed
        calendarId = CalendarUtilities.getCalendarIdForAccount(context.getContentResolver(), account, folder);
        // A result of -1 means no calendar was found, so one is created for this folder.
        if (calendarId == -1) {
            calendarId = CalendarUtilities.createCalendar(context, account.getEmailAddress(), folder, account.isDelegated());
        }

        folderFilter = FolderSyncFactory.getItemPropertySet(folder.type, false);

        // Resolve the sync window in milliseconds
        syncWindow = SyncLimits.daysForFilter(account.calendarSyncLookback) * DateUtils.DAY_IN_MILLIS;

        final EventBatchBuilder eventStore = new EventBatchBuilder(context, account, connection, folderFilter, syncWindow);
        // Assigning the builder to changeBuffer makes the base class queue into the same store
        // that getPendingOperations and afterCommit read.
        changeBuffer = eventStore;
        this.eventStore = eventStore;
    }

    /**
     * Matches the id against both _sync_id and sync_data9 within this calendar; the result comes
     * from EwsCalendarHelper.queryEventId.
     */
    private long findBySyncId(final String syncId) {
        return EwsCalendarHelper.queryEventId(context, "(_sync_id=? OR sync_data9=?) AND calendar_id=?", new String[] {
                syncId, syncId, String.valueOf(calendarId) });
    }

    private long findByUid(final String uid) {
        // A null UID returns -1 without querying.
        if (uid == null) {
            return -1;
        }
        return EwsCalendarHelper.queryEventId(context, CalendarContract.Events.UID_2445 + "=? AND " + CalendarContract.Events.CALENDAR_ID + "=?",
                new String[] { uid, String.valueOf(calendarId) });
    }

    /**
     * Compares the item's change key with SYNC_DATA5 of the local row; a missing row or a stored
     * value that differs returns false, so the update is applied.
     */
    private boolean isUnchanged(final EwsCalendarItem item, final long id) {
        final String newSyncId = item.getItemId().getChangeKey();
        try (final Cursor eventCursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, dataColumns,
                CalendarContract.Events._ID + "=?", new String[] { String.valueOf(id) }, null)) {

            if (eventCursor != null && eventCursor.getCount() > 0) {
                eventCursor.moveToNext();
                return newSyncId.equals(eventCursor.getString(0));
            }

        }
        return false;
    }

    private void addEvent(final EwsCalendarItem event) {
        updateEvent(event, -1l);
    }

    /**
     * Reloads the full item, syncs any categories it uses, then queues a delete of the old row
     * when originalId is not -1, ahead of the add.
     */
    private void updateEvent(final EwsCalendarItem event, final long originalId) {
        EwsCalendarItem item = resolveMaster(event);
        if (item.getCategories().size() > 0) {
            CategorySync.syncIfMissing(context, connection, account, item.getCategories());
        }
        if (originalId != -1) {
            eventStore.deleteEvent(originalId, item.getItemId().getId(), false);
        }
        eventStore.addEvent(item, calendarId, originalId);
    }

    /**
     * Returns true to skip the event when it started more than syncWindow ago and is not a
     * recurring master, or when a row with its UID exists and was not deleted in this sync; with a
     * window of 1,209,600,000 ms, an event that started 1,296,000,000 ms ago is skipped unless it
     * is a recurring master.
     */
    private boolean isOutsideWindow(final EwsCalendarItem event) {
        final long now = clock.now();
        final long timestamp = now - event.getStart().getTime();
        final CalendarItemType type = event.getCalendarItemType();
        if (timestamp > syncWindow && type != CalendarItemType.RECURRING_MASTER) {
            AppLogger.info("EWS","Synced event is outside of the sync window, start:%s max:%s", event.getStart(),new Date(now - syncWindow));
            return true;
        }

        // Skip events that already exist locally, unless they were deleted in the current sync
        final long originalId = findByUid(event.getUid());
        if (originalId != -1 && !deletedIds.contains(originalId)) {
            return true;
        }

        return false;
    }

    /**
     * Hands the base class the builder's queued operations.
     */
    @Override
    protected ArrayList<BatchOperation> getPendingOperations() {
        return eventStore.getOperations();
    }

    @Override
    protected void afterCommit() {
        // and now attachments
        final Map<String, List<EventAttachment>> pendingAttachments = eventStore.getPendingAttachments();
        // The attachment pass runs only when events have attachments waiting, keyed by sync id.
        if (pendingAttachments.size() > 0) {
            for (final String syncId : pendingAttachments.keySet()) {
                // The event id is looked up in the provider by sync id, so the event row has to
                // exist by now for the attachment to point at it.
                final long eventId = findBySyncId(syncId);
                final List<EventAttachment> attachments = pendingAttachments.get(syncId);
                if (attachments == null) {
                    continue;
                }
                for (final EventAttachment ea : attachments) {
                    ea.eventId = String.valueOf(eventId);
                    // mimeType is not nullable in attachments table
                    if (null == ea.mimeType) {
                        ea.mimeType = "application/octet-stream";
                    }
                    eventStore.addAttachment(ea.toContentValues(false), eventId);
                }
            }
            // Cleared so the same attachments are not queued again on the next commit.
            pendingAttachments.clear();
        }
        // The builder's batch operations are committed here under MessageContract.AUTHORITY, and
        // only when there are any.
        final ArrayList<BatchOperation> operations = eventStore.getBatchOperations();
        if (operations.size() > 0) {
            MessageStore.commitOperations(context, MessageContract.AUTHORITY, operations);
        }
        if (!deletedIds.isEmpty()) {
            // Deleted ids only apply to the current sync
            deletedIds.clear();
        }
    }

    @Override
    protected void processAdd(final EwsContact contact) {
        AppLogger.info("EWS","Parse folder %s add id:%s", FolderUtils.getFolderTypeName(folder.type), SyncHelper.describeSyncKey(contact.getItemId().getId()));
        if (contact instanceof EwsCalendarItem) {
            final EwsCalendarItem event = (EwsCalendarItem) contact;
            if (!isOutsideWindow(event)) {
                addEvent(event);
            }
        }
    }

    @Override
    protected void processReadFlag(final ChangeItem change) {
        // Read-flag changes are only logged; no local change is queued.
        AppLogger.warn("EWS", "CalendarSyncResponseParser.parseChange not implemented");
    }

    @Override
    protected void processDelete(final ItemId contact) {
        AppLogger.info("EWS","Parse folder %s delete id:%s", FolderUtils.getFolderTypeName(folder.type), SyncHelper.describeSyncKey(contact.getId()));
        final long eventId = findBySyncId(contact.getId());
        // Only an event found locally is deleted and recorded in deletedIds.
        if (eventId >= 0) {
            eventStore.deleteEvent(eventId, contact.getId(), true);
            deletedIds.add(eventId);
        }
    }

    @Override
    protected void processUpdate(final EwsContact contact) {
        AppLogger.info("EWS","Parse folder %s update id:%s", FolderUtils.getFolderTypeName(folder.type), SyncHelper.describeSyncKey(contact.getItemId().getId()));
        if (contact instanceof EwsCalendarItem) {
            final EwsCalendarItem event = (EwsCalendarItem) contact;
            final long originalId = findBySyncId(event.getItemId().getId());
            // Updates for events with no local row are dropped, as are updates whose change key
            // matches the stored one.
            if (originalId != -1 && !isUnchanged(event, originalId)) {
                updateEvent(event, originalId);
            }
        }
    }

    /**
     * Loads the item again with folderFilter and falls back to the event as received when
     * EwsCalendarHelper.loadEvent returns null.
     */
    EwsCalendarItem resolveMaster(final EwsCalendarItem event) {
        EwsCalendarItem newEvent = EwsCalendarHelper.loadEvent(connection, event.getItemId(), folderFilter);
        if (newEvent != null) {
            return newEvent;
        }
        return event;
    }

}
