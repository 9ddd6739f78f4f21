/*
 * Static helpers that EventBatchBuilder.addEvent calls to fill event columns and to queue
 * attendee, reminder and extended property operations on a given batch. Each helper receives the
 * event's ContentValues, the batch and a parent id. A parent id of -1 passes through, so the batch
 * methods refer to the reserved insert instead of a stored row. Several helpers read columns
 * written by earlier steps, such as IS_ORGANIZER, RRULE and ORIGINAL_ALL_DAY, so addEvent's call
 * order is part of their contract. The remaining helpers build exception and attachment records
 * and look up local row ids through the content providers.
 */
package ews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import app.account.setup.AttachmentUtils;
import app.calllog.AttachmentUtilities;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.torrarel.CalendarProperty;
import app.message.EventAttachment;
import com.garrobex.email.provider.contract.Account;
import exchange.ews.Attendee;
import exchange.ews.EmailAddress;
import exchange.ews.EwsCalendarItem;
import exchange.ews.ItemAttachment;
import exchange.ews.LegacyFreeBusyStatus;
import exchange.ews.ResponseBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

final class EventValuesHelper {
    private static final String[] REMOTE_ID_PROJECTION =  {
        "remote_id",
    };

    /**
     * Adds the account user as a required attendee named with the account display name, whose
     * status mirrors the item's own response type.
     */
    private static void addSelfAsAttendee(EventBatchBuilder batch, EwsCalendarItem item,
            long parentId, Account account) {
        EmailAddress attendeeData =
                new EmailAddress(account.getEmailAddress(), account.getDisplayName());
        batch.addAttendee(buildAttendeeValues(
                attendeeData.getName(),
                account.getEmailAddress(),
                Attendees.RELATIONSHIP_ATTENDEE,
                Attendees.TYPE_REQUIRED,
                EwsCalendarHelper.attendeeStatusToInt(item.getResponseType())),
            parentId, EwsCalendarHelper.isRecurrenceException(item));
    }

    /**
     * Returns null only when both name and email are empty; otherwise it fills whichever of them
     * is present, plus relationship, type and status.
     */
    private static ContentValues buildAttendeeValues(
            String name, String email, int relationship, int type, int status) {
        ContentValues values = null;
        boolean validValues = !(TextUtils.isEmpty(name) && TextUtils.isEmpty(email));
        if (validValues) {
            values = new ContentValues(5);
            if (!TextUtils.isEmpty(name)) {
                values.put(Attendees.ATTENDEE_NAME, name);
            }
            if (!TextUtils.isEmpty(email)) {
                values.put(Attendees.ATTENDEE_EMAIL, email);
            }
            values.put(Attendees.ATTENDEE_RELATIONSHIP, relationship);
            values.put(Attendees.ATTENDEE_TYPE, type);
            values.put(Attendees.ATTENDEE_STATUS, status);
        } else {
            Logger2.warn("EWS", "generate attendee data failed: name and/or email are null or empty");
        }
        return values;
    }

    /**
     * Turns one occurrence of a recurring master into a standalone canceled row. parentValues must
     * already hold ALL_DAY, since its value is unboxed. For all-day parents the given Date is
     * shifted in place by the default zone's offset, and the caller sees that change. The copy is
     * linked through ORIGINAL_SYNC_ID and gets the start as both DTSTART and
     * ORIGINAL_INSTANCE_TIME. It loses _ID and RRULE, so it becomes a new single instance.
     */
    static ContentValues buildExceptionValues(Date originalStart, ContentValues parentValues) {
        int allDayInt = parentValues.getAsInteger(Events.ALL_DAY);
        if (allDayInt == 1) {
            // Need to do magic to fix the start time.
            originalStart.setTime(
                    EwsCalendarHelper.applyZoneOffset(originalStart.getTime(), TimeZone.getDefault()));
        }
        final ContentValues exValues = new ContentValues(parentValues);
        exValues.put(Events.ORIGINAL_SYNC_ID, parentValues.getAsString(Events._SYNC_ID));
        exValues.put(Events._SYNC_ID, EwsCalendarHelper.formatBasicDateTime(originalStart));
        exValues.put(Events.DTSTART, originalStart.getTime());
        exValues.put(Events.ORIGINAL_INSTANCE_TIME, originalStart.getTime());
        exValues.put(Events.ORIGINAL_ALL_DAY, allDayInt);
        exValues.remove(Events._ID);
        exValues.remove(Events.RRULE);
        // Mark the occurrence as canceled
        exValues.put(Events.STATUS, Events.STATUS_CANCELED);
        return exValues;
    }

    static EventAttachment buildAttachmentInfo(
            Account account, ResponseBase response, String attachmentId) {
        // Size, name and remote id come straight from the response; the content id is set with the
        // negated inline flag, and accountId ties the record to the account.
        EventAttachment info = new EventAttachment();
        info.size = response.getSize();
        info.name = response.getName();
        info.remoteId = attachmentId;
        // Item attachments carry their MIME type as their content type; others derive it from the
        // name.
        if (response instanceof ItemAttachment && response.getContentType() != null) {
            info.mimeType = response.getContentType();
        } else {
            info.mimeType =
                    AttachmentUtilities.resolveMimeType(response.getName(), null);
        }
        info.accountId = account.id;
        AttachmentUtils.setContentId(info, response.getContentId(), !response.isInline());
        return info;
    }

    /**
     * With eventId -1 an empty list is returned without a query. The cursor is closed with the try
     * block, and a null cursor also yields an empty list.
     */
    static List<String> queryAttachmentRemoteIds(Context context, long eventId) {
        List<String> remoteIds = new ArrayList<String>();
        if (eventId != -1) {
            try (Cursor attachments = context.getContentResolver().query(
                    MessageContract.Attachments.CONTENT_URI, REMOTE_ID_PROJECTION,
                    "event_id=?", new String[]{String.valueOf(eventId)}, null)) {
                while (attachments != null && attachments.moveToNext()) {
                    remoteIds.add(attachments.getString(0));
                }
            }
        }
        return remoteIds;
    }

    /**
     * Finds a stored exception by its parent's sync id, original instance time and calendar;
     * callers treat -1 as not found.
     */
    static long findExceptionId(Context context, String changeKey, long calId, long originalStart) {
        return EwsCalendarHelper.queryEventId(context,
                Events.ORIGINAL_SYNC_ID + "=? AND " + Events.ORIGINAL_INSTANCE_TIME + "=? " +
                        "AND " + Events.CALENDAR_ID +"=?",
                new String[] {changeKey, String.valueOf(originalStart), String.valueOf(calId)});
    }

    /**
     * The same lookup, keyed by UID instead of the parent's sync id.
     */
    static long findEventIdByUid(Context context, String uid, long calId, long originalStart) {
        return EwsCalendarHelper.queryEventId(context,
                Events.UID_2445 + "=? AND " + Events.ORIGINAL_INSTANCE_TIME + "=? " +
                        "AND " + Events.CALENDAR_ID +"=?",
                new String[] {uid, String.valueOf(originalStart), String.valueOf(calId)});
    }

    /**
     * Queues one attendee per entry with the given type. An address equal to the account address
     * (case-sensitive) takes its status from the item's own response and makes the method return
     * true, so the caller does not add the user a second time.
     */
    private static boolean addAttendeesOfType(EventBatchBuilder batch, EwsCalendarItem item,
            List<Attendee> attendees, long parentId, int attendeeType, Account account) {
        boolean hasSelf = false;
        for (Attendee attendee : attendees) {
            EmailAddress emailAddress = attendee.getEmailAddress();
            String email = emailAddress.getAddress();
            int statusValue;
            if (TextUtils.equals(account.emailAddress, email)) {
                statusValue = EwsCalendarHelper.attendeeStatusToInt(item.getResponseType());
                hasSelf = true;
            } else {
                statusValue = EwsCalendarHelper.attendeeStatusToInt(attendee.getStatus());
            }

            ContentValues values = buildAttendeeValues(
                    emailAddress.getName(),
                    email,
                    Attendees.RELATIONSHIP_ATTENDEE,
                    attendeeType,
                    statusValue);
            if (values != null) {
                batch.addAttendee(values, parentId, EwsCalendarHelper.isRecurrenceException(item));
            }
        }
        return hasSelf;
    }

    /**
     * Non-meetings only get HAS_ATTENDEE_DATA 0. For meetings the organizer is added first. Above
     * 1000 attendees in total no individual attendees are queued: the event is marked redacted,
     * and if the user organizes it, upload is prohibited and the organizer column is overwritten
     * with a fixed value. Example: 400 required, 500 optional and 101 resources make 1001, so the
     * list is redacted.
     */
    static void addAttendeeData(ContentValues values, EventBatchBuilder batch, EwsCalendarItem item,
            long parentId, Account account) {
        boolean hasSelf = false;
        if (!item.isMeeting()) {
            values.put(Events.HAS_ATTENDEE_DATA, 0);
            return;
        }

        values.put(Events.HAS_ATTENDEE_DATA, 1);
        List<Attendee> required = item.getRequiredAttendees();
        List<Attendee> optional = item.getOptionalAttendees();
        List<Attendee> resources = item.getResources();
        // Counted before addOrganizerAttendee removes the organizer from required, so the
        // organizer is part of the total.
        int attendeesCount = required.size() + optional.size() + resources.size();
        // IS_ORGANIZER is written by fillEventValues, which must run first, because a missing
        // value cannot be unboxed.
        boolean isOrganizer = values.getAsBoolean(Events.IS_ORGANIZER);
        addOrganizerAttendee(batch, item, parentId, required);
        if (attendeesCount > 1000) {
            batch.addExtendedProperty(
                    CalendarProperty.ATTENDEES_REDACTED.name(), "1", parentId, false);
            if (isOrganizer) {
                batch.addExtendedProperty(
                        CalendarProperty.UPSYNC_PROHIBITED.name(),
                        "1",
                        parentId,
                        EwsCalendarHelper.isRecurrenceException(item));
                values.put(Events.ORGANIZER, "upload_disallowed@uploadisdisallowed.aaa");
            }
        } else {
            hasSelf |= addAttendeesOfType(
                    batch, item, required, parentId, Attendees.TYPE_REQUIRED, account);
            hasSelf |= addAttendeesOfType(
                    batch, item, optional, parentId, Attendees.TYPE_OPTIONAL, account);
            hasSelf |= addAttendeesOfType(
                    batch, item, resources, parentId, Attendees.TYPE_RESOURCE, account);

            // The user is added only when they are neither the organizer nor present in any of the
            // three lists.
            if (!isOrganizer && !hasSelf) {
                // Add the user as an attendee
                addSelfAsAttendee(batch, item, parentId, account);
            }
        }
    }

    /**
     * Categories are joined with a single backslash: [Work, Home, Travel] becomes
     * Work\Home\Travel. Meetings always get a RESPONSE_REQUESTED property of 1 or 0.
     */
    static void addCategoriesAndStatus(
            ContentValues values, EventBatchBuilder batch, EwsCalendarItem item, long parentId) {
        boolean isException = EwsCalendarHelper.isRecurrenceException(item);

        List<String> categories = item.getCategories();
        if (categories.size() > 0) {
            StringBuilder sb = new StringBuilder(categories.get(0));
            for (int i = 1; i < categories.size(); i++) {
                sb.append("\\");
                sb.append(categories.get(i));
            }
            batch.addExtendedProperty(CalendarProperty.CATEGORIES.name(),
                    sb.toString(), parentId, isException);
            values.put(Events.HAS_EXTENDED_PROPERTIES, 1);
        }

        if (item.isMeeting()) {
            batch.addExtendedProperty(CalendarProperty.RESPONSE_REQUESTED.name(),
                    item.isResponseRequested() ? "1" : "0", parentId, isException);
        }

        // Keep the Exchange-specific busy statuses as an extended property
        LegacyFreeBusyStatus fb = item.getLegacyFreeBusyStatus();
        if (fb == LegacyFreeBusyStatus.OUT_OF_OFFICE ||
                fb == LegacyFreeBusyStatus.WORKING_ELSEWHERE) {
            // Only these two statuses are kept, as 3 for out of office and 4 for working
            // elsewhere.
            String code = fb == LegacyFreeBusyStatus.OUT_OF_OFFICE ? "3" : "4";
            batch.addExtendedProperty(CalendarProperty.COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS.name(),
                    code, parentId, isException);
            values.put(Events.HAS_EXTENDED_PROPERTIES, 1);
        }
    }

    /**
     * Meetings get a MEETING_STATUS property from encodeFlags. STATUS uses the calendar values 1
     * (confirmed) and 2 (canceled). A canceled non-recurring meeting gets 2, while a canceled
     * recurring one gets no STATUS and only HAS_EXTENDED_PROPERTIES. Every other event gets 1.
     * RRULE must already be in values for this choice to work.
     */
    static void addMeetingStatus(
            ContentValues values, EventBatchBuilder batch, EwsCalendarItem item, long parentId) {
        if (item.isMeeting()) {
            boolean isMeetingOrganizer = values.getAsBoolean(Events.IS_ORGANIZER);
            int flag = EwsCalendarHelper.encodeFlags(
                    item.isMeeting(), isMeetingOrganizer, item.isCancelled());
            batch.addExtendedProperty(
                    CalendarProperty.MEETING_STATUS.name(),
                    String.valueOf(flag),
                    parentId,
                    EwsCalendarHelper.isRecurrenceException(item));
            if (item.isCancelled()) {
                if (values.containsKey(Events.RRULE)) {
                    values.put(Events.HAS_EXTENDED_PROPERTIES, 1);
                } else {
                    values.put(Events.STATUS, 2);
                }
            } else {
                values.put(Events.STATUS, 1);
            }
        } else {
            // for none meeting event the status must be confirmed
            values.put(Events.STATUS, 1);
        }
    }

    /**
     * Adds the organizer as an accepted required attendee, then drops the first required entry
     * with exactly the same address. The loop stops right after the removal, since iterating on
     * over the modified list is not allowed.
     */
    private static void addOrganizerAttendee(EventBatchBuilder batch, EwsCalendarItem item,
            long parentId, List<Attendee> required) {
        EmailAddress organizer = item.getOrganizer();
        if (organizer != null) {
            String organizerEmail = organizer.getAddress();
            ContentValues values = buildAttendeeValues(
                    organizer.getName(),
                    organizerEmail,
                    Attendees.RELATIONSHIP_ORGANIZER,
                    Attendees.TYPE_REQUIRED,
                    Attendees.ATTENDEE_STATUS_ACCEPTED);
            if (values == null) {
                Logger2.warn("EWS", "Couldn't get ContentValues for organizer");
                return;
            }
            batch.addAttendee(values, parentId, EwsCalendarHelper.isRecurrenceException(item));

            // Remove the attendee from our list of attendees if it is also the organizer
            for (Attendee attendee : required) {
                EmailAddress address = attendee.getEmailAddress();
                if (address != null) {
                    String attendEmail = address.getAddress();
                    if (attendEmail == null) {
                        Logger2.warn("EWS", "Attendee's email address is null");
                    } else if (attendEmail.equals(organizerEmail)){
                        required.remove(attendee);
                        break;
                    }
                }
            }
        }
    }

    /**
     * HAS_ALARM is written for every event, and it is 1 only when a reminder was queued.
     */
    static void addAlarm(
            ContentValues values, EventBatchBuilder batch, EwsCalendarItem item, long parentId) {
        if (item.hasReminder()) {
            batch.addReminder(
                    item.getReminderMinutesBeforeStart(), parentId, EwsCalendarHelper.isRecurrenceException(item));
        }
        values.put(Events.HAS_ALARM, item.hasReminder() ? 1 : 0);
    }

    /**
     * With no start time nothing is written, not even ALL_DAY. All-day events keep their real zone
     * id in SYNC_DATA1 and are stored in UTC. Recurring events (RRULE already present) get
     * DURATION, and all others get DTEND and LAST_DATE, as the calendar provider expects.
     */
    static void putTimeFields(ContentValues values, EwsCalendarItem item) {
        if (item.getStart() == null) {
            // It's pretty messed up for an event not to have a start time
            return;
        }

        boolean isException = EwsCalendarHelper.isRecurrenceException(item);
        int allDay = item.isAllDayEvent() ? 1 : 0;
        TimeZone tz = EwsCalendarHelper.getTimeZone(item.getTimeZoneId());
        long startTime = EwsCalendarHelper.getOriginalStartMillis(item, tz);
        long endTime = EwsCalendarHelper.computeEndMillis(item, tz, startTime);
        String timeZoneString = tz.getID();

        values.put(Events.ALL_DAY, allDay);
        values.put(Events.EVENT_TIMEZONE, timeZoneString);
        if (allDay != 0) {
            values.put(Events.SYNC_DATA1, timeZoneString);
            values.put(Events.EVENT_TIMEZONE, EwsCalendarHelper.utcZone.getID());
        }

        // DTSTART and DTEND
        values.put(Events.DTSTART, startTime);
        if (values.containsKey(Events.RRULE)){
            values.put(Events.DURATION, EwsCalendarHelper.formatDuration(allDay != 0, startTime, endTime));
        } else {
            values.put(Events.DTEND, endTime);
            values.put(Events.LAST_DATE, endTime);
        }

        // Exceptions need the original instance time
        if (isException) {
            // Relies on ORIGINAL_ALL_DAY written by putExceptionFields earlier in fillEventValues.
            long originalInstanceTime = EwsCalendarHelper.getTimeMillis(item, tz,
                    values.getAsInteger(Events.ORIGINAL_ALL_DAY));
            values.put(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
        }
    }

    /**
     * A null value leaves the key absent instead of storing null.
     */
    static void putStringFieldIfNotNull(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        } else {
            Logger2.info("EWS", "putStringFieldIfNotNull: null value for %s", key);
        }
    }
}
