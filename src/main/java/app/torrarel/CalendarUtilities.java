/*
 * Turns recurrence fields into RFC 5545 RRULE strings. It flattens a calendar provider Entity,
 * with its extended properties, reminders and attendees, into one ContentValues. It also creates,
 * looks up and deletes the calendars of a mail account in the Android calendar provider. Writes to
 * that provider use URIs from addAccountParams, which mark the caller as a sync adapter for the
 * account, so wiping, creating and attachment updates all depend on it. Attachment changes run as
 * two batches, first against the calendar provider and then against the message provider, and a
 * failure in the first is logged without stopping the second. All members are static, and nothing
 * is shared between calls except constant lookup arrays.
 */
package app.torrarel;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import calendar.colors.AccountColorManager;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.runtimepermissions.PermissionManager;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import app.common.Logger2;

import app.message.Attachment;
import app.message.EventAttachment;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class CalendarUtilities {

    /**
     * Single-column projection used by the calendar ID lookups, which read column 0 of the first
     * matching row.
     */
    private static final String[] idProjection = new String[]{BaseColumns._ID};
    /**
     * Projection read from the Events table by getDirtyCalendarIds, where column 0 is the display
     * name of the calendar that owns each dirty event.
     */
    private static final String[] displayNameProjection = new String[]{CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};

    /**
     * The index matches both the bit position in a daysOfWeek mask and the firstDayOfWeek value,
     * so index 0 (SU) pairs with bit 1 and index 6 (SA) pairs with bit 64.
     */
    public static final String[] weekDayCodes = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * Indexed by recurrence type: 0 is DAILY, 1 is WEEKLY, 2 and 3 are MONTHLY, and 5 and 6 are
     * YEARLY. Slot 4 is empty because createRrule rejects type 4 before it reads the array.
     */
    private static final String[] frequencyNames =
            new String[]{"DAILY", "WEEKLY", "MONTHLY", "MONTHLY", "", "YEARLY", "YEARLY"};


    /**
     * Builds the rule in a fixed order: FREQ, optional COUNT and INTERVAL, optional WKST, the
     * type-specific BYDAY, BYMONTHDAY, BYSETPOS or BYMONTH parts, then optional UNTIL. For
     * example, type 1, count 10, interval 2, daysOfWeek 10 (MO=2 plus WE=8), firstDayOfWeek 0 and
     * week 0 give FREQ=WEEKLY;COUNT=10;INTERVAL=2;WKST=SU;BYDAY=MO,WE. Returns null for a bad type
     * or when a helper rejects the week of month.
     */
    public static String createRrule(int recurrenceType, int count, int interval, int daysOfWeek,
                                     int firstDayOfWeek, int recurDayOfMonth, int recurWeekOfMonth, int recurMonthOfYear, final String endDate) {
        // Type must be between 0 and 6 and must not be 4
        if (recurrenceType < 0 || (recurrenceType == 4) || (recurrenceType > 6)) {
            Logger2.error("EWS-EAS", "Invalid type: %d, returning RRULE=null", recurrenceType);
            // Returning here keeps a negative or too-large type from indexing past the array, and
            // keeps type 4 from producing FREQ= with an empty value.
            return null;
        }

        // Start constructing the rrule
        StringBuilder rrule = new StringBuilder("FREQ=" + frequencyNames[recurrenceType]);

        // The count is optional
        if (count > 0) {
            rrule.append(";COUNT=");
            rrule.append(count);
        }

        // The interval is optional
        if (interval > 0) {
            rrule.append(";INTERVAL=");
            rrule.append(interval);
        }

        // The first day of the week, if given
        appendWkst(rrule, firstDayOfWeek);

        // Only the type 3 and type 6 paths validate the week of month and throw
        // IllegalArgumentException, which the catch below turns into a null rule. Types 0 and 1
        // share the plain BYDAY path.
        try {
            if (recurrenceType == 0 || recurrenceType == 1) {
                appendByDay(daysOfWeek, recurWeekOfMonth, rrule);
            } else if (recurrenceType == 2) {
                appendMonthDay(recurDayOfMonth, rrule);
            } else if (recurrenceType == 3) {
                appendMonthlyByDay(daysOfWeek, recurWeekOfMonth, rrule);
            } else if (recurrenceType == 5) {
                appendYearlyByMonthDay(recurDayOfMonth, recurMonthOfYear, rrule);
            } else if (recurrenceType == 6) {
                appendYearlyByDay(daysOfWeek, recurWeekOfMonth, recurMonthOfYear, rrule);
            }
        } catch (IllegalArgumentException e) {

            Logger2.logException("EWS-EAS", e, "Returning RRULE=null");
            return null;
        }

        // The UNTIL value is optional
        if (endDate != null) {
            String convertedEndDate = endDate;
            // If the endDate is in -, it is not a basic_date_time, so convert it
            if (endDate.contains("-") && endDate.length() >= 19) {
                convertedEndDate = convertToBasicDateTime(endDate);
            }
            rrule.append(";UNTIL=");
            rrule.append(convertedEndDate);
        }

        Logger2.debug("EWS-EAS", "Created rrule: %s", rrule);
        return rrule.toString();
    }

    /**
     * Writes BYDAY only when at least one day bit is set; a zero or negative mask adds nothing to
     * the rule.
     */
    private static void appendByDay(int daysOfWeek, int recurWeekOfMonth,
                                    StringBuilder rrule) {
        // Days of week are as bits; SU:1, MO:2, TU:4, WE:8, TH:16, FR:32, SA:64
        if (daysOfWeek > 0) {
            appendByDayList(rrule, daysOfWeek, recurWeekOfMonth);
        }
    }

    /**
     * A non-positive day leaves BYMONTHDAY out; the value 127 is passed on and rewritten to -1 by
     * appendByMonthDay.
     */
    private static void appendMonthDay(int recurDayOfMonth, StringBuilder rrule) {
        if (recurDayOfMonth > 0) {
            appendByMonthDay(rrule, recurDayOfMonth);
        }
    }

    /**
     * Accepts weeks 1 to 5, where 5 means the last week. The masks 127 (all seven days), 62 (MO to
     * FR) and 65 (SU and SA) become a day list narrowed by BYSETPOS, so 62 with week 5 gives
     * BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1. Any other mask gets the week number as a prefix on each
     * day, so 4 (TU) with week 2 gives BYDAY=2TU.
     */
    private static void appendMonthlyByDay(int daysOfWeek, int recurWeekOfMonth,
                                           StringBuilder rrule) {
        if (recurWeekOfMonth < 1 || recurWeekOfMonth > 5) {
            throw new IllegalArgumentException("WeekOfMonth not included or bad range: " +
                    recurWeekOfMonth);
        }

        if ((daysOfWeek == 127) || (daysOfWeek == 62) || (daysOfWeek == 65)) {
            appendBySetPos(rrule, daysOfWeek, recurWeekOfMonth);
        } else {
            appendByDay(daysOfWeek, recurWeekOfMonth, rrule);
        }
    }

    /**
     * Validates the week the same way as the monthly case, then adds BYMONTH when the month is
     * positive. With all days set (127), the week number is used as a day of the month, so week 5
     * with month 3 gives BYMONTHDAY=-1;BYMONTH=3. Other masks go through appendMonthlyByDay.
     */
    private static void appendYearlyByDay(int daysOfWeek, int recurWeekOfMonth,
                                          int recurMonthOfYear, StringBuilder rrule) {
        // Days of week are as bits; SU:1, MO:2, TU:4, WE:8, TH:16, FR:32, SA:64
        if (recurWeekOfMonth < 1 || recurWeekOfMonth > 5) {
            throw new IllegalArgumentException("WeekOfMonth not included or bad range: " +
                    recurWeekOfMonth);
        }
        if (daysOfWeek == 127) {
            // Every day of the week: use BYMONTHDAY, where -1 means the last day of the month
            appendByMonthDay(rrule, recurWeekOfMonth == 5 ? -1 : recurWeekOfMonth);
        } else {
            appendMonthlyByDay(daysOfWeek, recurWeekOfMonth, rrule);
        }
        if (recurMonthOfYear > 0) {
            rrule.append(";BYMONTH=");
            rrule.append(recurMonthOfYear);
        }
    }

    /**
     * A day of month of zero or less writes no BYMONTHDAY, and a month of zero or less writes no
     * BYMONTH, so the result can be FREQ=YEARLY with only the earlier common parts.
     */
    private static void appendYearlyByMonthDay(int recurDayOfMonth, int recurMonthOfYear,
                                               StringBuilder rrule) {
        // We use BYMONTHDAY for yearly events
        appendMonthDay(recurDayOfMonth, rrule);

        if (recurMonthOfYear > 0) {
            rrule.append(";BYMONTH=");
            rrule.append(recurMonthOfYear);
        }
    }

    /**
     * Walks the seven bits from SU (1) to SA (64) and appends the matching code for each set bit,
     * with commas in between. A positive week is prefixed to every day, with 5 becoming -1.
     * Passing 0, as appendBySetPos does, gives bare codes. Bits above 64 are ignored, so mask 10
     * gives MO,WE, and mask 2 with week 3 gives 3MO.
     */
    private static void appendByDayList(StringBuilder rrule, int daysOfWeek, int recurWeekOfMonth) {
        rrule.append(";BYDAY=");
        int bit = 1;
        boolean first = true;
        // bit is shifted left in step with day, so bit always equals 1 << day inside the loop.
        for (int day = 0; day < 7; day++, bit <<= 1) {
            if ((daysOfWeek & bit) == bit) {
                if (!first) {
                    rrule.append(',');
                } else {
                    first = false;
                }
                // Add the week of the month; if we're larger than 4 (5), add -1 (last)
                if (recurWeekOfMonth > 0) {
                    rrule.append(recurWeekOfMonth == 5 ? -1 : recurWeekOfMonth);
                }
                rrule.append(weekDayCodes[day]);
            }
        }
    }

    private static void appendByMonthDay(StringBuilder rrule, int recurDayOfMonth) {
        // The 127 code means "last day of the month", so rewrite it as -1
        rrule.append(";BYMONTHDAY=");
        rrule.append(recurDayOfMonth == 127 ? -1 : recurDayOfMonth);
    }

    /**
     * Lists the days without week prefixes, then picks the n-th matching occurrence in the month;
     * week 5 becomes -1, the last one.
     */
    private static void appendBySetPos(StringBuilder rrule, int daysOfWeek, int recurWeekOfMonth) {
        appendByDayList(rrule, daysOfWeek, 0);
        rrule.append(";BYSETPOS=");
        rrule.append(recurWeekOfMonth == 5 ? "-1" : recurWeekOfMonth);
    }

    /**
     * Copies one extended-property row into the event values, under the key given by the
     * CalendarProperty that fromKey resolves for its name. A row with an empty or missing value is
     * skipped before any lookup.
     */
    private static void putExtendedProperty(ContentValues values, ContentValues subValues) {
        final String propName = subValues.getAsString("name");
        final String propValue = subValues.getAsString("value");

        if (TextUtils.isEmpty(propValue)) {
            Logger2.verbose("EWS-EAS",
                    "The value of propertyName=%s is empty - skipping", propName);
        } else {
            final CalendarProperty extProperty = CalendarProperty.fromKey(propName);
            if (extProperty == null) {
                final CalendarProperty prop = CalendarProperty.fromKey(propName);
                // Reached when the second lookup also returns null; the property is then logged
                // and dropped.
                if (prop == null) {
                    Logger2.warn("EWS-EAS",
                            "The extended property named '%s' "
                            + "is missing from ExtendedProperty - skipping", propName);
                } else {
                    values.put(prop.toString(), propValue);
                }
            } else {
                // Update the extended property name based on the calendar property.
                values.put(extProperty.getExtPropName(), propValue);

                // For the user's attendee status also keep the row ID of the property
                final CalendarProperty attendeeStatus = CalendarProperty.USER_ATTENDEE_STATUS;
                // The match against the enum constant name ignores case. The extended-property
                // row's _ID is stored under a second key alongside the value.
                if (propName.equalsIgnoreCase(attendeeStatus.name())) {
                    values.put(attendeeStatus.getExtPropIdName(), subValues.getAsLong(BaseColumns._ID));
                }
            }
        }
    }

    /**
     * Append a WKST (Week start) value, if necessary.
     *
     * @param rrule        the rrule StringBuilder
     */
    private static void appendWkst(StringBuilder rrule, int firstDayOfWeek) {
        // An index outside 0 to 6, for instance -1, leaves WKST out instead of throwing.
        if (firstDayOfWeek < 0 || firstDayOfWeek >= weekDayCodes.length) {
            return;
        }

        rrule.append(";WKST=");
        rrule.append(weekDayCodes[firstDayOfWeek]);
    }

    /**
     * Adds one attendee to the accumulated string and returns the same builder. An attendee with
     * an invalid email is dropped. An attendee with relationship 2 is not listed: its email
     * becomes ORGANIZER only if none is set yet, while the organizer-name property is overwritten,
     * so with several such rows the first email and the last name are kept. Every other attendee
     * is appended as email|||name|||type|||status followed by one backslash, with a missing type
     * or status written as -1.
     */
    private static StringBuilder appendAttendee(
            StringBuilder existingAllAttendees, ContentValues values, ContentValues subValues,
            final int relationship) {
        final String email = subValues.getAsString(Attendees.ATTENDEE_EMAIL);
        if (!isValidEmail(email)) {
            Logger2.warn("EWS-EAS",
                    "Email:%s is not well-formatted - ignoring", email);
            return existingAllAttendees;
        }
        String attendeeName = subValues.getAsString(Attendees.ATTENDEE_NAME);
        if (attendeeName == null) {
            attendeeName = email;
        }
        if (relationship == 2) {
            if (!values.containsKey(Events.ORGANIZER)) {
                values.put(Events.ORGANIZER, email);
            }

            values.put(CalendarProperty.ORGANIZER_NAME.getExtPropName(),
                    attendeeName);
            return existingAllAttendees;
        }
        Integer attendeeType = subValues.getAsInteger(Attendees.ATTENDEE_TYPE);
        if (attendeeType == null) {
            attendeeType = -1;
        }
        Integer attendeeStatus = subValues.getAsInteger(Attendees.ATTENDEE_STATUS);
        if (attendeeStatus == null) {
            attendeeStatus = -1;
        } else if (attendeeStatus == Attendees.ATTENDEE_STATUS_NONE) {
            // A status of NONE is stored as INVITED, so attendees who have not answered read as
            // invited.
            attendeeStatus = Attendees.ATTENDEE_STATUS_INVITED;
        }
        existingAllAttendees.append(email);
        existingAllAttendees.append("|||");
        existingAllAttendees.append(attendeeName);
        existingAllAttendees.append("|||");
        existingAllAttendees.append(attendeeType);
        existingAllAttendees.append("|||");
        existingAllAttendees.append(attendeeStatus);
        // The Java literal is a single backslash character, which ends each record in the joined
        // attendee string.
        existingAllAttendees.append("\\");
        return existingAllAttendees;
    }

    /**
     * Adds caller_is_syncadapter=true plus the account name and the fixed account type as query
     * parameters. The calendar provider needs these to accept sync-adapter writes for that
     * account. The insert, delete and update URIs built in this class all go through here.
     */
    public static Uri addAccountParams(Uri uri, String accountEmailAddress) {
        Uri.Builder builder = uri.buildUpon();
        return builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", accountEmailAddress)
                .appendQueryParameter("account_type", "com.garrobex.email.unified").build();
    }

    public static Uri getCalendarsUri(String accountEmailAddress) {
        return addAccountParams(CalendarContract.Calendars.CONTENT_URI, accountEmailAddress);
    }

    /**
     * Both READ_CALENDAR and WRITE_CALENDAR must be granted. If either is missing this returns
     * false, which makes the wipe and pending-change checks return early.
     */
    public static boolean hasCalendarPermissions(Context context) {
        if (!PermissionManager.isSystemPermissionGranted(context, Manifest.permission.READ_CALENDAR)
                || !PermissionManager.isSystemPermissionGranted(context, Manifest.permission.WRITE_CALENDAR)) {
            Logger2.debug("EWS-EAS", "Missing READ_CALENDAR or WRITE_CALENDAR permission");
            return false;
        }
        return true;
    }

    /**
     * Reads fixed positions of an extended timestamp shaped like yyyy-MM-ddTHH:mm:ss. It drops the
     * separators at indices 4, 7, 13 and 16 and everything from index 19 on, keeps the T at index
     * 10, and always appends Z. Input shorter than 19 characters makes substring throw
     * StringIndexOutOfBoundsException. Any zone suffix in the input is discarded, not converted.
     */
    public static String convertToBasicDateTime(final String convertMe) {
        StringBuilder converted = new StringBuilder(20);
        // yyyyMMddTHHmmssZ

        // yyyy
        converted.append(convertMe.substring(0, 4));
        // MM
        converted.append(convertMe.substring(5, 7));
        // dd
        converted.append(convertMe.substring(8, 10));
        // T
        converted.append(convertMe.substring(10, 11));
        // HH
        converted.append(convertMe.substring(11, 13));
        // mm
        converted.append(convertMe.substring(14, 16));
        // ss
        converted.append(convertMe.substring(17, 19));
        // Z
        converted.append("Z");

        return converted.toString();
    }

    /**
     * Maps folder capability bits to a calendar access level. Bit 0x2000 together with 0x10, 0x8
     * and 0x4 gives EDITOR. Bit 0x2000 without all three of those gives CONTRIBUTOR. Anything else
     * gives READ. For example, 0x201C yields EDITOR and 0x2010 yields CONTRIBUTOR.
     */
    public static void putAccessLevel(ContentValues out, int capabilities) {

        // Capability bits of the folder
        final boolean canWrite = (capabilities & 0x2000) != 0;

        // All three bits must be set; if any one is missing, the level drops to CONTRIBUTOR or
        // READ.
        final boolean canModify = (capabilities & 0x10) != 0
                && (capabilities & 8) != 0
                && (capabilities & 4) != 0;

        if (canModify && canWrite) {
            out.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_EDITOR);
        } else if (canWrite) {
            out.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_CONTRIBUTOR);
        } else {
            out.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_READ);
        }
    }

    /**
     * Fills the calendar row that createCalendar inserts. It uses the folder name as display name
     * and the folder remote ID as _SYNC_ID, which the ID lookups and wipeAccountFolders later
     * match on. It allows one reminder at most and uses the device's current time zone. When
     * canWrite is false, the level is OWNER and the capability bits are not read.
     */
    private static void putCalendarValues(ContentValues values, String accountEmailAddress, FolderValue folder, boolean canWrite) {
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, folder.name);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountEmailAddress);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.garrobex.email.unified");
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars._SYNC_ID, folder.remoteId);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
        values.put(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE, 0);
        values.put(CalendarContract.Calendars.MAX_REMINDERS, 1);
        // Comma-separated CalendarContract constants: the reminder methods, attendee types and
        // availability values this calendar accepts.
        values.put(CalendarContract.Calendars.ALLOWED_REMINDERS, "0,1");
        values.put(CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES, "0,1,2");
        values.put(CalendarContract.Calendars.ALLOWED_AVAILABILITY, "0,1,2");
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, android.text.format.Time.getCurrentTimezone());

        if (canWrite) {
            putAccessLevel(values, folder.capabilities);
        } else {
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                    CalendarContract.Calendars.CAL_ACCESS_OWNER);
        }
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountEmailAddress);
        final int type = folder.type;
        // IS_PRIMARY is set to 1 for folder type 41 and to 0 for type 52; any other type leaves
        // the column unset.
        if (type == 41) {
            values.put(CalendarContract.Calendars.IS_PRIMARY, 1);
        } else if (type == 52) {
            values.put(CalendarContract.Calendars.IS_PRIMARY, 0);
        }
    }

    /**
     * Returns the text after the first occurrence of name, up to but not including the next ';' or
     * the end of vCal, or null when name is absent. For FREQ=WEEKLY;COUNT=3, name FREQ= gives
     * WEEKLY and name COUNT= gives 3. The match is a plain substring search, so a name that also
     * appears inside another key or value is found at its first position.
     */
    public static String extractValue(String vCal, String name) {
        int pos = vCal.indexOf(name);
        if (pos < 0)
            return null;
        int endPos = vCal.length();
        int pos0 = pos + name.length();
        pos = pos0;
        int next;
        // Scan up to the next ';' or the last character
        while (true) {
            next = pos + 1;
            // next == endPos means pos is on the last character, which must be kept in the result.
            if (vCal.charAt(pos) == ';' || next == endPos) {
                break;
            }
            pos = next;
        }
        // Moving next one past the end cancels the next - 1 below, so the last character is
        // included. When the loop stopped on a ';', next - 1 is that separator, and it is
        // excluded.
        if (next == endPos) {
            ++next;
        }
        return vCal.substring(pos0, next - 1);
    }

    /**
     * Starts from empty operation lists and delegates, so only the operations built for this event
     * are applied.
     */
    public static void updateAttachments(final List<EventAttachment> mailAttachments,
                                         final Context context, final long eventId, final String accountEmailAddress) {
        final ArrayList<ContentProviderOperation> calendarOperations = new ArrayList<>();
        final ArrayList<ContentProviderOperation> emailOperations = new ArrayList<>();
        updateAttachmentProperties(mailAttachments, context, eventId, accountEmailAddress, calendarOperations, emailOperations);
    }

    /**
     * Rewrites the attachment markers of one event. It deletes the event's attachment-ID and
     * has-attachments properties, inserts has-attachments = 1, and flags the event as having
     * extended properties. The delete comes before the insert in the same batch, so one flag row
     * remains. Operations already in the passed lists are applied together with these. A failure
     * of the calendar batch is logged, and the attachment rows are still updated afterwards.
     */
    public static void updateAttachmentProperties(final List<EventAttachment> mailAttachments,
                                                  final Context context, final long eventId, final String accountEmailAddress,
                                                  final ArrayList<ContentProviderOperation> calendarOperations,
                                                  final ArrayList<ContentProviderOperation> emailOperations) {
        final ContentResolver contentResolver = context.getContentResolver();

        // Delete any existing attachment IDs and attachments flag.
        calendarOperations.add(ContentProviderOperation
                .newDelete(CalendarUtilities.addAccountParams(CalendarContract.ExtendedProperties.CONTENT_URI,
                        accountEmailAddress)).withSelection(
                        CalendarContract.ExtendedProperties.EVENT_ID
                                + "=? AND " + CalendarContract.ExtendedProperties.NAME
                                + " IN (?, ?)",
                        new String[]{String.valueOf(eventId), "com.garrobex.calendar.ATTACHMENT_IDS",
                                "com.garrobex.calendar.HAS_ATTACHMENTS"})
                .build());

        // Add back a property indicating the event has attachments.
        {
            final ContentValues values = new ContentValues();
            values.put(CalendarContract.ExtendedProperties.EVENT_ID, String.valueOf(eventId));
            values.put(CalendarContract.ExtendedProperties.NAME,
                    "com.garrobex.calendar.HAS_ATTACHMENTS");
            values.put(CalendarContract.ExtendedProperties.VALUE, "1");
            calendarOperations.add(ContentProviderOperation
                    .newInsert(CalendarUtilities.addAccountParams(
                            CalendarContract.ExtendedProperties.CONTENT_URI, accountEmailAddress))
                    .withValues(values).build());
        }

        // Mark the event as having extended properties.
        {
            final ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, "1");
            calendarOperations.add(
                    ContentProviderOperation
                            .newUpdate(CalendarUtilities.addAccountParams(
                                    CalendarContract.Events.CONTENT_URI, accountEmailAddress))
                            .withValues(values).withSelection(Events._ID + "=?", new String[]{String.valueOf(eventId)}).build());
        }

        try {
            // Applies all queued calendar operations in one call, in list order.
            contentResolver.applyBatch(CalendarContract.AUTHORITY, calendarOperations);
        } catch (final Exception e) {
            Logger2.logException("EWS-EAS", e,
                    "Error commiting attachment update ops to calendar provider");
        }

        updateAttachmentRemoteIds(mailAttachments, eventId, contentResolver, emailOperations);
    }

    /**
     * Queues one update per attachment row. Each sets event_id, and sets remote_id only when it is
     * non-null, so a null leaves the stored column untouched. The updates are then applied in one
     * batch to the message provider. An empty attachment list adds no operations of its own, but
     * the batch is still applied.
     */
    private static void updateAttachmentRemoteIds(final List<EventAttachment> mailAttachments,
                                                  final long eventId, final ContentResolver contentResolver,
                                                  final ArrayList<ContentProviderOperation> emailOperations) {

        // Link each attachment to the event and set its remote ID, if any.
        for (EventAttachment attachment : mailAttachments) {
            final ContentValues att = new ContentValues();
            att.put("event_id", eventId);
            final String remoteId = attachment.remoteId;
            if (remoteId != null) {
                att.put("remote_id", remoteId);
            }
            emailOperations
                    .add(ContentProviderOperation
                            .newUpdate(
                                    Attachment.getContentUri(2))
                            .withValues(att)
                            .withSelection(BaseColumns._ID + "=?",
                                    new String[]{String.valueOf(attachment.id)}).build());
        }

        try {
            contentResolver.applyBatch(MessageContract.AUTHORITY, emailOperations);
        } catch (final Exception e) {
            Logger2.logException("EWS-EAS", e,
                    "Error commiting attachment update ops to message provider");
        }
    }

    /**
     * Utility method - deletes all calendars of the account from the calendar provider
     *
     * @param context
     * @param account
     */
    public static void wipeAccount(final Context context, final String account) {
        // A null folder list removes the folder filter, so every calendar of the account is
        // selected for deletion.
        wipeAccountFolders(context, account, null);
    }

    /**
     * Utility method to delete the calendars of the required account from the calendar
     * provider, optionally limited to the given folder remote IDs.
     *
     * @param context
     * @param accountEmailAddress
     * @param folderRemoteIds
     */
    public static void wipeAccountFolders(final Context context, final String accountEmailAddress, final String[] folderRemoteIds) {

        Logger2.debug("EWS-EAS",
                "wipeAccountFromCalendarProvider: folderRemoteIds = %s",
                Arrays.toString(folderRemoteIds));

        // Without both calendar permissions, this returns before any query and the calendars are
        // left in place.
        if (!hasCalendarPermissions(context)) {
            Logger2.warn("EWS-EAS",
                    "Missing calendar permissions, unable to wipe calendar");
            return;
        }

        // The query passes no selection arguments, so the values are escaped into the text with
        // sqlEscapeString. The folder filter is added only for a non-empty array; for remote IDs a
        // and b it reads _SYNC_ID IN ('a', 'b').
        String where = Calendars.ACCOUNT_NAME + "=" + DatabaseUtils.sqlEscapeString(accountEmailAddress)
                + " AND " + Calendars.ACCOUNT_TYPE + "="
                + DatabaseUtils.sqlEscapeString("com.garrobex.email.unified");
        // Add additional where clause for folder if required
        if (folderRemoteIds != null && folderRemoteIds.length > 0) {
            where += " AND _SYNC_ID IN " + toSqlList(folderRemoteIds, true);
        }
        try {
            Cursor c = context.getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI,
                    new String[]{BaseColumns._ID}, where, null,
                    null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        // The array is sized from getCount, and the loop fills one slot per row.
                        String[] strCalendarIds = new String[c.getCount()];
                        int i = 0;
                        while (c.moveToNext()) {
                            strCalendarIds[i] = String.valueOf(c.getLong(0));
                            i++;
                        }
                        // The IDs are quoted as SQL strings, for example ('5', '9'). The list
                        // cannot be null here, because the array has at least one element.
                        String strCalendarList = toSqlList(strCalendarIds, true);
                        if (strCalendarList != null) {
                            Logger2.debug(
                                    "EWS-EAS",
                                    "wipeAccountFromCalendarProvider: deleting events from calendars: %s",
                                    strCalendarList);
                            // Delete the selected calendars
                            String eventWhere = "_id IN "
                                    + strCalendarList;
                            // The selection targets calendar rows by _id, through the sync-adapter
                            // URI built for the account.
                            context.getContentResolver().delete(
                                    CalendarUtilities.getCalendarsUri(accountEmailAddress),
                                    eventWhere, null);
                        } else {
                            Logger2.debug("EWS-EAS", "wipeAccountFromCalendarProvider: no calendars found");
                        }
                    } else {
                        Logger2.debug("EWS-EAS", "wipeAccountFromCalendarProvider:  no calendars found");
                    }
                } finally {
                    c.close();
                }
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught; other runtime failures from the provider
            // reach the caller.
            Logger2.logException("EWS-EAS", e, "Unable to wipe calendar contents");
        }
    }

    /**
     * Inserts a calendar row for the folder and returns its new ID, also storing that ID in
     * folder.state; it returns -1 on failure. Colors come from AccountColorManager. When the
     * insert returns null or throws, the manager's cleanup operations are applied. A failed
     * fillColorValues returns -1 at once, before that cleanup runs.
     */
    public static long createCalendar(Context context, final String accountEmailAddress, FolderValue folder, boolean canWrite) {
        Logger2.info("EWS-EAS", "Create Calendar folder in Android CP for %s",
                Logger2.sanitize("EWS-EAS", accountEmailAddress));

        AccountColorManager colorManager = null;
        ContentResolver resolver = context.getContentResolver();

        try {
            ContentValues cv = new ContentValues();

            // create calendar
            CalendarUtilities.putCalendarValues(cv, accountEmailAddress, folder, canWrite);

            colorManager = new AccountColorManager(resolver, context,
                    accountEmailAddress, "com.garrobex.email.unified");
            final boolean didFillColors = colorManager.fillColorValues(cv);
            if (!didFillColors) {
                Logger2.error("EWS-EAS", "Could not create calendar due to color problems");
                return -1;
            }
            Uri uri = resolver.insert(CalendarUtilities.getCalendarsUri(accountEmailAddress), cv);
            if (uri != null) {
                // The inserted URI ends in calendars/<id>, so path segment 1 holds the row ID. The
                // assignment writes it to folder.state and returns the same value.
                return folder.state = Long.parseLong(uri.getPathSegments().get(1));
            }
        } catch (Exception e) {
            Logger2.logException("EWS-EAS", e, "CalendarUtilities::createCalendar: exception");
        }

        // if the creation of the calendar failed - do a cleanup with the ops we hold in
        // colorManager and check if we need to remove any color values that are no longer available
        if (colorManager != null) {
            ArrayList<ContentProviderOperation> cleanupOps = colorManager
                    .buildCleanupOps();

            if (cleanupOps.size() > 0) {
                try {
                    // The authority string is the calendar provider's, the same value as
                    // CalendarContract.AUTHORITY.
                    resolver.applyBatch("com.android.calendar",
                            cleanupOps);
                } catch (RemoteException e) {
                    Logger2.logException("EWS-EAS", e,
                            "Error while applying batch to delete colors");
                } catch (OperationApplicationException e) {
                    Logger2.logException("EWS-EAS", e,
                            "Error while applying batch to delete colors");
                }
            }
        }

        return -1;
    }

    /**
     * Flattens an event entity into one ContentValues. It copies the entity's own columns, then
     * handles each sub-row by table URI: extended properties go under their mapped names,
     * reminders are reduced to the largest minute value, and attendees are joined into one string
     * with the organizer pulled out. A null entity returns empty values. The reminder property is
     * always written, as -1 when no reminder row carries minutes.
     */
    public static ContentValues buildEventValues(Entity calenderEntity, String accountId) {

        ContentValues values = new ContentValues();

        if (calenderEntity != null) {
            // Add main properties
            values.putAll(calenderEntity.getEntityValues());

            // Add extended properties + reminders
            StringBuilder allAttendees = new StringBuilder();
            int maxReminderMins = -1;

            // Iterate through sub values.
            for (Entity.NamedContentValues subValues : calenderEntity.getSubValues()) {
                Uri uri = subValues.uri;
                ContentValues subCV = subValues.values;
                // Sub-rows from any other table are ignored.
                if (uri.equals(ExtendedProperties.CONTENT_URI)) {
                    putExtendedProperty(values, subCV);
                } else if (uri.equals(Reminders.CONTENT_URI)) {
                    maxReminderMins = maxReminderMinutes(subCV, maxReminderMins);
                } else if (uri.equals(Attendees.CONTENT_URI)) {
                    Integer relationship = subCV.getAsInteger(Attendees.ATTENDEE_RELATIONSHIP);
                    // appendAttendee unboxes relationship to int, so a null value has to be
                    // skipped here first.
                    if (relationship == null || !subCV.containsKey(Attendees.ATTENDEE_EMAIL)) {
                        Logger2.warn("EWS-EAS",
                                "relationship and/or attendee email not included");
                        continue;
                    }
                    allAttendees = appendAttendee(allAttendees, values, subCV, relationship);
                }
            }

            Logger2.verbose("EWS-EAS", "Earliest reminder=" + maxReminderMins);
            final String propNameReminder = CalendarProperty.REMINDER.getExtPropName();
            // The largest minutes-before value is the reminder that fires earliest, matching the
            // log text; it is -1 when none was found.
            values.put(propNameReminder, maxReminderMins);

            if (allAttendees.length() > 0) {
                values.put(CalendarProperty.ALL_ATTENDEES.getExtPropName(),
                        allAttendees.toString());
            }

            // Drop an empty "isOrganizer"; if it is missing, derive it by comparing the
            // account with the organizer.
            if (values.containsKey("isOrganizer")
                    && TextUtils.isEmpty(values.getAsString("isOrganizer"))) {
                values.remove("isOrganizer");
            }
            // Compares the account ID with the organizer email, ignoring case; a missing organizer
            // gives "0". With a null accountId, any existing value is kept and none is added.
            if (accountId != null && !values.containsKey("isOrganizer")) {
                values.put(
                        "isOrganizer",
                        accountId.equalsIgnoreCase(values.getAsString(Events.ORGANIZER)) ? "1"
                                : "0");
            }
        }

        return values;
    }

    /**
     * Generate a new UID.
     */
    private static String generateCalendarUid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds _id IN (?, ?, ...) with one placeholder per ID, so count 3 gives _id IN (?, ?, ?). A
     * count below 1 still yields one placeholder, so count must equal the length of the argument
     * array passed with it.
     */
    private static String buildIdInClause(int count) {
        StringBuilder select = new StringBuilder();

        select.append(BaseColumns._ID);
        select.append(" IN (?");

        for (int i = 1; i < count; i++) {
            select.append(", ?");
        }
        select.append(')');

        return select.toString();
    }

    /**
     * Loads the message-provider attachments whose _id is in ids, in cursor order. IDs with no row
     * are simply missing from the result, and a null cursor gives an empty list. ids must hold at
     * least one element to match the placeholder count.
     */
    public static List<EventAttachment> loadAttachmentsByIds(Context c, String[] ids) {
        List<EventAttachment> attachments = new ArrayList<>();

        Cursor cursor = c.getContentResolver().query(
                Attachment.getContentUri(2), MessageContract.Attachments.PROJECTION, buildIdInClause(ids.length), ids, null);

        if (cursor != null) {

            try {
                while (cursor.moveToNext()) {
                    attachments.add(EventAttachment.CREATOR.createFromCursor(c, cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return attachments;
    }


    /**
     * Get the Calendar Id for the account.
     */
    public static long getCalendarIdForAccount(final ContentResolver contentResolver,
                                               final Account account, final FolderValue folder) {
        long calendarId = -1;
        try {
            // Matches on the account email, the fixed account type, and the folder remote ID
            // stored as _SYNC_ID by putCalendarValues. If several rows match, the first one wins.
            // No match, a null cursor or any exception leaves the -1 default.
            Cursor cursor = contentResolver.query(Calendars.CONTENT_URI,
                    idProjection, Calendars.ACCOUNT_NAME + "=? AND " +
                            Calendars.ACCOUNT_TYPE + "=? AND " +
                            Calendars._SYNC_ID + "=?",
                    new String[]{account.emailAddress,
                            "com.garrobex.email.unified",
                            folder.remoteId},
                    null);

            if (cursor != null) {
                try {
                    // If we find the calendar, retrieve its id
                    if (cursor.moveToFirst()) {
                        calendarId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger2.logException("EWS-EAS", e, "CalendarUtils::getCalendarId exception");
        }
        return calendarId;
    }

    /**
     * Get the CalendarId for a particular account by name.
     */
    public static long getCalendarIdForAccountName(final ContentResolver contentResolver,
                                                   final String accountName, final FolderValue folder) {
        long calendarId = -1;
        try {
            // Same lookup as getCalendarIdForAccount, but it takes the account name directly
            // instead of an Account.
            Cursor cursor = contentResolver.query(Calendars.CONTENT_URI,
                    idProjection,
                    Calendars.ACCOUNT_NAME + "=? AND " +
                            Calendars.ACCOUNT_TYPE + "=? AND " +
                            Calendars._SYNC_ID + "=?",
                    new String[]{accountName,
                            "com.garrobex.email.unified",
                            folder.remoteId},
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        calendarId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Logger2.logException("EWS-EAS", e, "CalendarUtils::getCalendarId: exception");
        }
        return calendarId;
    }

    /**
     * Get the calendar's uid from a ContentValues object: the "sync_data2" value, else the
     * "uid2445" value, else a newly generated one.
     *
     * @param values a ContentValues object for an Event
     * @return the uid
     */
    public static String getCalendarUid(ContentValues values) {
        // sync_data2 is checked before uid2445, so a value stored there wins. A fresh random UUID
        // is only a fallback and is not written back into values.
        String uid = values.getAsString("sync_data2");
        if (uid == null) {
            uid = values.getAsString("uid2445");
            if (uid == null) {
                uid = generateCalendarUid();
                Logger2.debug("EWS-EAS",
                        "Call to getCalendarUid generated new uid=%s", uid);
            }
        }
        return uid;
    }

    /**
     * Creates a SQL "list" from an array of Strings. This list can then be used in a "WHERE x IN y"
     * clause.
     *
     * @param strings          An array of SQL parameters to sqlEscape.
     * @param areStringLiteral whether to wrap the list in parentheses
     * @return the SQL "list", or null if there are no strings
     */
    static String toSqlList(final String[] strings, boolean areStringLiteral) {

        // Each element is quoted with sqlEscapeString, which doubles embedded quotes, so a and b'c
        // become ('a', 'b''c') when wrapped.
        final Function<String, String> escapeFunction =
                new Function<String, String>() {
                    @Override
                    public String apply(String input) {
                        return DatabaseUtils.sqlEscapeString(input);
                    }
                };

        if (strings != null && strings.length > 0) {
            final String t = Joiner.on(", ").join(Iterables.transform(Arrays.asList(strings), escapeFunction));
            return areStringLiteral ? '(' + t + ')' : t;
        }

        return null;
    }

    /**
     * Collects the display names of the calendars that own dirty events of the account. It then
     * returns the local IDs of FolderContract folders whose name equals one of those names. The
     * set removes duplicate names, and the placeholder count comes from the set size, so it
     * matches the argument array. Returns an empty list when no event is dirty.
     */
    static List<Long> getDirtyCalendarIds(Context context, Account account) {

        final ContentResolver contentResolver = context.getContentResolver();
        Set<String> dirtyCalendarIds = new HashSet<>();
        List<Long> dirtyCalendarLocalIds = new ArrayList<>();
        try (Cursor dirtyCursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, displayNameProjection, "dirty=1 AND account_name=?",
                new String[]{account.emailAddress}, null)) {
            if (dirtyCursor != null) {
                while (dirtyCursor.moveToNext()) {
                    dirtyCalendarIds.add(dirtyCursor.getString(0));
                }
            }
        }

        if (dirtyCalendarIds.size() > 0) {
            // One "name=?" condition per dirty calendar name, joined with OR
            StringBuilder selection = new StringBuilder();
            // Two names give name=? OR name=?.
            selection.append("name").append("=?");
            for (int i = 1; i < dirtyCalendarIds.size(); i++) {
                selection.append(" OR ");
                selection.append("name").append("=?");
            }

            String foldersSelection = selection.toString();
            String[] dirtyCalendarIdArray = dirtyCalendarIds.toArray(new String[dirtyCalendarIds.size()]);
            try (Cursor folderCursor = contentResolver.query(FolderContract.Folders.CONTENT_URI, new String[]{"_id"}, foldersSelection, dirtyCalendarIdArray, null)) {
                if (folderCursor != null) {
                    while (folderCursor.moveToNext()) {
                        dirtyCalendarLocalIds.add(folderCursor.getLong(0));
                    }
                }
            }
        }

        // Local IDs of the folders named like the calendars of the dirty events
        return dirtyCalendarLocalIds;
    }

    /**
     * Returns the larger of maxMins and this row's minutes. A missing minutes value leaves maxMins
     * unchanged, and a negative one counts as 30. Folding rows 10, -1 and 15 starting from -1
     * gives 10, then 30, then 30.
     */
    public static int maxReminderMinutes(ContentValues subCV, int maxMins) {

        Integer mins = subCV.getAsInteger(CalendarContract.Reminders.MINUTES);

        if (mins != null) {
            if (mins < 0) {
                Logger2.verbose("EWS-EAS",
                        "mins is less than 0 => %d, setting to 30mins by default", mins);
                mins = 30;
            }
            if (mins > maxMins) {
                maxMins = (int) mins;
            }
        }

        return maxMins;
    }

    /**
     * Reads the sequence from SYNC_DATA4 and optionally adds one, so "4" becomes "5" when
     * incrementing. A missing or non-numeric value gives "0", with no increment.
     */
    public static String getSequenceNumber(ContentValues eventValues, boolean incrementSequenceNumber) {
        final String seqStr = eventValues.getAsString(Events.SYNC_DATA4);
        if (seqStr != null) {
            try {
                int seq = Integer.parseInt(seqStr);
                return Integer.toString(incrementSequenceNumber ? (seq + 1) : seq);
            } catch (NumberFormatException e) {
                return "0";
            }
        }
        return "0";
    }

    /**
     * Returns true as soon as one dirty event exists for the account name. Missing permissions or
     * a null cursor return false.
     */
    public static boolean hasPendingChanges(Context context, android.accounts.Account account) {

        if (!CalendarUtilities.hasCalendarPermissions(context)) {
            Logger2.warn("EWS-EAS",
                    "Missing calendar permissions, no upsync required");
            return false;
        }

        // Check for dirty events of the account
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{BaseColumns._ID},
                "dirty=1 AND account_name=?", new String[]{account.name}, null)) {
            if (c == null) {
                Logger2.error("EWS-EAS", "Null changes cursor in CalendarSyncAdapterImpl");
                return false;
            } else {
                if (c.moveToFirst()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires a local part with no whitespace or @, then one or more dot-terminated domain
     * labels, then a final label of at least two letters. An address whose domain has no dot, or
     * whose last label has digits, is rejected, and null returns false. The pattern is compiled on
     * every call.
     */
    public static boolean isValidEmail(String email) {
        final String regex = "[^\\s@]+@([^\\s@\\.]+\\.)+[a-zA-Z][a-zA-Z][a-zA-Z]*";
        Pattern p = Pattern.compile(regex);
        return (email != null && p.matcher(email).matches());
    }

    /**
     * Reads exactly fileSize bytes from the content URI. Returns null for a null URI or when the
     * resolver gives no stream. On an IOException it logs and returns whatever buf holds: null if
     * opening failed, or the partly filled array if the stream ran short.
     */
    public static byte[] readAttachmentBytes(Context context, String attachmentUri, int fileSize) {
        if (attachmentUri == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        byte[] buf = null;
        try {
            InputStream inputStream = contentResolver.openInputStream(Uri.parse(attachmentUri));
            if (inputStream != null) {
                DataInputStream dataStream = new DataInputStream(inputStream);
                buf = new byte[fileSize];
                try {
                    dataStream.readFully(buf);
                } finally {
                    // Closing the DataInputStream also closes the underlying stream.
                    dataStream.close();
                }
            }
        } catch (IOException e) {
            Logger2.logException("EWS-EAS", e, "Error reading attachment data: uri:%s",
                    attachmentUri);
        }

        return buf;
    }

    /**
     * Returns 1 for weeks 1 to 4 and 0 for anything else, including 5, which the rule builders
     * treat as the last week.
     */
    public static int weekOfMonthFlag(int weekInMonth) {
        if (weekInMonth == 1 || weekInMonth == 2 || weekInMonth == 3 || weekInMonth == 4) {
            return 1;
        }
        return 0;
    }
}
