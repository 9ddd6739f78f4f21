/*
 * Turns EWS calendar items into ordered content provider operations for the Android calendar and
 * attachment tables. addEvent reserves an index for the event insert and fills the event values.
 * It lets EventValuesHelper queue attendee, reminder, extended property and attachment work, which
 * points back at that index when the row is new, and finally writes the finished insert into the
 * reserved index. A nested builder collects the exception rows of a recurring master, and they are
 * appended behind the parent once it is complete. Attachment inserts and deletes go to a separate
 * list read through getBatchOperations, and new attachments are kept per change key in
 * getPendingAttachments.
 */
package ews;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import app.galsarel.provider.MessageContract;
import app.common.Clock;
import app.common.Logger2;
import app.torrarel.CalendarUtilities;
import app.message.EventAttachment;
import com.garrobex.email.provider.contract.Account;
import crypto.BatchOperation;
import crypto.OperationBatch;
import exchange.ews.BodyElement;
import exchange.ews.CalendarItemType;
import exchange.ews.EmailAddress;
import exchange.ews.EwsClient;
import exchange.ews.EwsCalendarItem;
import exchange.ews.ItemId;
import exchange.ews.ModifiedOccurrence;
import exchange.ews.OccurrenceInfo;
import exchange.ews.PropertySet;
import exchange.Recurrence;
import exchange.ews.ResponseBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBatchBuilder extends OperationBatch
{
    private static final long serialVersionUID = 2809749113864912344L;

    /**
     * Filler insert that only occupies a reserved index until the real insert is known; set later
     * replaces it, and an aborted addEvent removes it again.
     */
    private final static ContentProviderOperation.Builder emptyInsertBuilder =
            ContentProviderOperation.newInsert(Uri.EMPTY);

    /**
     * Public entry point; it always builds an instance that owns a nested exception builder.
     */
    public EventBatchBuilder(Context context, Account account, EwsClient connection, PropertySet syncFolder, long mailboxId) {
        this(context, account, connection, syncFolder, mailboxId, true);
    }

    /**
     * With createExceptionOperations false no nested builder is made, so nesting stops at one
     * level and the inner instance's exceptionBuilder stays null. The mailboxId argument is stored
     * as syncWindow, which applyRecurrenceRule compares with elapsed milliseconds.
     */
    private EventBatchBuilder(Context context, Account account, EwsClient connection, PropertySet syncFolder, long mailboxId,
                             boolean createExceptionOperations) {
        this.context = context;
        this.account = account;
        this.connection = connection;
        this.syncFolder = syncFolder;
        this.syncWindow = mailboxId;
        // Each table URI carries the account address through CalendarUtilities.addAccountParams;
        // all are built once here and reused for every operation.
        attendeesUri = CalendarUtilities.addAccountParams(
                CalendarContract.Attendees.CONTENT_URI , account.getEmailAddress());
        eventsUri = CalendarUtilities.addAccountParams(
                CalendarContract.Events.CONTENT_URI , account.getEmailAddress());
        remindersUri = CalendarUtilities.addAccountParams(
                CalendarContract.Reminders.CONTENT_URI, account.getEmailAddress());
        extendedPropertiesUri = CalendarUtilities.addAccountParams(
                CalendarContract.ExtendedProperties.CONTENT_URI, account.getEmailAddress());
        attachmentsUri = CalendarUtilities.addAccountParams(
                MessageContract.Attachments.CONTENT_URI, account.getEmailAddress());

        if (createExceptionOperations) {
            // Separate builder that collects the operations for recurrence exceptions
            exceptionBuilder = new EventBatchBuilder(
                    context, account, connection, syncFolder, mailboxId, false);
        }
    }

    /**
     * Attachment deletes go to batchOperations, the list returned by getBatchOperations, not to the
     * list filled by add().
     */
    private void deleteAttachmentByRemoteId(String remoteId) {
        Logger2.info("EWS", "Adding delete attachment operation for attachment: %s", remoteId);
        Builder builder = ContentProviderOperation.newDelete(
                attachmentsUri).withSelection("remote_id=?", new String[] {remoteId});
        this.batchOperations.add(new BatchOperation(builder));
    }

    /**
     * Removes every attachment row whose event_id matches; like deleteAttachmentByRemoteId, it
     * writes to batchOperations rather than through add().
     */
    private void deleteAllAttachmentsForEvent(String eventId) {
        Logger2.info("EWS", "Adding delete all attachments operation for event: %s", eventId);
        Builder builder = ContentProviderOperation.newDelete(
                attachmentsUri).withSelection("event_id=?", new String[] {eventId});
        batchOperations.add(new BatchOperation(builder));
    }

    /**
     * Queued with add(), so unlike the attachment deletes it lands in the main operation list; it
     * needs a stored event id, not a placeholder index.
     */
    private void deleteExtendedProperty(String name, long eventId) {
        add(new BatchOperation(ContentProviderOperation.newDelete(extendedPropertiesUri)
                .withSelection(ExtendedProperties.NAME + "=? AND " + ExtendedProperties.EVENT_ID + "=?",
                        new String[] {name, String.valueOf(eventId)})));
    }

    /**
     * Used while the event row does not exist yet: the insert carries the index of the pending
     * event or exception insert, so its EVENT_ID is tied to that operation. The index is whatever
     * the last addEventInsertOp or addExceptionInsertOp recorded, so one of them must run first.
     */
    private void addAttendeeAtPlaceholder(ContentValues attendeeValues, boolean isException) {
        int placeholder = isException ? this.exceptionOpIndex : this.eventOpIndex;
        Logger2.info("EWS", "Adding new attendee op @ placeholder: %d", placeholder);
        Builder builder =
                ContentProviderOperation.newInsert(attendeesUri).withValues(attendeeValues);
        add(new BatchOperation(builder, Attendees.EVENT_ID, placeholder));
    }

    /**
     * Reserves the next index (count before the add) for the parent event and records it in
     * eventOpIndex for later placeholder references; addEvent swaps the filler out at the end.
     */
    private int addEventInsertOp() {
        int placeholder = count;
        this.eventOpIndex = placeholder;
        Logger2.info("EWS", "Adding new event op @ placeholder: %d", eventOpIndex);
        add(new BatchOperation(emptyInsertBuilder));
        return eventOpIndex;
    }

    /**
     * Like addEventInsertOp but for an exception row: it calls addDeleteUri with the plain events
     * URI first, then records exceptionOpIndex and reserves the index.
     */
    private int addExceptionInsertOp() {
        addDeleteUri(CalendarContract.Events.CONTENT_URI);
        int placeholder = count;
        this.exceptionOpIndex = placeholder;
        Logger2.info("EWS", "Adding new exception op @ placeholder:%d", exceptionOpIndex);
        add(new BatchOperation(emptyInsertBuilder));
        return exceptionOpIndex;
    }

    /**
     * Compares stored attachments with the server's. Ids found on both sides are dropped from
     * oldAttachments, so afterwards that list holds only stale ids and pendingAttachments only new
     * ones. Example: stored {a, b} and server {b, c} give pending [c] and stale [a], so only a is
     * deleted by remote id. If the server has none while stored ones remain, one bulk delete by
     * event_id is queued and the flag property removed. With eventId -1 the stored list is empty,
     * so no deletes are queued.
     */
    private void addAttachmentOps(
            ContentValues eventValues, EventBatchBuilder batch, EwsCalendarItem item, long eventId) {
        // Gather all remote ids of existing attachments.
        List<String> oldAttachments = EventValuesHelper.queryAttachmentRemoteIds(context, eventId);
        // Iterating over new attachments and create a list that contains only new ones.
        List<ResponseBase> newAttachments = item.getAttachments();
        if (newAttachments.size() > 0) {
            List<EventAttachment> pendingAttachments = new ArrayList<EventAttachment>();
            for (ResponseBase newAttachment : newAttachments) {
                String attachmentId = newAttachment.getId();
                if (oldAttachments.contains(attachmentId)) {
                    oldAttachments.remove(attachmentId);
                } else {
                    pendingAttachments.add(
                            EventValuesHelper.buildAttachmentInfo(account, newAttachment, attachmentId));
                }
            }
            if (pendingAttachments.size() > 0) {
                // New attachment metadata is kept under the item's change key for callers of
                // getPendingAttachments; no insert is queued for it here.
                this.pendingAttachments.put(item.getItemId().getChangeKey(), pendingAttachments);
            }
            if (newAttachments.size() > 0) {
                // Goes to batch, which is the exception builder for exception items, so the
                // placeholder reference stays in the same list as its event insert.
                batch.addExtendedProperty("com.garrobex.calendar.HAS_ATTACHMENTS",
                        "1", eventId,
                        EwsCalendarHelper.isRecurrenceException(item));
                eventValues.put(Events.HAS_EXTENDED_PROPERTIES, 1);
            }
        }
        if (eventId != -1 && oldAttachments.size() > 0) {
            if (newAttachments.size() == 0) {
                // Bulk delete operation
                deleteAllAttachmentsForEvent(String.valueOf(eventId));
                batch.deleteExtendedProperty("com.garrobex.calendar.HAS_ATTACHMENTS", eventId);
            } else {
                // Remove obsolete attachments in the storage
                for (String oldAttachment : oldAttachments) {
                    deleteAttachmentByRemoteId(oldAttachment);
                }
            }
        }
    }

    private final EwsClient connection;
    private final PropertySet syncFolder;
    private final long syncWindow;

    /**
     * Writes the calendar id, the item's UID to both SYNC_DATA2 and UID_2445, and the EWS item id
     * to SYNC_DATA5. Ordinary events use their change key as _SYNC_ID, while exceptions take their
     * sync fields from the recurring parent through putExceptionFields.
     */
    private void fillEventValues(ContentValues values, EwsCalendarItem item, long id) {
        ItemId itemId = item.getItemId();
        String guid = item.getUid();

        values.put(Events.CALENDAR_ID, id);
        values.put(Events.SYNC_DATA2, guid);
        values.put(Events.UID_2445, guid);
        values.put(Events.SYNC_DATA5, itemId.getId());

        if (EwsCalendarHelper.isRecurrenceException(item)) {
            putExceptionFields(values, item);
        } else {
            values.put(Events._SYNC_ID, itemId.getChangeKey());
        }

        EmailAddress emailAddress = item.getOrganizer();
        String fromAddress = emailAddress == null ? null : emailAddress.getAddress();
        EventValuesHelper.putStringFieldIfNotNull(values, Events.ORGANIZER, fromAddress);
        // The server's organizer flag wins; only when it is absent is the organizer address
        // compared case-insensitively with the account address.
        Boolean responseIsOrganizer = item.isOrganizer();
        boolean isOrganizer = responseIsOrganizer != null ? responseIsOrganizer :
                (fromAddress != null && fromAddress.equalsIgnoreCase(account.getEmailAddress()));
        values.put(Events.IS_ORGANIZER, isOrganizer);

        EventValuesHelper.putStringFieldIfNotNull(values, Events.TITLE, item.getSubject());
        EventValuesHelper.putStringFieldIfNotNull(values, Events.EVENT_LOCATION, item.getLocation());
        BodyElement bodyText = item.getBody();
        // Falls back to the plain text body, and passes an empty string when neither body exists.
        if (bodyText == null && item.getTextBody() != null) {
            bodyText = new BodyElement(item.getTextBody());
        }
        EventValuesHelper.putStringFieldIfNotNull(
                values,
                Events.DESCRIPTION,
                (bodyText == null) ? "" : bodyText.getContent());
        values.put(Events.ACCESS_LEVEL,
                EwsCalendarHelper.sensitivityToInt(item.getSensitivity()));
        values.put(Events.AVAILABILITY,
                EwsCalendarHelper.toFreeBusyValue(item.getLegacyFreeBusyStatus()));
    }

    /**
     * Adds one row per modified occurrence, built by buildExceptionValues as a canceled copy of
     * the parent values and stored at its own reserved index in the exception builder.
     * buildExceptionValues may shift originalStart in place for all-day parents, so the lookup
     * below uses the same adjusted time that is stored as ORIGINAL_INSTANCE_TIME.
     */
    private void addExceptionsForRecurrence(EwsCalendarItem item, long calendarId) {
        for (ModifiedOccurrence rex : item.getModifiedOccurrences()) {
            Date originalStart = rex.getDate();
            final ContentValues values =
                    EventValuesHelper.buildExceptionValues(originalStart, parentValues);

            long eventId = EventValuesHelper.findExceptionId(
                    context,
                    item.getItemId().getChangeKey(),
                    calendarId,
                    originalStart.getTime());
            // Reuses the stored row id when a matching exception already exists, because
            // buildExceptionValues strips _ID from the copy.
            if (eventId != -1) {
                values.put(Events._ID, eventId);
            }

            // Ask for the placeholder for the exception event
            int exceptionPLResult = exceptionBuilder.addExceptionInsertOp();
            // Save in a new BatchOperation
            BatchOperation op = new BatchOperation(
                    ContentProviderOperation.newInsert(exceptionBuilder.eventsUri).withValues(values));
            // The operation keeps its own copy of the values, so later changes to values do not
            // reach it.
            op.contentValues = new ContentValues(values);
            exceptionBuilder.set(exceptionPLResult, op);
        }
    }

    /**
     * Values of the latest recurring master, set by applyRecurrenceRule; it is the same object
     * addEvent keeps filling, so columns added afterwards, such as ALL_DAY, are visible when
     * exceptions are built.
     */
    private ContentValues parentValues;
    /**
     * Links an exception to its master: ORIGINAL_SYNC_ID gets the master's _SYNC_ID (its change
     * key), the exception's own _SYNC_ID is its formatted start, and its change key goes to
     * SYNC_DATA9. The master must have been processed earlier on this builder; otherwise only an
     * error is logged.
     */
    private void putExceptionFields(ContentValues values, EwsCalendarItem item) {
        if (parentValues == null) {
            Logger2.error("EWS", "lost track of recurrence parent for exception");
        } else {
            values.put(Events.ORIGINAL_SYNC_ID, parentValues.getAsString(Events._SYNC_ID));
            values.put(Events._SYNC_ID, EwsCalendarHelper.formatBasicDateTime(item.getStart()));
            values.put(Events.ORIGINAL_ALL_DAY, parentValues.getAsInteger(Events.ALL_DAY));
            values.put(Events.SYNC_DATA9, item.getItemId().getChangeKey());
        }
    }

    /**
     * Returns false only for a recurring item whose last occurrence started more than syncWindow
     * milliseconds ago, which makes addEvent drop the item. Example: with a 30-day window and a
     * last occurrence 45 days back, now minus start exceeds the window. Otherwise RRULE is written
     * and values become parentValues; non-recurring items always return true and leave
     * parentValues unchanged.
     */
    private boolean applyRecurrenceRule(ContentValues values, EwsCalendarItem item) {
        Recurrence recurrence = item.getRecurrence();
        if (recurrence != null) {
            OccurrenceInfo occurrence = item.getLastOccurrence();
            if (occurrence != null) {
                long now = Clock.instance.now();
                if (now - occurrence.getStart().getTime() > syncWindow) {
                    Logger2.debug("EWS", "Recurring event has no occurrences inside the sync window, last:%s max:%s",
                            occurrence.getStart(), new Date(now - syncWindow));
                    return false;
                }
            }
            values.put(Events.RRULE, EwsCalendarHelper.toRuleString(recurrence, item.getLastOccurrence()));
            this.parentValues = values; // used for exceptions
        }
        return true;
    }

    /**
     * Direct insert for an event that already has a row; EVENT_ID is written into the caller's
     * ContentValues object.
     */
    private void addAttendeeForEvent(ContentValues attendeeValues, long eventId) {
        attendeeValues.put(Attendees.EVENT_ID, eventId);
        Logger2.info("EWS", "Adding new attendee op @ event: %d", eventId);
        Builder builder = ContentProviderOperation.newInsert(attendeesUri).withValues(attendeeValues);
        add(new BatchOperation(builder));
    }

    /**
     * Requires a non-empty name, a non-empty email and a valid email format, which is stricter
     * than buildAttendeeValues, since that accepts either one alone. eventId -1 means the event is
     * inserted in this batch, so the attendee points at the reserved index.
     */
    void addAttendee(ContentValues values, long eventId, boolean isException) {
        String name = values.getAsString(Attendees.ATTENDEE_NAME);
        String email = values.getAsString(Attendees.ATTENDEE_EMAIL);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email)) {
            Logger2.info("EWS", "Empty attendee name/email - skip add attendee");
            return;
        }
        if (!CalendarUtilities.isValidEmail(email)) {
            Logger2.info("EWS", "Invalid email format, skip add attendee %s", email);
            return;
        }
        if (eventId == -1) {
            Logger2.info("EWS", "Adding attendee %s to event at location %d", email,
                    isException ? exceptionOpIndex : eventOpIndex);
            addAttendeeAtPlaceholder(values, isException);
        } else {
            Logger2.info("EWS", "Adding attendee %s to event %d", email, eventId);
            addAttendeeForEvent(values, eventId);
        }
    }

    /**
     * Builds all operations for one item; id is the calendar id, and ewsId is the stored event id
     * or -1 for a new row. Exception items are built into exceptionBuilder. The helper calls below
     * must keep their order because later steps read columns set by earlier ones.
     */
    public void addEvent(EwsCalendarItem item, long id, long ewsId) {
        boolean isException = EwsCalendarHelper.isRecurrenceException(item);
        ContentValues values = new ContentValues();
        EventBatchBuilder batch = isException ? exceptionBuilder : this;
        // Size before reserving, so an aborted item can be rolled back to exactly this point.
        int currentCount = batch.size();
        int phEventId = isException ? batch.addExceptionInsertOp() : batch.addEventInsertOp();

        if (ewsId != -1) {
            values.put(Events._ID, ewsId);
        }

        fillEventValues(values, item, id);
        if (!applyRecurrenceRule(values, item)) {
            // Recurrence rule incompatible with sync window, skipping...
            for (int pos = batch.size() - 1; pos >= currentCount; pos--) {
                batch.remove(pos);
            }
            return;
        }

        // addMeetingStatus and putTimeFields check RRULE, so they must follow applyRecurrenceRule;
        // putTimeFields also sets ALL_DAY, which the exceptions built next read from parentValues.
        EventValuesHelper.addMeetingStatus(values, batch, item, ewsId);
        EventValuesHelper.putTimeFields(values, item);
        EventValuesHelper.addAttendeeData(values, batch, item, ewsId, account);
        EventValuesHelper.addAlarm(values, batch, item, ewsId);

        // For a recurring master, this builds every exception row in exceptionBuilder before the
        // master's own insert is finished.
        addRecurrenceExceptions(item, id);

        EventValuesHelper.addCategoriesAndStatus(values, batch, item, ewsId);
        addAttachmentOps(values, batch, item, ewsId);

        BatchOperation op = new BatchOperation(ContentProviderOperation.newInsert(eventsUri).withValues(values));
        // Save a copy of the ContentValues in the BatchOperation
        op.contentValues = new ContentValues(values);
        // Replaces the filler at the reserved index with the real insert now that every column is
        // known.
        batch.set(phEventId, op);

        if (!isException) {
            // Move the collected exception operations behind the parent event
            batch.appendBatch(exceptionBuilder);
            // Clearing afterwards keeps these exception operations from being appended again with
            // the next master.
            exceptionBuilder.clear();
            addDeleteUriNoCheck(CalendarContract.Events.CONTENT_URI);
        }
    }

    public Map<String, List<EventAttachment>> getPendingAttachments() {
        return pendingAttachments;
    }

    /**
     * Maps a change key to the attachments still to be fetched; addAttachmentOps fills it, and
     * clear() leaves it untouched.
     */
    private final Map<String, List<EventAttachment>> pendingAttachments =
            new HashMap<String, List<EventAttachment>>();


    public ArrayList<BatchOperation> getBatchOperations () {
        return this.batchOperations;
    }
    /**
     * Attachment inserts and deletes, kept apart from the operations queued with add(); clear()
     * empties both.
     */
    private ArrayList<BatchOperation> batchOperations = new ArrayList<BatchOperation>();
    /**
     * Index of the current parent event's reserved insert, or -1 before any has been reserved.
     */
    private int eventOpIndex = -1;
    private int exceptionOpIndex = -1;

    private final Context context;
    private final Account account;
    private final Uri attendeesUri;
    private final Uri eventsUri;
    private final Uri remindersUri;
    private final Uri extendedPropertiesUri;
    private final Uri attachmentsUri;

    /**
     * Goes to batchOperations, not the main list, and uses the given event id as is.
     */
    public void addAttachment(ContentValues values, long eventId) {
        Logger2.info("EWS", "Adding new attachment operation for: %d", eventId);
        this.batchOperations.add(new BatchOperation(ContentProviderOperation.newInsert(attachmentsUri)
                .withValues(values)));
    }


    /**
     * Queues deletion of the event row by id and of every row whose ORIGINAL_SYNC_ID equals
     * syncKey. An attachment delete for the event id is queued in batchOperations only when
     * deleteExceptions is true.
     */
    public void deleteEvent(long id, String syncKey, boolean deleteExceptions) {
        // Delete the base event
        Logger2.info("EWS", "Adding operation to delete event with id=%d", id);
        add(new BatchOperation(ContentProviderOperation.newDelete(
                ContentUris.withAppendedId(eventsUri, id))));

        Logger2.info("EWS",
                "Adding operation to delete exceptions of event with id=%d (using " +
                        "ORIGINAL_SYNC_ID=%s to track them down)", id, SyncHelper.describeSyncKey(syncKey));

        // Delete any exceptions
        add(new BatchOperation(ContentProviderOperation.newDelete(eventsUri)
                .withSelection(Events.ORIGINAL_SYNC_ID +"=?", new String[] {syncKey})));

        if (deleteExceptions) {
            // Delete Attachments for the base event
            deleteAllAttachmentsForEvent(Long.toString(id));
        }
    }

    @Override
    public void clear() {
        super.clear();
        batchOperations.clear();
    }

    /**
     * With id -1 the property is tied to the reserved insert of the current event or exception,
     * chosen by isException; any other id is written straight into EVENT_ID.
     */
    void addExtendedProperty(String property, String value, long id, boolean isException) {
        if (id == -1) {
            int placeholder = isException ? exceptionOpIndex : eventOpIndex;
            Builder b = ContentProviderOperation.newInsert(extendedPropertiesUri)
                    .withValue(ExtendedProperties.NAME, property).withValue(ExtendedProperties.VALUE, value);
            add(new BatchOperation(b, ExtendedProperties.EVENT_ID, placeholder));
        } else {
            add(new BatchOperation(ContentProviderOperation.newInsert(extendedPropertiesUri)
                    .withValue(ExtendedProperties.NAME, property)
                    .withValue(ExtendedProperties.VALUE, value)
                    .withValue(ExtendedProperties.EVENT_ID, id)));
        }
    }

    /**
     * Always an alert reminder; placeholder and direct id handling match addExtendedProperty.
     */
    void addReminder(int minutes, long id, boolean isException) {
        if (id == -1) {
            // Save the new reminder in a new BatchOperation
            int placeholder= isException ? exceptionOpIndex : eventOpIndex;
            Builder b = ContentProviderOperation.newInsert(remindersUri)
                    .withValue(Reminders.MINUTES, minutes)
                    .withValue(Reminders.METHOD, Reminders.METHOD_ALERT);
            add(new BatchOperation(b, Reminders.EVENT_ID, placeholder));
        } else {
            add(new BatchOperation(ContentProviderOperation.newInsert(remindersUri)
                    .withValue(Reminders.MINUTES, minutes)
                    .withValue(Reminders.METHOD, Reminders.METHOD_ALERT)
                    .withValue(Reminders.EVENT_ID, id)));
        }
    }

    /**
     * Only recurring masters get exceptions. Each listed occurrence is loaded with loadEvent
     * through the connection and sync folder, and its original start comes from the loaded item or
     * else from the occurrence reference. parentId is the calendar id addEvent received, and it is
     * also used to find a stored row by UID and original start.
     */
    void addRecurrenceExceptions(EwsCalendarItem item, long parentId) {
        if (item.getCalendarItemType() == CalendarItemType.RECURRING_MASTER) {
            for (OccurrenceInfo ref : item.getOccurrences()) {
                EwsCalendarItem exception = EwsCalendarHelper.loadEvent(connection, ref.getItemId(), syncFolder);
                if (exception != null) {
                    Date originalStart = exception.getOriginalStart();
                    if (originalStart == null) {
                        originalStart = ref.getOriginalStart();
                    }
                    if (originalStart == null) {
                        // If the exception has no original start time, we can't do anything
                        // sensible
                        Logger2.warn("EWS", "Found exception with no original start time, skipping...");
                    } else if (exception.getUid() == null) {
                        Logger2.warn("EWS", "Found exception with no UID, skipping...");
                    } else {
                        // Re-enters addEvent, which sees an exception item and builds it into
                        // exceptionBuilder.
                        addEvent(exception, parentId, EventValuesHelper.findEventIdByUid(
                                context, exception.getUid(), parentId, originalStart.getTime()));
                    }
                }
            }
            // parentValues is only set once applyRecurrenceRule has seen a recurrence.
            if (parentValues == null) {
                Logger2.warn("EWS", "Exception parent has null ContentValues");
            } else {
                addExceptionsForRecurrence(item, parentId);
            }
        }
    }

    private EventBatchBuilder exceptionBuilder;
}
