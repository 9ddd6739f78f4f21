/*
 * Converts calendar events between the Android calendar provider and iCal4j VEVENT components for
 * CalDAV sync, in both directions. For outgoing data, loadEventState and loadEventStateDetailed
 * query an event row and its exception rows, and readEventDetails turns each row into a VEvent
 * with attendees, VALARM reminders and a VTIMEZONE, filling a shared IcalEvent as it goes. For
 * incoming data, parseAndCommitEvents orders a parsed calendar's VEVENTs with sortVevents, maps
 * each one to ContentValues with toContentValues, and queues event, attendee and reminder
 * operations into one batch for applyBatch. New rows get their event id through batch back
 * references, so the position of each event insert in that list matters. All members are static,
 * and the projection arrays must stay in step with their index constants.
 */
package app.caldav;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Pair;

import app.common.Logger2;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;

import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Related;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Rsvp;
import net.fortuna.ical4j.model.parameter.TzId;

import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import app.util.DurationParser;

import app.ical.IcalEvent;
import app.ical.TextSpan;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Holds no instance state: the projections and index constants are fixed, and every method takes
 * the resolver, cursor or IcalEvent it works on as an argument.
 */
public class IcsEventUtils {

    /**
     * Log tag passed to every Logger2 call in this class.
     */
    private static final String TAG = "SyncAdapterUtils";

    /**
     * Columns read from Events rows by loadEventStateDetailed and hasAlarm. The position of each
     * column must match its EVENT_INDEX_* constant below, and hasAlarm reads HAS_ALARM by the bare
     * position 19. Position 22 is DIRTY here.
     */
    private static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Events.TITLE, // 0
            CalendarContract.Events.DESCRIPTION, // 1
            CalendarContract.Events.DTSTART, // 2
            CalendarContract.Events.DTEND, // 3
            CalendarContract.Events.EVENT_TIMEZONE, // 4
            CalendarContract.Events.DURATION, // 5
            CalendarContract.Events.EVENT_LOCATION, // 6
            CalendarContract.Events.ORGANIZER, // 7
            CalendarContract.Events._ID, // 8
            CalendarContract.Events.RRULE, // 9
            CalendarContract.Events.ORIGINAL_INSTANCE_TIME, // 10
            CalendarContract.Events.EXDATE, // 11
            CalendarContract.Events.AVAILABILITY, // 12
            CalendarContract.Events.IS_ORGANIZER, // 13
            CalendarContract.Events.ACCOUNT_NAME, // 14
            CalendarContract.Events.STATUS, // 15
            CalendarContract.Events.ALL_DAY, // 16
            CalendarContract.Events.ORIGINAL_ALL_DAY, // 17
            CalendarContract.Events.DELETED, // 18
            CalendarContract.Events.HAS_ALARM, // 19
            CalendarContract.Events.UID_2445, // 20
            CalendarContract.Events.ACCESS_LEVEL, // 21
            CalendarContract.Events.DIRTY // 22
    };

    /**
     * Keeps the same first 22 positions as EVENT_PROJECTION, so the EVENT_INDEX_* constants also
     * apply to it. It adds the instance BEGIN and END at positions 22 and 23, read through
     * INSTANCE_INDEX_BEGIN and INSTANCE_INDEX_END. Position 22 is therefore BEGIN here and DIRTY
     * in EVENT_PROJECTION.
     */
    private static final String[] EVENT_INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances.TITLE, // 0
            CalendarContract.Instances.DESCRIPTION, // 1
            CalendarContract.Instances.DTSTART, // 2
            CalendarContract.Instances.DTEND, // 3
            CalendarContract.Instances.EVENT_TIMEZONE, // 4
            CalendarContract.Instances.DURATION, // 5
            CalendarContract.Instances.EVENT_LOCATION, // 6
            CalendarContract.Instances.ORGANIZER, // 7
            CalendarContract.Instances.EVENT_ID, // 8
            CalendarContract.Instances.RRULE, // 9
            CalendarContract.Instances.ORIGINAL_INSTANCE_TIME, // 10
            CalendarContract.Instances.EXDATE, // 11
            CalendarContract.Instances.AVAILABILITY, // 12
            CalendarContract.Instances.IS_ORGANIZER, // 13
            CalendarContract.Events.ACCOUNT_NAME, // 14
            CalendarContract.Instances.STATUS, // 15
            CalendarContract.Instances.ALL_DAY, // 16
            CalendarContract.Instances.ORIGINAL_ALL_DAY, // 17
            CalendarContract.Events.DELETED, // 18
            CalendarContract.Instances.HAS_ALARM, // 19
            CalendarContract.Instances.UID_2445, // 20
            CalendarContract.Instances.ACCESS_LEVEL, // 21
            CalendarContract.Instances.BEGIN, // 22
            CalendarContract.Instances.END, // 23
    };

    /**
     * Attendee columns read in readEventDetails, in the order given by the ATTENDEE_INDEX_*
     * constants.
     */
    private static final String[] ATTENDEE_PROJECTION = new String[]{
            CalendarContract.Attendees.ATTENDEE_EMAIL, // 0
            CalendarContract.Attendees.ATTENDEE_NAME, // 1
            CalendarContract.Attendees.ATTENDEE_STATUS, // 2
            CalendarContract.Attendees.ATTENDEE_TYPE,  // 3
    };

    /**
     * Calendar id, owner account and account name, in that positional order.
     */
    private static final String[] CALENDAR_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                 // 0
            CalendarContract.Calendars.OWNER_ACCOUNT,       // 1
            CalendarContract.Calendars.ACCOUNT_NAME,       // 2
    };

    /**
     * Cursor positions in EVENT_PROJECTION. Positions 19 and 20 have no constant here: hasAlarm
     * uses the literal 19, and UID_2445 is not read by index.
     */
    private static final int EVENT_INDEX_TITLE = 0;
    private static final int EVENT_INDEX_DESCRIPTION = 1;
    private static final int EVENT_INDEX_DTSTART = 2;
    private static final int EVENT_INDEX_DTEND = 3;
    private static final int EVENT_INDEX_EVENT_TIMEZONE = 4;
    private static final int EVENT_INDEX_DURATION = 5;
    private static final int EVENT_INDEX_LOCATION = 6;
    private static final int EVENT_INDEX_ORGANIZER = 7;
    private static final int EVENT_INDEX_ID = 8;
    private static final int EVENT_INDEX_RRULE = 9;
    private static final int EVENT_INDEX_ORIGINAL_INSTANCE_TIME = 10;
    private static final int EVENT_INDEX_EXDATE = 11;
    private static final int EVENT_INDEX_AVAILABILITY = 12;
    private static final int EVENT_INDEX_IS_ORGANIZER = 13;
    private static final int EVENT_INDEX_ACCOUNT_NAME = 14;
    private static final int EVENT_INDEX_STATUS = 15;
    private static final int EVENT_INDEX_ALL_DAY = 16;
    private static final int EVENT_INDEX_ORIGINAL_ALL_DAY = 17;
    private static final int EVENT_INDEX_DELETED = 18;
    private static final int EVENT_INDEX_ACCESS_LEVEL = 21;
    /**
     * Only valid for cursors built from EVENT_PROJECTION, because in EVENT_INSTANCE_PROJECTION
     * position 22 holds BEGIN.
     */
    private static final int EVENT_INDEX_DIRTY = 22;

    /**
     * Read only when readEventDetails gets hasAllDayOriginal true, so the cursor must then have
     * been built from EVENT_INSTANCE_PROJECTION.
     */
    private static final int INSTANCE_INDEX_BEGIN = 22;
    private static final int INSTANCE_INDEX_END = 23;

    /**
     * Positions in ATTENDEE_PROJECTION.
     */
    private static final int ATTENDEE_INDEX_EMAIL = 0;
    private static final int ATTENDEE_INDEX_NAME = 1;
    private static final int ATTENDEE_INDEX_STATUS = 2;
    private static final int ATTENDEE_INDEX_TYPE = 3;

    /**
     * Adds a DTEND to the event only when dtend is positive; zero means the row has no end stored,
     * and the caller then falls back to DURATION. All-day events get a date-only value with no
     * zone. Timed events get a DateTime in vtz plus a TZID parameter set to tzid, or the UTC flag
     * when TimeZoneUtils.isUtcAlias accepts tzid. When tzid is null, no parameter is replaced.
     */
    private static void addDtEnd(long dtend, boolean isAllDay, String tzid, VEvent event,
                                 TimeZone vtz) {
        DtEnd dtEndProperty = null;
        if (dtend > 0) {
            if (isAllDay) {
                // Date-only, matching the date-only DTSTART that readEventDetails writes for
                // all-day rows.
                dtEndProperty = new DtEnd(new net.fortuna.ical4j.model.Date(dtend));
            } else {
                dtEndProperty = new DtEnd(new DateTime(dtend));
                // The zone comes from the registry TimeZone, and the TZID parameter is then forced
                // to tzid so it names the same id as the VTIMEZONE emitted alongside.
                dtEndProperty.setTimeZone(vtz);
                if (tzid != null) {
                    if (!TimeZoneUtils.isUtcAlias(tzid)) {
                        dtEndProperty.getParameters().replace(new TzId(tzid));
                    } else {
                        Logger2.v(TAG,
                                "getOneEventFromDb(): setting UTC true for dtstart");
                        dtEndProperty.setUtc(true);
                    }
                }
            }

            event.getProperties().add(dtEndProperty);
            Logger2.v(TAG, "getOneEventFromDb(): dtEnd: %s", dtEndProperty);
        }
    }

    /**
     * Adds the sync adapter and account parameters to a URI.
     * @return Uri with params added, or the given uri when there is no account
     */
    public static Uri appendAccountParams(Uri uri, Account account) {
        // Without an account the URI is returned untouched, so the operation does not carry the
        // sync-adapter caller flag or account parameters.
        if (account == null) {
            return uri;
        }
        // CALLER_IS_SYNCADAPTER plus account name and type are the parameters the calendar
        // provider needs before it accepts sync-adapter writes for that account.
        return uri.buildUpon()
          .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
          .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name)
          .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type).build();
    }

    /**
     * For all-day events only the first eight characters of the raw DTEND (the date) are used,
     * taken at UTC midnight, whatever baseTzid says. Timed events convert the full raw value in
     * baseTzid. The raw string must therefore hold at least eight characters when isAllDay is
     * true, or substring throws.
     */
    protected static long computeDtEnd(boolean isAllDay, String baseTzid, long dtstart, String dtendRaw) {
        long endMillis = 0;
        if (isAllDay) {
            // Calculate endMillis as Milliseconds from the Epoch.
            String calDavDateYYYYMMDD = dtendRaw.substring(0, 8);
            endMillis = CalDavHelper.toMillis(calDavDateYYYYMMDD, "UTC");
            // baseTzid is only logged here; the all-day end stays in UTC so it lines up with the
            // UTC-midnight start computed in toContentValues.
            if (baseTzid != null && !baseTzid.equals("UTC")) {
                Logger2.v(TAG, "Changing endTzid to UTC because allDay is true");
            }

            // an all day event must not end where it starts
            if (endMillis == dtstart) {
                endMillis += DateUtils.DAY_IN_MILLIS;
                Logger2.v(TAG, "dtend == dtstart for allDay, adjusting it");
            }
        } else {
            // Timed ends are converted in the DTEND zone that the caller resolved, which may
            // differ from the DTSTART zone.
            endMillis = CalDavHelper.toMillis(dtendRaw, baseTzid);
        }
        return endMillis;
    }

    /**
     * Resolution order: the id from the calendar's own VTIMEZONE map, then
     * TimeZoneUtils.canonicalZoneId, then a fallback. With error true an unresolvable id is
     * returned unchanged and only logged (buildExdate uses this). With error false it is replaced
     * by the device's current timezone.
     */
    protected static String resolveTzid(HashMap<String, String> vTimeZones, String tzidRaw,
                                  boolean error) {
        if (vTimeZones.containsKey(tzidRaw)) {
            tzidRaw = vTimeZones.get(tzidRaw);
        } else {
            String tzid = TimeZoneUtils.canonicalZoneId(tzidRaw);
            if (tzid != null) {
                Logger2.v(TAG, "Olson tzid used without VTIMEZONE definition");
                tzidRaw = tzid;
            } else {
                if (error) {
                    Logger2.i(TAG, "Could not find Olson Timezone: %s",  tzidRaw);
                } else {
                    Logger2.i(TAG, "Could not find Olson Timezone: %s using current timezone instead", tzidRaw);
                    tzidRaw = Time.getCurrentTimezone();
                }
            }
        }
        return tzidRaw;
    }

    /**
     * Looks up a single event by id and reports true only when its HAS_ALARM column is exactly 1.
     * A missing row, a null cursor, a null column or any other value all give false. The cursor is
     * closed in the finally block on every path.
     */
    public static boolean hasAlarm(ContentResolver mContentResolver, long id) {
        Uri CONTENT_URI = CalendarContract.Events.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(CONTENT_URI, EVENT_PROJECTION,
                    "_id=?", new String[]{"" + id},
                    null);

            // A null cursor from the provider is treated the same as a missing row.
            if (cursor == null || !cursor.moveToFirst()) {
                Logger2.w(TAG, "Could not find event for this id: %d", id);
                return false;
            }

            boolean hasAlarm;
            // Position 19 of EVENT_PROJECTION is HAS_ALARM.
            if (!cursor.isNull(19)) {
                hasAlarm = cursor.getInt(19) == 1;
            } else {
                Logger2.i(TAG, "hasAlarm column for this event is null: %d", id);
                hasAlarm = false;
            }

            return hasAlarm;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    /*
     *   Methods used to load an individual event
     */
    public static void loadEventState(ContentResolver contentResolver, String parentTzid,
                                      long id, ArrayList<Long> localEntryIdList, IcalEvent
                                              ret, boolean isGinger, boolean forICal) {
        // Delegates with forUpdate false, so a caller who is not the organizer gets an ITIP REPLY
        // method.
        loadEventStateDetailed(contentResolver, parentTzid, id, localEntryIdList, ret,
                isGinger, forICal, false);
    }

    /**
     * Loads an event and all its exception rows into ret. The first row fixes the iTIP method, and
     * each row then becomes one VEvent through readEvent, paired with its DIRTY flag. ret also
     * collects the VTIMEZONEs, excluded dates, attendee spans and the ids read, which go into
     * localEntryIdList. The first row's zone is used as masterTzid, so later rows in the same zone
     * do not add a duplicate VTIMEZONE.
     */
    public static void loadEventStateDetailed(ContentResolver contentResolver, String parentTzid,
                                              long id, ArrayList<Long> localEntryIdList, IcalEvent
                                                      ret, boolean isGinger, boolean forICal, boolean forUpdate) {
        Cursor cursor = null;

        // Matches the event itself and every row whose ORIGINAL_ID points at it, i.e. its
        // exceptions.
        String selection = "(" + CalendarContract.Events._ID + "=? OR " +
                CalendarContract.Events.ORIGINAL_ID + "=?)";
        // Without isGinger, deleted rows are filtered out. With it they are kept, which lets a
        // deleted organizer event reach the CANCEL branch below.
        if (!isGinger) {
            selection += " AND (" + CalendarContract.Events.DELETED + "=0 OR " +
                    CalendarContract.Events.DELETED + " IS NULL)";
        }

        String idStr = Long.toString(id);
        String[] selectionArgs = new String[]{idStr, idStr};
        cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI,
                EVENT_PROJECTION,
                selection, selectionArgs, CalendarContract.Events.ORIGINAL_INSTANCE_TIME);

        // The method comes from the first row only: an organizer with the row deleted gives
        // CANCEL, an organizer otherwise gives REQUEST, and a non-organizer gives REQUEST when
        // forUpdate is set and REPLY otherwise. readEventDetails and the isValid check below can
        // still lower it to NONE.
        if (cursor.moveToFirst()) {
            boolean isOrganizer =
                    (!cursor.isNull(EVENT_INDEX_IS_ORGANIZER) && cursor.getInt(EVENT_INDEX_IS_ORGANIZER) > 0);
            boolean deleted = !cursor.isNull(EVENT_INDEX_DELETED) && cursor.getInt(EVENT_INDEX_DELETED) > 0;
            if (isOrganizer) {
                if (deleted) {
                    ret.method = IcalEvent.ItipMethod.CANCEL;
                } else {
                    ret.method = IcalEvent.ItipMethod.REQUEST;
                }
            } else {
                if (forUpdate) {
                    ret.method = IcalEvent.ItipMethod.REQUEST;
                } else {
                    ret.method = IcalEvent.ItipMethod.REPLY;
                }
            }
            // Starts as null, so the first row always looks up its zone and builds a VTIMEZONE.
            String masterTzid = null;
            do {

                Pair<VEvent, VTimeZone> result =
                        readEvent(cursor, contentResolver,
                                masterTzid,
                                parentTzid, localEntryIdList, ret, forICal,
                                isGinger);

                // A null result is a cancelled exception that readEventDetails already turned into
                // an entry in ret.exDates.
                if (result != null) {
                    if (result.first != null) {
                        // Read by index 22, so this relies on the cursor having EVENT_PROJECTION's
                        // DIRTY column there.
                        boolean isDirty = cursor.getInt(EVENT_INDEX_DIRTY) > 0;
                        ret.events.add(new Pair<>(isDirty, result.first));
                    }
                    if (result.second != null) {
                        ret.timeZones.add(result.second);
                        // Only the first row may set masterTzid. An exception in a different zone
                        // adds its own VTIMEZONE but does not change the master id. If the first
                        // row's zone was not found, masterTzid stays null and each later row looks
                        // its zone up again.
                        if (cursor.isFirst()) {
                            masterTzid = result.second.getProperty("TZID").getValue();
                        }
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        // Whatever the organizer logic chose, an IcalEvent that isValid rejects ends with method
        // NONE.
        if (!ret.isValid()) {
            ret.method = IcalEvent.ItipMethod.NONE;
        }
    }

    /**
     * Runs only when the isAllDay flag is true and the list is non-empty; otherwise returns null.
     * toContentValues passes its isRecurring value here. Entries ending in Z are kept as they are,
     * and the others are converted from timezone to UTC. All entries are joined with commas.
     */
    protected static String formatExdateList(List<String> exdateList, boolean isAllDay, String timezone) {
        String exdate = null;
        if (isAllDay && !exdateList.isEmpty()) {
            String dateStr = "";
            for (String date : exdateList) {
                if (date.endsWith("Z")) {
                    dateStr += date  + ",";
                } else {
                    dateStr += CalDavHelper.convertTimezone( date, timezone, "UTC") + ",";
                }
            }
            // The list is non-empty here, so there is always one trailing comma to drop. For
            // example, two entries A (ending in Z) and B give "A," + converted(B) + ",", which is
            // trimmed to "A,converted(B)".
            exdate = dateStr.substring(0, dateStr.length() - 1);
        }
        return exdate;
    }

    /**
     * Builds the provider's EXDATE text from the event's EXDATE properties, or returns null when
     * there are none. The zone comes only from the first EXDATE's TZID, resolved with error true,
     * so an unknown id is passed on unchanged. Values without a trailing Z are converted to UTC
     * when a zone is known. Values ending in Z, and all values when there is no TZID, are copied
     * as they are.
     */
    protected static String buildExdate(VEvent event, HashMap<String, String> vTimezones) {
        String exdateString = null;
        List exdate = event.getProperties("EXDATE");
        if (exdate != null && !exdate.isEmpty()) {
                Content tzParam = event.getProperty("EXDATE").getParameter("TZID");
                String exdateTzid = null;
                if (tzParam != null) {
                    exdateTzid = resolveTzid(vTimezones, tzParam.getValue(), true);
                }

            String exdateArray[];
            // With several EXDATE properties, each property's value is taken whole. With a single
            // property, its value is split on commas, because one EXDATE may list several dates.
            if (exdate.size() > 1) {
                exdateArray = new String[exdate.size()];
                int i = 0;
                for (Object o : exdate) {
                    Property exdateConverted = (Property) o;
                    exdateArray[i++] = exdateConverted.getValue();
                }
            } else {
                exdateArray = ((Property) exdate.get(0)).getValue().split(",");
            }

            String dateStr = "";
            for (String aExdateArray : exdateArray) {
                // Example: a value without Z under a TZID that resolves to zone X is sent through
                // convertTimezone(value, X, "UTC"); a value ending in Z is already UTC and is
                // appended unchanged.
                if (!aExdateArray.endsWith("Z") && exdateTzid != null) {
                    dateStr += CalDavHelper.convertTimezone(aExdateArray,
                            exdateTzid, "UTC") + ",";

                } else {
                    dateStr += aExdateArray + ",";
                }
            }

            // Drops the trailing comma; the list is non-empty, so the string holds at least one
            // entry.
            exdateString = dateStr.substring(0, dateStr.length() - 1);
        }
        return exdateString;
    }

    /**
     * Reminder METHOD 2, METHOD_EMAIL in CalendarContract, selects EMAIL; every other method gives
     * DISPLAY.
     */
    private static Action busyTypeFromStatus(int status) {
        return  (status == 2) ? Action.EMAIL : Action.DISPLAY;
    }

    /**
     * Maps one VEVENT to Events ContentValues. It resolves the zone, detects all-day from the
     * DTSTART value type and computes DTSTART in millis. It marks an exception with
     * ORIGINAL_INSTANCE_TIME or a known event with _ID, then copies text, recurrence, EXDATE,
     * duration or end, availability and access columns. parseAndCommitEvents decides between
     * update and insert from whether _ID is present. containsOriginalAllDay and recurrenceId
     * describe the master already handled in the same batch.
     */
    public static ContentValues toContentValues(VEvent event,
                                                String syncId, String localeStr, long calendarId,
                                                List<String> exDateRDateList, long existingId,
                                                HashMap<String, String> vTimezones,
                                                boolean containsOriginalAllDay,
                                                DtStart recurrenceId) throws ParseException {
        // An event-level TZID property wins. When there is none, the zone is taken from the
        // DTSTART parameter, and the DTEND parameter gives the separate durationTzid.
        String tzidRaw = CalDavHelper.getPropertyValue(event, "TZID");
        // Holds the RECURRENCE-ID value despite its name; a non-empty value marks this VEVENT as
        // an exception to a series.
        String dtstartRaw = CalDavHelper.getPropertyValue(event, "RECURRENCE-ID");
        String tzid;
        String durationTzid;

        if (tzidRaw == null) {
            tzid = resolveTimeZone(event, vTimezones, tzidRaw, "DTSTART");
            // null default: when DTEND has no TZID, resolveTimeZone falls back to the device's
            // current zone for end and duration calculations.
            durationTzid = resolveTimeZone(event, vTimezones, null, "DTEND");
        } else {
            tzid = resolveTzid(vTimezones, tzidRaw, false);
            durationTzid = tzid;
        }

        Logger2.v(TAG, "getIcsEventAsContentValue(): tzid is: %s", tzid);

        ContentValues cv = new ContentValues();
        // All-day means DTSTART holds a plain date rather than a DateTime; an event without
        // DTSTART counts as not all-day.
        boolean isAllDay = event.getStartDate() != null && !(event.getStartDate().getDate() instanceof DateTime);

        long dtstart;
        DtStart dtstartProperty = event.getStartDate();
        boolean isRecurrenceCopy = dtstartRaw != null && !dtstartRaw.isEmpty();

        if (isRecurrenceCopy) {
            long originalInstanceTime;
            // When the master is all-day, the original instance time is UTC midnight of the
            // RECURRENCE-ID's date part, matching how all-day starts are stored.
            if (containsOriginalAllDay) {
                String calDavDateWithOutTime = dtstartRaw.substring(0, 8);
                originalInstanceTime = CalDavHelper.toMillis(calDavDateWithOutTime, "UTC");
            } else {
                Content dtValue = dtstartProperty.getParameter("VALUE");
                // An all-day exception (VALUE=DATE) of a timed master takes the master's time of
                // day, so that its original instance time matches the master's instance. Example:
                // master DTSTART "YYYYMMDDT090000" gives time "T090000", appended to the
                // exception's date. If the master value has no T, replaceAll leaves the whole
                // value, it does not start with T, and nothing is appended.
                if (isAllDay && dtValue != null &&
                        dtValue.getValue().equalsIgnoreCase("DATE") &&
                        recurrenceId != null) {

                    String rid = recurrenceId.getValue();
                    String time = rid.replaceAll(".*T", "T");
                    if(time.startsWith("T")) {
                        Logger2.v(TAG, "Adding %s to origStartTime %s as parent is not all day.", time, dtstartRaw);
                        dtstartRaw += time;
                    }
                }
                // Converted in the event's resolved start zone.
                originalInstanceTime = CalDavHelper.toMillis(dtstartRaw, tzid);
            }
            // parseAndCommitEvents strips this and ORIGINAL_SYNC_ID again unless a recurring
            // master came before in the same batch. buildInsertEventOps uses its presence to link
            // ORIGINAL_ID.
            cv.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
        } else if (existingId > 0) {
            // Only non-exception events receive the existing id, and its presence makes
            // parseAndCommitEvents issue an update instead of an insert.
            cv.put(CalendarContract.Events._ID, existingId);
        }

        // All-day starts are stored at UTC midnight of the DTSTART date, and EVENT_TIMEZONE is
        // forced to UTC whatever TZID the source gave. The provider expects this for all-day rows.
        if (isAllDay) {
            String calDavDateYYYYMMDD = dtstartProperty.getValue();
            dtstart = CalDavHelper.toMillis(calDavDateYYYYMMDD.substring(0, 8), "UTC");
            if (tzid != null && !tzid.equals("UTC")) {
                Logger2.v(TAG, "Changing tzid to UTC because allDay is true");
            }
            Logger2.v(TAG, "getIcsEventAsContentValue(): calculated dtstart for allDay: %d",
                    dtstart);
            tzid = "UTC";
        } else {
            // Timed starts convert the full raw DTSTART text in the resolved tzid.
            dtstart = CalDavHelper.toMillis(dtstartProperty.getValue(), tzid);
            Logger2.v(TAG, "getIcsEventAsContentValue(): calculated dtstart: %d from raw: %s",
                    dtstart, dtstartProperty);
        }

        String uid = CalDavHelper.getUid(event);

        cv.put(CalendarContract.Events.EVENT_TIMEZONE, tzid);

        cv.put(CalendarContract.Events.DTSTART, dtstart);
        // A null syncId leaves both sync id columns unset. Otherwise an exception carries its
        // master's sync id in ORIGINAL_SYNC_ID and a master keeps it in _SYNC_ID.
        if (syncId != null) {
            if (isRecurrenceCopy)
                // save syncId for the parent event in a different field
            {
                cv.put(CalendarContract.Events.ORIGINAL_SYNC_ID, syncId);
            } else {
                cv.put(CalendarContract.Events._SYNC_ID, syncId);
            }
        }

        if (localeStr != null) {
            // Stored in SYNC_DATA1 when given; parseAndCommitEvents passes its hash argument here.
            cv.put(CalendarContract.Events.SYNC_DATA1, localeStr);
        }
        cv.put(CalendarContract.Events.UID_2445, uid);
        cv.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        cv.put(CalendarContract.Events.TITLE, CalDavHelper.getSummary(event));
        cv.put(CalendarContract.Events.EVENT_LOCATION, CalDavHelper.getPropertyValue(event, "LOCATION"));

        // When X-ALT-DESC is present it replaces DESCRIPTION entirely; the plain description is
        // not stored as well.
        String descHtml = CalDavHelper.getPropertyValue(event, "X-ALT-DESC");
        if (descHtml != null) {
            cv.put(CalendarContract.Events.DESCRIPTION, descHtml);
        } else {
            cv.put(CalendarContract.Events.DESCRIPTION, CalDavHelper.getPropertyValue(event, "DESCRIPTION"));
        }

        cv.put(CalendarContract.Events.STATUS,
                CalDavHelper.toEventStatus(event.getStatus()));

        String icalRrule = CalDavHelper.getPropertyValue(event, "RRULE");

        // An empty RRULE is treated like a missing one; RDATE and EXRULE below follow the same
        // rule.
        if (icalRrule != null) {
            if (!icalRrule.isEmpty()) {
                cv.put(CalendarContract.Events.RRULE, icalRrule);
            }
        }

        String icalRdate = CalDavHelper.getPropertyValue(event, "RDATE");

        if (icalRdate != null) {
            if (!icalRdate.isEmpty()) {
                cv.put(CalendarContract.Events.RDATE, icalRdate);
            }
        }

        String icalExrule = CalDavHelper.getPropertyValue(event, "EXRULE");

        if (icalExrule != null) {
            if (!icalExrule.isEmpty()) {
                cv.put(CalendarContract.Events.EXRULE, icalExrule);
            }
        }


        //exdate
        boolean isRecurring = (icalRdate != null && !icalRdate.isEmpty()) ||
                (icalRrule != null && !icalRrule.isEmpty());
        // Merges the event's own EXDATEs with exDateRDateList. parseAndCommitEvents fills that
        // list with the RECURRENCE-ID of every exception, so a recurring master excludes the
        // instances that have their own exception rows. formatExdateList uses the list only when
        // the event recurs.
        String exdate = buildExdate(event, vTimezones);
        String exdateFromList = formatExdateList(exDateRDateList, isRecurring, tzid);
        if (exdate != null && exdate.length() > 0) {
            if (exdateFromList != null && exdateFromList.length() > 0)
                cv.put(
                        CalendarContract.Events.EXDATE, exdate + "," + exdateFromList);
            else {
                cv.put(
                        CalendarContract.Events.EXDATE, exdate);
            }
        } else {
            if (exdateFromList != null && exdateFromList.length() > 0) {
                cv.put(
                        CalendarContract.Events.EXDATE, exdateFromList);
            }
        }

        // End and duration use durationTzid, the DTEND zone, while DTSTART used tzid.
        putDurationAndDtend(event, isRecurring, isAllDay, durationTzid, dtstart, cv);

        // Written as 1 or 0 on every row, so a later update also clears a previous all-day flag.
        cv.put(CalendarContract.Events.ALL_DAY, isAllDay ? 1 : 0);
        // Only ever set to 1; a false value leaves the column out of the values.
        if (containsOriginalAllDay) {
            cv.put(CalendarContract.Events.ORIGINAL_ALL_DAY, 1);
        }

        String organizer = CalDavHelper.getOrganizer(event);
        // Exceptions never get ORGANIZER from here; parseAndCommitEvents may still fill it in from
        // an attendee marked as organizer.
        if (organizer != null && !isRecurrenceCopy) {
            cv.put(CalendarContract.Events.ORGANIZER, organizer);
        }

        // An explicit status property with BUSY, FREE or TENTATIVE, ignoring case, takes
        // precedence. Otherwise the TRANSP property decides, and anything but TRANSPARENT gives BUSY.
        String availability = CalDavHelper.getPropertyValue(event, "X-YAHOO-EVENT-STATUS");
        int av = -1;
        if ((availability != null) && (!availability.isEmpty())) {
            if (availability.equalsIgnoreCase("BUSY")) {
                av = CalendarContract.Events.AVAILABILITY_BUSY;
            } else if (availability.equalsIgnoreCase("FREE")) {
                av = CalendarContract.Events.AVAILABILITY_FREE;
            } else if (availability.equalsIgnoreCase("TENTATIVE")) {
                av = CalendarContract.Events.AVAILABILITY_TENTATIVE;
            }
        }

        // Example: TRANSP:TRANSPARENT with no status property gives AVAILABILITY_FREE, and a
        // status value such as "MAYBE" also falls through to TRANSP. A missing TRANSP gives
        // AVAILABILITY_BUSY.
        if (av == -1) {
            Transp availabilityProp = event.getTransparency();
            av = Transp.TRANSPARENT.equals(availabilityProp) ? CalendarContract.Events.AVAILABILITY_FREE :
                    CalendarContract.Events.AVAILABILITY_BUSY;
        }

        cv.put(CalendarContract.Events.AVAILABILITY, av);

        // Always set, which tells the provider that the attendee list for this event is complete.
        cv.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        String accessClass = CalDavHelper.getPropertyValue(event, "CLASS");

        // The comparison is case-sensitive: PRIVATE and PUBLIC map directly, while CONFIDENTIAL
        // and any other value, lowercase "private" included, give ACCESS_DEFAULT. Without a CLASS
        // property ACCESS_LEVEL is left out, so an update keeps the stored value.
        if (accessClass != null) {
            if (accessClass.equals("PRIVATE")) {
                cv.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
            } else if (accessClass.equals("PUBLIC")) {
                cv.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PUBLIC);
            } else if (accessClass.equals("CONFIDENTIAL")) {
                cv.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
            }else {
                cv.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
            }
        }
        return cv;
    }

    /**
     * Delegates with hasAllDayOriginal false, so the Events DTSTART and DTEND columns are read
     * rather than the instance BEGIN and END.
     */
    private static Pair<VEvent, VTimeZone> readEvent(Cursor cursor, ContentResolver contentResolver,
                                               String masterTzid, String parentTzid,
                                               ArrayList<Long> localEntryIdList, IcalEvent ret,
                                               boolean forICal, boolean isGinger) {
        return readEventDetails(cursor, contentResolver, masterTzid, parentTzid,
                localEntryIdList, ret, forICal, isGinger, false);
    }

    /**
     * Builds one VEvent from the cursor's current row and returns it together with the VTIMEZONE
     * built for it. The VTIMEZONE is null when the row shares masterTzid or its zone is unknown.
     * For a cancelled exception it returns null. It also writes into ret (title, organizer,
     * timeZone, exDates, excludedExDates, spans, components, and possibly method) and queries the
     * row's attendees and reminders by id.
     */
    private static Pair<VEvent, VTimeZone> readEventDetails(Cursor cursor, ContentResolver contentResolver,
                                                      String masterTzid,String parentTzid,
                                             ArrayList<Long> localEntryIdList, IcalEvent ret,
                                             boolean forICal, boolean isGinger, boolean hasAllDayOriginal) {
        VEvent vevent = new VEvent();

        long id = cursor.getLong(EVENT_INDEX_ID);
        String calOwner;

        // A null account name becomes an empty string, so the later equalsIgnoreCase calls on
        // calOwner cannot throw.
        if (cursor.isNull(EVENT_INDEX_ACCOUNT_NAME)) {
            calOwner = "";
        } else {
            calOwner = cursor.getString(EVENT_INDEX_ACCOUNT_NAME);
        }

        // Each row id is recorded before any early return, cancelled instances included.
        localEntryIdList.add(id);

        String subject= null;
        if (!cursor.isNull(EVENT_INDEX_TITLE)) {
            subject = cursor.getString(EVENT_INDEX_TITLE);
            Summary summaryProperty = new Summary(subject);
            vevent.getProperties().add(summaryProperty);
            // IcalEvent keeps the title in description and the organizer in summary; the invite
            // code reads them there as the subject and the reply recipient.
            ret.description = subject;
        }

        // Copied as plain text with no change.
        if (!cursor.isNull(EVENT_INDEX_DESCRIPTION)) {
            vevent.getProperties().add(new Description(cursor.getString(EVENT_INDEX_DESCRIPTION)));
        }

        String organizerId = null;

        if (!cursor.isNull(EVENT_INDEX_ORGANIZER)) {
            organizerId = cursor.getString(EVENT_INDEX_ORGANIZER);
            ret.summary = organizerId;
        }

        // Starts as the master's TZID so that a row in the same zone reuses it without building
        // another VTIMEZONE.
        String icalTz = masterTzid;
        String tzid = cursor.getString(EVENT_INDEX_EVENT_TIMEZONE);
        VTimeZone builtTz = null;
        TimeZone timeZone = null;
        Logger2.v(TAG, "getOneEventFromDb(): tzid: %s masterTzid: %s", tzid, masterTzid);

        // The timezone component is built only when the row's zone differs from the master's.
        // Otherwise the zone is still looked up for the times, builtTz stays null and icalTz
        // keeps the master's TZID.
        if (masterTzid == null || !masterTzid.equalsIgnoreCase(tzid)) {
            // Zone lookup through a freshly created iCal4j registry. When the provider's id is
            // unknown, icalTz becomes null, and DTSTART, RECURRENCE-ID and DTEND then get no TZID
            // parameter.
            timeZone = TimeZoneRegistryFactory.getInstance().createRegistry().
                    getTimeZone(tzid);
            if (timeZone != null) {
                builtTz = timeZone.getVTimeZone();
                icalTz = builtTz.getTimeZoneId().getValue();
            } else {
                Logger2.w(TAG, "TimeZoneRegistry unable to match tzid: '%s'", tzid);
                icalTz = null;
            }
        } else {
            // Same zone as the master: the TimeZone object is still needed to place the DateTime
            // values, but no VTIMEZONE is built.
            timeZone = TimeZoneRegistryFactory.getInstance().createRegistry().
                    getTimeZone(tzid);
        }

        Logger2.v(TAG, "getOneEventFromDb(): After Check: tzid: %s icsTzid: %s",
                tzid, icalTz);

        // ALL_DAY must be exactly 1; any other value produces a timed DTSTART.
        boolean isAllDay = cursor.getInt(EVENT_INDEX_ALL_DAY) == 1;

        DtStart dtstart;
        if (isAllDay) {
            long startMillis = hasAllDayOriginal ?
                    cursor.getLong(INSTANCE_INDEX_BEGIN) :
                    cursor.getLong(EVENT_INDEX_DTSTART);
            // All-day rows are stored at UTC midnight, so the date-only value is built straight
            // from the millis.
            dtstart = new DtStart(new net.fortuna.ical4j.model.Date(startMillis));
            Logger2.v(TAG, "getOneEventFromDb(): dtstart based on allDay: %s", dtstart);
        } else {
            long startMillis = hasAllDayOriginal ?
                    cursor.getLong(INSTANCE_INDEX_BEGIN) :
                    cursor.getLong(EVENT_INDEX_DTSTART);
            dtstart = new DtStart(new DateTime(startMillis));
            // The TZID parameter is replaced with icalTz so it matches the VTIMEZONE id.
            // ret.timeZone is overwritten by each timed row that has a zone, so the last such
            // row's value is the one kept.
            dtstart.setTimeZone(timeZone);
            if (icalTz != null) {
                TzId tzParam = new TzId(icalTz);
                ret.timeZone = tzParam;
                if (!TimeZoneUtils.isUtcAlias(icalTz)) {
                    dtstart.getParameters().replace(tzParam);
                } else {
                    Logger2.v(TAG, "getOneEventFromDb(): setting UTC true for dtstart");
                    dtstart.setUtc(true);
                }
            }
            Logger2.v(TAG, "getOneEventFromDb(): dtstart: %s", dtstart);
        }

        vevent.getProperties().add(dtstart);

        if (!cursor.isNull(EVENT_INDEX_LOCATION)) {
            vevent.getProperties().add(new Location((cursor.getString(EVENT_INDEX_LOCATION))));
        }

        // Recurrence data is read only from ordinary Events rows. A row with RRULE is a master,
        // and a row without RRULE but with ORIGINAL_INSTANCE_TIME is an exception.
        if (!hasAllDayOriginal) {
            if (!cursor.isNull(EVENT_INDEX_RRULE)) {
                try {
                    vevent.getProperties().add(new RRule(
                            cursor.getString(EVENT_INDEX_RRULE)));
                } catch (ParseException pe) {
                    // A rule that fails to parse is logged and left out, but the EXDATE handling
                    // below still runs for the row.
                    Logger2.w(TAG, pe, "Failed to parse rrule %s",
                            cursor.getString(EVENT_INDEX_RRULE)
                    );
                }


                if (!cursor.isNull(EVENT_INDEX_EXDATE)) {
                    String exdate = cursor.getString(EVENT_INDEX_EXDATE);
                    // The provider keeps EXDATE as a comma list in UTC; each entry is converted to
                    // icalTz before it is collected in ret.exDates.
                    String[] timeStrings = exdate.split(",");
                    for (String str : timeStrings) {
                        ret.exDates.add(CalDavHelper.convertTimezone(str, "UTC", icalTz));
                    }
                }
            } else {
                // Builds RECURRENCE-ID from the original instance time: a date-only value when the
                // master was all-day, otherwise a DateTime in the row's zone with a TZID parameter
                // or the UTC flag.
                if (!cursor.isNull(EVENT_INDEX_ORIGINAL_INSTANCE_TIME)) {
                    DateProperty recurrenceIdProperty;
                    if (cursor.getInt(EVENT_INDEX_ORIGINAL_ALL_DAY) == 1) {
                        recurrenceIdProperty = new RecurrenceId(new net.fortuna.ical4j.model.Date(
                                cursor.getLong(EVENT_INDEX_ORIGINAL_INSTANCE_TIME)));
                    } else {
                        DateTime originalTime = new DateTime(cursor.getLong(EVENT_INDEX_ORIGINAL_INSTANCE_TIME));
                        originalTime.setTimeZone(timeZone);
                        RecurrenceId recurrenceId = new RecurrenceId(originalTime);
                        if (icalTz != null) {
                            if (!TimeZoneUtils.isUtcAlias(icalTz)) {
                                recurrenceId.getParameters().replace(new TzId(icalTz));
                            } else {
                                Logger2.v(TAG, "getOneEventFromDb(): setting UTC true for recurrence-id");
                                recurrenceId.setUtc(true);
                            }
                        }
                        recurrenceIdProperty = recurrenceId;
                    }

                    // Status 2 is CalendarContract's STATUS_CANCELED. Such an instance is not sent
                    // as its own VEvent: its RECURRENCE-ID value becomes an exclusion date of the
                    // series, and null is returned before attendees and reminders are queried.
                    if (cursor.getInt(EVENT_INDEX_STATUS) == 2) { // canceled instance
                        ret.exDates.add(recurrenceIdProperty.getValue());
                        return null;
                    } else {
                        vevent.getProperties().add(recurrenceIdProperty);
                        // Records the value so that a kept exception is not also listed as an
                        // exclusion.
                        ret.excludedExDates.add(recurrenceIdProperty.getValue());
                    }
                }
            }
        }

        // A positive end becomes DTEND. Otherwise the DURATION column is used: with forICal it is
        // turned into a DTEND, and without forICal it is copied as a DURATION property. A row with
        // neither gets no end at all.
        long endMillis = hasAllDayOriginal ? cursor.getLong(INSTANCE_INDEX_END) :
                cursor.getLong(EVENT_INDEX_DTEND);
        if (endMillis > 0) {
            addDtEnd(endMillis, isAllDay,icalTz, vevent, timeZone);

        } else {
            String durationStr = cursor.getString(EVENT_INDEX_DURATION);
            Logger2.v(TAG, "getOneEventFromDb(): duration: %s", durationStr);

            if(durationStr != null ) {
                Duration vduration = new Duration();
                vduration.setValue(durationStr);

                if(forICal) {
                    // endMillis is not positive here, and getTime returns dtstart's date advanced
                    // by the duration. Example: DURATION PT1H with a start at S millis gives a
                    // DTEND of S + 3,600,000.
                    endMillis += (vduration.getDuration().getTime(dtstart.getDate())).getTime();
                    Logger2.v(TAG, "getOneEventFromDb(): Sending Yahoo DTEND: %d", endMillis);
                    addDtEnd(endMillis, isAllDay,icalTz, vevent, timeZone);
                }else {
                    Logger2.v(TAG, "getOneEventFromDb(): Adding Duration");
                    vevent.getProperties().add(vduration);
                }
            }
        }

        // Maps availability to TRANSP: BUSY gives OPAQUE, FREE gives TRANSPARENT, TENTATIVE gives
        // OPAQUE, and any other value gives TRANSPARENT. With forICal, two extra status properties
        // carry BUSY, FREE or TENTATIVE with the same value. A null column adds none of these.
        if (!cursor.isNull(EVENT_INDEX_AVAILABILITY)) {
            int availability = cursor.getInt(EVENT_INDEX_AVAILABILITY);
            Transp transp;
            YahooEventStatus yAvail = null;

            switch (availability) {
                case CalendarContract.Events.AVAILABILITY_BUSY:
                    transp = Transp.OPAQUE;
                    if (forICal) {
                        yAvail = YahooEventStatus.BUSY;
                    }
                    break;
                case CalendarContract.Events.AVAILABILITY_FREE:
                    transp = Transp.TRANSPARENT;
                    if (forICal) {
                        yAvail = YahooEventStatus.FREE;
                    }
                    break;
                case CalendarContract.Events.AVAILABILITY_TENTATIVE:
                    transp = Transp.OPAQUE;
                    if (forICal) {
                    yAvail = YahooEventStatus.TENTATIVE;
                        }
                    break;
                default:
                    transp = Transp.TRANSPARENT;
                    if (forICal) {
                        yAvail = YahooEventStatus.FREE;    }
            }

            vevent.getProperties().add(transp);
            if(forICal) {
                vevent.getProperties().add(yAvail);
                vevent.getProperties().add(new YahooUserStatus(yAvail.getValue()));
            }
        }

        // The UID is taken from the parentTzid argument. loadEventStateDetailed passes the same
        // value for every row, so the master and its exceptions share one UID.
        vevent.getProperties().add(new Uid(parentTzid));

        // ACCESS_PRIVATE gives CLASS:PRIVATE; PUBLIC and CONFIDENTIAL both give CLASS:PUBLIC;
        // ACCESS_DEFAULT adds no CLASS.
        int accessLevel = cursor.getInt(EVENT_INDEX_ACCESS_LEVEL);
        if (accessLevel == CalendarContract.Events.ACCESS_PRIVATE) {
            vevent.getProperties().add(Clazz.PRIVATE);
        } else if (accessLevel == CalendarContract.Events.ACCESS_PUBLIC || accessLevel == CalendarContract.Events.ACCESS_CONFIDENTIAL) {
            vevent.getProperties().add(Clazz.PUBLIC);
        }

        // Queries the attendees of this row's own id, so each exception carries its own attendee
        // list.
        Cursor attendeeCursor =  contentResolver.query(CalendarContract.Attendees.CONTENT_URI,
                ATTENDEE_PROJECTION, CalendarContract.Attendees.EVENT_ID + "=?",
                new String[] {"" + id}, null);

        ArrayList<Property> attendees = new ArrayList<>();
        if (attendeeCursor.moveToFirst()) {
            do {
                String attEmail = attendeeCursor.getString(ATTENDEE_INDEX_EMAIL);
                String attName = attendeeCursor.getString(ATTENDEE_INDEX_NAME);
                int attStatus = attendeeCursor.getInt(ATTENDEE_INDEX_STATUS);
                int attRole = attendeeCursor.getInt(ATTENDEE_INDEX_TYPE);


                // The attendee whose email equals the row's organizer, ignoring case, becomes the
                // ORGANIZER property with its name as CN. It is not added as an ATTENDEE, a span
                // or a component.
                if (organizerId != null && organizerId.equalsIgnoreCase(attEmail)) {
                    URI organizerAdd = URI.create("mailto:" + attEmail);
                    Property prop = new Organizer(organizerAdd);
                    if (attName != null && !attName.isEmpty()) {
                        prop.getParameters().add(new Cn(attName));
                    }
                    vevent.getProperties().add(prop);
                } else {
                    // Other attendees are kept as text spans and as ATTENDEE properties carrying
                    // ROLE, CN, PARTSTAT and RSVP=TRUE.
                    ret.addSpan(new TextSpan(attEmail, attRole, attStatus));


                    URI attendeeAdd = URI.create("mailto:" + attEmail);


                    Property prop = new Attendee(attendeeAdd);

                    Role roleParameter = CalDavHelper.roleParameter(attRole);

                    if (roleParameter != null) {
                        prop.getParameters().add(roleParameter);
                    }

                    if (attName != null && !attName.isEmpty()) {
                        prop.getParameters().add(new Cn(attName));
                    }

                    // Status 2 is CalendarContract's ATTENDEE_STATUS_DECLINED. With isGinger, when
                    // the account owner is an attendee who has not declined, the method becomes
                    // NONE.
                    if (isGinger && calOwner.equalsIgnoreCase(attEmail) && attStatus != 2) {
                        ret.method = IcalEvent.ItipMethod.NONE;
                    }


                    PartStat partstatParam = CalDavHelper.partStatParameter(attStatus);

                    if (partstatParam != null) {
                        prop.getParameters().add(partstatParam);
                    }

                    prop.getParameters().add(new Rsvp(Boolean.TRUE));


                    // The owner's own ATTENDEE is also placed in ret.components. Every
                    // non-organizer attendee, the owner included, goes into the list handed to
                    // addComponents after the loop.
                    if (calOwner.equalsIgnoreCase(attEmail)) {
                        ret.components.add(prop);
                    }
                    attendees.add(prop);
                }
            } while (attendeeCursor.moveToNext());

            ret.addComponents(attendees);
            // When no attendee row matched the organizer, a bare ORGANIZER without CN is built
            // from the ORGANIZER column. This happens only inside the attendee branch, so a row
            // with no attendees gets no ORGANIZER property.
            if (vevent.getProperties().getProperty("ORGANIZER") == null) {
                // there is no organizer sent so add the default one.
                if (organizerId != null && !organizerId.isEmpty()) {
                    URI organizerAdd = URI.create("mailto:" + organizerId);
                    Organizer prop = new Organizer(organizerAdd);
                    vevent.getProperties().add(prop);
                }
            }
        }
        attendeeCursor.close();


        // Each provider reminder becomes a VALARM whose trigger is a negative duration before
        // START.
        Cursor reminderCursor = contentResolver.query(CalendarContract.Reminders.CONTENT_URI,
                new String[]{
                        CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD
                }, CalendarContract.Reminders.EVENT_ID + "=?", new String[]{"" + id}, null);
        if (reminderCursor.moveToFirst()) {

            do {
                int minutes = reminderCursor.getInt(0);

                // Splits the minutes into days, hours and minutes. Example: 1500 gives mins 0 and
                // totalHours 25, so hours 1 and days 1, which is Dur(1, 1, 0, 0), negated to a
                // trigger one day and one hour before the start.
                int mins = minutes % 60;

                int totalHours = (minutes - mins) / 60;
                int hours = totalHours % 24;

                int days = (totalHours - hours) / 24;

                Dur reminderValue=
                        new Dur(days, hours, mins, 0);

                Component alarm = new VAlarm();

                Dur triggerValueProper = reminderValue.negate();

                Property triggerProper = new Trigger(triggerValueProper);

                triggerProper.getParameters().add(Related.START);

                alarm.getProperties().add(triggerProper);

                // The reminder METHOD column picks the alarm action.
                alarm.getProperties().add(busyTypeFromStatus(reminderCursor.getInt(1)));

                // The description is the event title followed by the minute count, e.g. " in 15
                // minutes.".
                alarm.getProperties().add(new Description(TextUtils.concat(subject, String.format(" in %d minutes.", minutes)).toString()));

                // A new random alarm id is generated on every export, so the same reminder gets a
                // different X-WR-ALARMUID each time.
                String alarmUUID = UUID.randomUUID().toString();

                alarm.getProperties().add(new XProperty("X-WR-ALARMUID", alarmUUID));

                vevent.getAlarms().add(alarm);

            } while (reminderCursor.moveToNext());

        }
        reminderCursor.close();
        // builtTz is null when the row shares the master's zone or the registry did not know it;
        // the caller then adds no VTIMEZONE.
        return new Pair<>(vevent, builtTz);
    }


    /**
     * Replaces an event's attendees through batch operations. With a positive eventId it first
     * deletes every attendee row of that event and then inserts the given ones. With eventId 0 or
     * less there is no delete, and each insert takes EVENT_ID from the result of operation
     * backRefIdx in the same batch. A null list yields only the delete, if any.
     */
    public static ArrayList<ContentProviderOperation> buildAttendeeOps(List<ContentValues> attendees,
                long eventId, Account account, int backRefIdx) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<>();
        if (eventId > 0) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(appendAccountParams(
                            CalendarContract.Attendees.CONTENT_URI, account));
            builder.withSelection(CalendarContract.Attendees.EVENT_ID + "=?",
                    new String[]{"" + eventId});
            opList.add(builder.build());
        }

        if (attendees == null) {
            return opList;
        }

        for (ContentValues attendee : attendees) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(appendAccountParams(
                            CalendarContract.Attendees.CONTENT_URI, account));

            // For new events this literal value is superseded: the back reference below is
            // resolved when the batch is applied and written over it.
            builder.withValue(CalendarContract.Attendees.EVENT_ID, "" + eventId);

            if (eventId <= 0) {
                builder.withValueBackReference(CalendarContract.Attendees.EVENT_ID,
                        backRefIdx);
            }

            // The attendee's own values are added after EVENT_ID; if they contain that key, theirs
            // win.
            builder.withValues(attendee);
            opList.add(builder.build());
        }
        return opList;
    }

    /**
     * Returns the {@link ContentProviderOperation} required to insert a new event record.
     */
    public static ArrayList<ContentProviderOperation> buildInsertEventOps(
            ContentResolver contentResolver,
            ContentValues cv, List<ContentValues> attendees,
            List<ContentValues> reminders,
            Account account, int backRefIdx, long originalId) {

        // An exception is recognised by ORIGINAL_INSTANCE_TIME. It is linked to its master through
        // ORIGINAL_ID: the given originalId when positive, otherwise the result of operation 0 in
        // the batch. In parseAndCommitEvents operation 0 is the master insert when no existing
        // event is being replaced, because sortVevents puts masters first.
        boolean isNewExcept = cv.containsKey(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
        ArrayList<ContentProviderOperation> opList = new ArrayList<>();
        // withYieldAllowed lets the provider end a transaction at this event's boundary during a
        // long batch.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(appendAccountParams(
                        CalendarContract.Events.CONTENT_URI, account))
                .withValues(cv)
                .withYieldAllowed(true);

        if (isNewExcept) {
            if (originalId > 0) {
                builder.withValue(CalendarContract.Events.ORIGINAL_ID,
                        originalId);
            } else {
                builder.withValueBackReference(CalendarContract.Events.ORIGINAL_ID,
                        0);
            }
        }

        opList.add(builder.build());

        // eventId 0 makes attendee and reminder inserts use the back reference backRefIdx, which
        // the caller sets to the index this event insert will occupy in the combined batch.
        opList.addAll(buildAttendeeOps(attendees, 0, account,
                backRefIdx));

        opList.addAll(buildReminderOps(reminders, 0, account,
                backRefIdx));

        return opList;
    }

    /**
     * Same replace pattern as buildAttendeeOps: a delete of all reminders when eventId is
     * positive, then one insert per non-null entry, using a back reference when eventId is 0 or
     * less. A null or empty list yields only the delete.
     */
    public static ArrayList<ContentProviderOperation> buildReminderOps(List<ContentValues> reminders,
                                                                       long eventId, Account account, int backRefIdx) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<>();
        if (eventId > 0) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newDelete(appendAccountParams(
                            CalendarContract.Reminders.CONTENT_URI, account));
            builder.withSelection(CalendarContract.Reminders.EVENT_ID + "=?",
                    new String[]{"" + eventId});
            opList.add(builder.build());
        }

        if (reminders == null || reminders.isEmpty()) {
            return opList;
        }

        for (ContentValues reminder : reminders) {
            // Null entries are skipped rather than inserted as empty rows.
            if (reminder == null) {
                continue;
            }
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(appendAccountParams(
                            CalendarContract.Reminders.CONTENT_URI, account));

            builder.withValue(CalendarContract.Reminders.EVENT_ID, "" + eventId);

            if (eventId <= 0) {
                builder.withValueBackReference(CalendarContract.Reminders.EVENT_ID,
                        backRefIdx);
            }

            builder.withValues(reminder);
            opList.add(builder.build());
        }
        return opList;
    }

    /**
     * Orders VEVENTs for insertion: recurring masters (RRULE or RDATE) at the front, each later
     * master ahead of earlier ones, and exceptions after them in their original order. Events that
     * neither recur nor carry a RECURRENCE-ID are dropped. Exception RECURRENCE-IDs are appended
     * to recurrenceids. The returned array keeps the original length, so dropped events leave
     * trailing nulls; for example master, exception, plain event gives [master, exception, null].
     */
    public static VEvent[] sortVevents(net.fortuna.ical4j.model.Calendar calendar, ArrayList<String> recurrenceids) {
        ComponentList vevents = calendar.getComponents().getComponents("VEVENT");
        VEvent[] sorted = new VEvent[vevents.size()];

        // A lone VEVENT is returned as it is, even when it neither recurs nor is an exception, and
        // its RECURRENCE-ID is not added to recurrenceids.
        if(vevents.size()==1) {
            sorted[0] = (VEvent) vevents.get(0);
            return sorted;
        }

        List<VEvent> parsed = new ArrayList<>(sorted.length);
        // recurring master events go first, exceptions after them; other events are skipped
        for (VEvent event : (Iterable<VEvent>) vevents) {
            String recur_id =  CalDavHelper.getPropertyValue(event, "RECURRENCE-ID");
            if (!(recur_id == null || recur_id.isEmpty())) {
                recurrenceids.add(recur_id);
                parsed.add(event);
                continue;
            } else {
                if (TextUtils.isEmpty(CalDavHelper.getPropertyValue(event, "RRULE")) &&
                        TextUtils.isEmpty(CalDavHelper.getPropertyValue(event, "RDATE"))) {
                    continue;
                } else {
                    parsed.add(0, event);
                }
            }
        }

        // toArray fills the existing array because it is large enough; the unused slots stay null.
        return parsed.toArray(sorted);
    }

    /**
     * Writes a parsed calendar into the provider as one batch. Masters are processed before their
     * exceptions, so each exception can reuse the master's all-day flag and DTSTART and can be
     * linked by back reference. vCalRaw is stored as the sync id and hash as SYNC_DATA1. A
     * ParseException stops everything before the batch is applied. Batch failures are only logged,
     * and the method returns normally either way.
     */
    public static void parseAndCommitEvents(ContentResolver contentResolver, String vCalRaw,
                                             String hash, net.fortuna.ical4j.model.Calendar icalendar, Account account,
                                             long calendarId,
                                             long existingEventId, boolean justdated,
                                             List<Long> localEntryIdList, boolean isInverse) {
        try {
            ArrayList<String> recurrenceids = new ArrayList<>();

            // recurrenceids is filled here and passed to every toContentValues call, where it
            // turns into EXDATE entries of recurring events.
            VEvent[] eventsToAdd = sortVevents(icalendar, recurrenceids);
            // Maps the calendar's timezone ids to resolved timezone ids
            HashMap<String, String> vTimezones = TimeZoneUtils.mapVTimezonesToOlson(icalendar);

            // Existing exceptions of the event are deleted up front and recreated from the
            // incoming data, so a resent exception is not added twice. This delete is the first
            // operation of the batch, so it takes effect only when the batch is applied.
            ArrayList<ContentProviderOperation> opList = new ArrayList<>();
            if (existingEventId > 0) {
                opList.add(ContentProviderOperation.newDelete(
                        appendAccountParams(CalendarContract.Events.CONTENT_URI, account))
                        .withSelection(CalendarContract.Events.ORIGINAL_ID + "=?",
                                new String[]{"" + existingEventId})
                        .build());
            }

            // State carried from event to event: resetDtstart becomes true once a recurring event
            // has been queued, and isAllDay and dtstart then hold that event's all-day flag and
            // DTSTART for the exceptions that follow.
            boolean resetDtstart = false;
            boolean isAllDay = false;
            DtStart dtstart = null;
            for (VEvent event : eventsToAdd) {
                // sortVevents leaves a trailing null for each event it left out.
                if (event == null) {
                    continue;
                }

                Logger2.v(TAG, "parseAndCommitEvents(). Event: \n%s",
                        event);

                // existingEventId is passed to every event, so a non-exception event gets _ID and
                // is updated. Exceptions never get _ID and are inserted again, after the up-front
                // delete.
                ContentValues cv = toContentValues(event, vCalRaw, hash,
                        calendarId, recurrenceids, existingEventId, vTimezones,
                        isAllDay, dtstart);

                // Before any recurring master has been processed, an exception's link columns are
                // removed, and the row is stored as a standalone event with no ORIGINAL_ID.
                if (!resetDtstart) {
                    cv.remove(CalendarContract.Events.ORIGINAL_SYNC_ID);
                    cv.remove(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
                }
                List<ContentValues> attendees = CalDavHelper.getAttendees(event);
                // When toContentValues set no organizer, which is always the case for exceptions,
                // the first attendee whose relationship is ORGANIZER and who has an email supplies
                // it.
                if (!cv.containsKey(CalendarContract.Events.ORGANIZER) && attendees != null) {
                    // without an organizer, use the attendee marked as organizer
                    for (ContentValues ctv : attendees) {
                        if (ctv.containsKey(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP) &&
                                ctv.getAsInteger(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP)
                                        == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER &&
                                ctv.containsKey(CalendarContract.Attendees.ATTENDEE_EMAIL)) {
                            cv.put(CalendarContract.Events.ORGANIZER,
                                    ctv.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL));
                            break;
                        }
                    }

                    if (!cv.containsKey(CalendarContract.Events.ORGANIZER)) {
                        // Full sync ids are logged only at verbose level; otherwise just their
                        // hashCode is written.
                        if (Logger2.isLoggable(TAG, Log.VERBOSE)) {
                            Logger2.v(TAG, "No organizer set for event with sync id %s", vCalRaw);
                        } else if (vCalRaw != null) {
                            Logger2.w(TAG, "No organizer set for event with sync id %d", vCalRaw.hashCode());
                        } else {
                            Logger2.w(TAG, "No organizer set for event with null sync id");
                        }
                    }
                }


                /*
                 * On an inverse sync of a known local event without an alarm,
                 * a single incoming reminder is dropped.
                 */
                List<ContentValues> reminders = CalDavHelper.getReminders(event);
                if (cv.containsKey(CalendarContract.Events._ID)) {
                    // All of these must hold before the single incoming reminder is dropped:
                    // justdated, isInverse, exactly one reminder, a non-empty localEntryIdList
                    // containing this id, and no alarm on the stored event. The replace operations
                    // still delete the existing reminders and then insert none.
                    if (justdated && isInverse && reminders.size() == 1 &&
                            localEntryIdList != null && localEntryIdList.size() > 0) {
                        Long eventId = cv.getAsLong(CalendarContract.Events._ID);
                        if (localEntryIdList.contains(eventId) &&
                                !hasAlarm(contentResolver, eventId)) {
                            Logger2.i(TAG, "ignoring default reminder update from google");
                            reminders.clear();
                        }
                    }

                    // The update targets existingEventId, which equals the _ID toContentValues
                    // set. Attendee and reminder ops then use the positive id, not back
                    // references.
                    opList.addAll(buildUpdateEventOps(contentResolver, cv,
                            attendees, reminders, existingEventId, account, opList.size()));
                } else {
                    // opList.size() is the index this event insert will take, so its attendee and
                    // reminder inserts refer back to it. existingEventId becomes ORIGINAL_ID when
                    // it is positive.
                    opList.addAll(buildInsertEventOps(contentResolver, cv,
                            attendees, reminders, account, opList.size(), existingEventId));
                }

                // Only a recurring event updates the carried state. Its all-day flag and DTSTART
                // become containsOriginalAllDay and recurrenceId for the later exceptions, and
                // resetDtstart stops their link columns from being stripped.
                if (cv.containsKey(CalendarContract.Events.RRULE) ||
                        cv.containsKey(CalendarContract.Events.RDATE)){
                    if (cv.containsKey(CalendarContract.Events.ALL_DAY) &&
                            cv.getAsInteger(CalendarContract.Events.ALL_DAY) != null) {
                        isAllDay = cv.getAsInteger(CalendarContract.Events.ALL_DAY) == 1;
                    }
                    if (cv.containsKey(CalendarContract.Events.DTSTART)) {
                        dtstart = event.getStartDate();
                    }
                    resetDtstart = true;
                }
            }
            try {
                // All queued deletes, updates and inserts are applied together under the calendar
                // authority.
                contentResolver.applyBatch(CalendarContract.AUTHORITY, opList);
            } catch (RemoteException | OperationApplicationException e) {
                Logger2.e(TAG, e, "Error while applying batch");
            }

        } catch (ParseException e) {
            Logger2.e(TAG, e, "Error while parsing event");
        }
    }

    /**
     * Finds a zone id for propName: the property's TZID parameter, or defaultTzid when there is no
     * parameter. An id equal to a Java TimeZone id, ignoring case, is returned as written; for
     * example "utc" matches "UTC" and comes back as "utc". A null, empty or "Customized Time Zone"
     * id gives the device's current zone. Any other id goes through resolveTzid with error false,
     * which also ends at the current zone when nothing matches.
     */
    protected static String resolveTimeZone(VEvent event, HashMap<String, String> vTimezones,
                                            String defaultTzid, String propName) {
        String tzidRaw = defaultTzid;
        Property dtstartProp = event.getProperty(propName);
        if (dtstartProp != null) {
            Content tz = dtstartProp.getParameter("TZID");
            if (tz != null) {
                tzidRaw = tz.getValue();
            }
        }
        String tzid = null;
        if (!TextUtils.isEmpty(tzidRaw)) {
            // check if it is a valid Java TimeZone
            String[] availableIDs = java.util.TimeZone.getAvailableIDs();
            for (String availableID : availableIDs) {
                if (tzidRaw.equalsIgnoreCase(availableID)) {
                    return tzidRaw;
                }
            }
        }
        if (tzidRaw == null || tzidRaw.isEmpty() ||
                tzidRaw.equalsIgnoreCase("Customized Time Zone")) {
            tzid = Time.getCurrentTimezone();
            Logger2.v(TAG, "Could not find %s tzid, using current timezone: %s", propName, tzid);
        } else {
            tzid = resolveTzid(vTimezones, tzidRaw, false);
        }
        return tzid;
    }

    /**
     * Deletes an event, its exceptions and the attendee and reminder rows of each. The ids are
     * collected first and the cursor closed, then individual delete calls are issued per id rather
     * than one batch. With an account, each delete goes through the sync-adapter URI.
     */
    public static void deleteEventAndChildren(ContentResolver cr, long id, Account account) {
        ArrayList<Long> instancesId = new ArrayList<>();
        Uri calendarUri;
        // Retrieve the event and its exceptions
        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{
                CalendarContract.Events._ID},
                CalendarContract.Events._ID + "=? OR " +
                        CalendarContract.Events.ORIGINAL_ID + "=?",
                new String[]{"" + id, "" + id}, null);

        if (cursor.moveToFirst()) {
            do {
                instancesId.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (Long instanceId : instancesId) {
            calendarUri = appendAccountParams(CalendarContract.Events.CONTENT_URI, account);
            cr.delete(ContentUris.withAppendedId(calendarUri, instanceId),
                    null, null);

            calendarUri = appendAccountParams(CalendarContract.Attendees.CONTENT_URI, account);
            cr.delete(calendarUri,
                    CalendarContract.Attendees.EVENT_ID + "=?", new String[]{
                            Long.toString(instanceId)});

            calendarUri = appendAccountParams(CalendarContract.Reminders.CONTENT_URI, account);
            cr.delete(calendarUri,
                    CalendarContract.Reminders.EVENT_ID + "=?", new String[]{Long.toString(instanceId)});
        }
    }

    /**
     * Fills DURATION for recurring events and DTEND for non-recurring ones, as the calendar
     * provider requires. With DTEND present, the end comes from computeDtEnd. Without it, a
     * non-recurring event uses dtstart plus the parsed DURATION, or dtstart itself when parsing
     * fails. With neither DTEND nor DURATION, a one-day span is assumed. A recurring event that
     * has DURATION keeps it and never gets a computed one.
     */
    protected static void putDurationAndDtend(VEvent event,
                                          boolean isRecurring,boolean isAllDay,
                                          String tzid, long dtstart, ContentValues cv) {
        Dur durationValue;
        String duration = CalDavHelper.getPropertyValue(event, "DURATION");

        if (duration != null) {
            if(isRecurring) {
                Logger2.v(TAG, "getIcsEventAsContentValue(): putting duration from " +
                        "ICalUtils Property Value: %s", duration);
                cv.put(CalendarContract.Events.DURATION, duration);
            }
        }
        String icalTime = CalDavHelper.getPropertyValue(event, "DTEND");
        if (icalTime != null) {
            long endMillis = computeDtEnd(isAllDay, tzid, dtstart, icalTime);
            long tmpDtEnd;

            // Only a non-recurring event stores the end time directly.
            if (!isRecurring) {
                tmpDtEnd = endMillis;
                cv.put(CalendarContract.Events.DTEND, tmpDtEnd);
            }

            // A recurring event without DURATION gets one derived from the span; for example a
            // DTEND one hour after the start gives a Dur covering one hour, stored as its string
            // form.
            if ((duration == null || duration.isEmpty()) && isRecurring){
                durationValue =new Dur(
                        new Date(dtstart), new Date(endMillis));
                Logger2.v(TAG, "getIcsEventAsContentValue(): putting duration based on dtstart and " +
                        "dtend: %s dtstart: %d dtend: %d", durationValue, dtstart, endMillis);
                cv.put(CalendarContract.Events.DURATION, durationValue.toString());
            }
        } else {
            if (!isRecurring && duration != null) {
                DurationParser dp = new DurationParser();
                try {
                    dp.parse(duration);
                    // The parsed length from DurationParser is added to dtstart; a failed parse
                    // stores an end equal to the start.
                    cv.put(CalendarContract.Events.DTEND, dp.getMillis() + dtstart);
                } catch (ParseException e) {
                    Logger2.w(TAG, e, "Failed to parse duration: %s", duration);
                    cv.put(CalendarContract.Events.DTEND, dtstart);
                }
                Logger2.v(TAG, "getIcsEventAsContentValue(): putting dtend based on durstr: %s",duration);
            } else if (duration == null) {
                // The default end is one day after the start: dtstart + 86,400,000.
                long dtend = dtstart + DateUtils.DAY_IN_MILLIS;
                if (isRecurring) {
                    durationValue = new Dur(new Date(dtstart), new Date(dtend));
                    cv.put(CalendarContract.Events.DURATION, durationValue.toString());
                    Logger2.v(TAG, "getIcsEventAsContentValue(): putting duration for all day event: " +
                            "%s", durationValue);
                } else {
                    cv.put(CalendarContract.Events.DTEND, dtend);
                }
            }
        }
    }

    /**
     * Updates the event row at eventId with cv, then replaces its attendees and reminders: all
     * existing rows are deleted and the given ones inserted, all keyed by the positive eventId.
     * backRefIdx only matters when eventId is not positive. contentResolver is not read here.
     */
    public static ArrayList<ContentProviderOperation> buildUpdateEventOps(
            ContentResolver contentResolver,
            ContentValues cv, List<ContentValues> attendees,
            List<ContentValues> reminders,
            long eventId, Account account, int backRefIdx) {
        ArrayList<ContentProviderOperation> opList = new ArrayList<>();
        Uri targetUri = appendAccountParams(CalendarContract.Events.CONTENT_URI, account);
        ContentProviderOperation.Builder builder = ContentProviderOperation.
                newUpdate(ContentUris.withAppendedId(targetUri, eventId)).withValues(cv)
                .withYieldAllowed(true);
        opList.add(builder.build());
        opList.addAll(buildAttendeeOps(attendees, eventId, account, backRefIdx));
        opList.addAll(buildReminderOps(reminders, eventId, account, backRefIdx));
        return opList;
    }
}
