/*
 * Turns an iCalendar stream into Calendar Provider row values. parseCalendar builds an ical4j
 * Calendar. parseEvents maps its VTIMEZONE definitions to Olson ids, then converts each VEVENT
 * into an EventValues pair of event and reminder values, dropping VEVENTs that lack DTSTART. Each
 * event gets a sync id from a process-wide counter. Events with a RECURRENCE-ID get
 * ORIGINAL_INSTANCE_TIME and no calendar id, which is how CalendarWriter tells them apart.
 */
package app.sync;

import android.content.ContentValues;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import app.common.Logger2;

import app.caldav.CalDavHelper;
import app.caldav.TimeZoneUtils;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Transp;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class EventParser {
    /**
     * Hands out "0", "1", "2" and so on in call order. The class lock keeps two concurrent calls
     * from reading the same counter value, and the counter starts at 0 each time the class is
     * loaded.
     */
    private static synchronized String nextSyncId() {
        int syncId;
        synchronized (EventParser.class) {
           syncId = syncIdCounter++;
        }
        return String.valueOf(syncId);
    }


    private static EventValues buildEventValues(VEvent ev, long calendarId,
                                               HashMap<String, String> timeZoneMap) {
        // The flag is set for overrides and for any RRULE or RDATE. Later it only decides whether
        // the end goes in DURATION or DTEND.
        boolean isException = false;
        ContentValues values = new ContentValues();

        // Generate a unique value for the _sync_id column for this event.
        String syncId = nextSyncId();
        values.put(Events._SYNC_ID, syncId);
        DateProperty originalTime = ev.getRecurrenceId();
        // A RECURRENCE-ID marks an override of one instance, and its time in epoch milliseconds
        // goes to ORIGINAL_INSTANCE_TIME. No CALENDAR_ID is set, because the row is later inserted
        // under its original event.
        if (originalTime != null) {
            values.put(Events.ORIGINAL_INSTANCE_TIME, originalTime.getDate().getTime());
            isException = true;
        } else {
            values.put(Events.CALENDAR_ID, calendarId);
        }

        AbstractCollection rrules = ev.getProperties("RRULE");
        // Several RRULE properties become one column value, with one rule per line.
        if (rrules != null && rrules.size() > 0) {
            ArrayList<String> rruleStrings = new ArrayList<String>(rrules.size());
            for (RRule rrule : (AbstractCollection<RRule>) rrules) {
                rruleStrings.add(rrule.getValue());
            }

            // Use new-line separator to separate multiple RRULEs.
            values.put(Events.RRULE, TextUtils.join("\n", rruleStrings));
            isException = true;
        }

        // Parse the RDATE properties if there are any, and set the RDATE column.
        AbstractCollection rdates = ev.getProperties("RDATE");
        if (rdates != null && rdates.size() > 0) {
            DateList dates = new DateList();
            for (RDate rdate : (AbstractCollection<RDate>) rdates) {
                for (Object o : rdate.getDates()) {
                    // Each DateTime is switched to UTC in place, which alters the parsed calendar,
                    // so the combined RDATE value is written in UTC form. Plain dates stay dates.
                    if (o instanceof DateTime) {
                        ((DateTime) o).setUtc(true);
                    }
                    dates.add(o);
                }
            }

            // Building one RDate from the merged list turns all RDATE properties into a single
            // comma-separated value.
            RDate dates2 = new RDate(dates);
            values.put(Events.RDATE, dates2.getValue());
            isException = true;
        }

        AbstractCollection exrules = ev.getProperties("EXRULE");
        if ((exrules != null) && (exrules.size() > 0)) {
            ArrayList<String> exruleStrings = new ArrayList<String>(exrules.size());
            for (ExRule exrule : (AbstractCollection<ExRule>) exrules) {
                exruleStrings.add(exrule.getValue());
            }

            // Use new-line separator to separate multiple EXRULEs.
            values.put(Events.EXRULE, TextUtils.join("\n", exruleStrings));
        }

        AbstractCollection exdates = ev.getProperties("EXDATE");
        // EXDATEs are merged the same way, but unlike RDATE they do not mark the event as
        // recurring.
        if ((exdates != null) && (exdates.size() > 0)) {
            DateList dates = new DateList();
            for (ExDate exdate : (AbstractCollection<ExDate>) exdates) {
                for (Object o : exdate.getDates()) {
                    if (o instanceof DateTime) {
                        ((DateTime) o).setUtc(true);
                    }
                    dates.add(o);
                }
            }

            ExDate dates2 = new ExDate(dates);
            values.put(Events.EXDATE, dates2.getValue());
        }

        // Parse the DTSTART property and set the corresponding column
        // in the ContentValues object.
        DateProperty start = ev.getStartDate();
        if (start == null) {
            // VEVENTs without DTSTART are not imported.
            Logger2.logWarning("CalendarParserUtils", "AVNPIM-23388: Malformed VEVENT, does not " +
                        "contain DTSTART %s", ev.toString());
            // Returning null makes parseEvents skip this VEVENT.
            return null;
        }
        DateProperty end = ev.getEndDate();
        // A DTSTART holding a plain date with no time makes the event all-day.
        boolean allDay = !(start.getDate() instanceof DateTime);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.DTSTART, start.getDate().getTime());

        // If this event is a recurring event (or an exception),
        // its duration must be expressed in the "duration" column.
        // Otherwise, we use "dtend".
        if (end != null) {
            if (isException) {
                // For example, a start of 09:00 and an end of 10:30 give the duration "PT1H30M".
                // An event without DTEND gets neither DURATION nor DTEND.
                Duration duration = new Duration(start.getDate(), end.getDate());
                values.put(Events.DURATION, duration.getValue());
            } else {
                values.put(Events.DTEND, end.getDate().getTime());
            }
        }
        // A start zone that names one of the calendar's VTIMEZONEs uses the Olson id mapped for
        // it. Any other timed, non-UTC start, including one whose zone is not in the map, takes
        // the device zone. All-day and UTC starts get "UTC".
        String startTzname = null;
        TimeZone tz = start.getTimeZone();

        if (tz != null) {
            startTzname = tz.getID();
        }
        if (startTzname != null && timeZoneMap.containsKey(startTzname)) {
            // Map the timezone name to the one found for it in the calendar.
            values.put(Events.EVENT_TIMEZONE, timeZoneMap.get(startTzname));
        } else if (!allDay && !start.isUtc()) { // Timezone-naive
            // Use local timezone.
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        } else {
            values.put(Events.EVENT_TIMEZONE, "UTC"); // allday or not timezone-naive.
        }

        // Parse the UID property and set the corresponding column.
        values.put(Events.UID_2445, CalDavHelper.getPropertyValue(ev, "UID"));

        // Parse the SUMMARY, DESCRIPTION and LOCATION properties, then set
        // the corresponding columns.
        values.put(Events.TITLE, CalDavHelper.getPropertyValue(ev, "SUMMARY"));
        // A missing or empty description, location or organizer leaves its column unset. UID and
        // title are always put, possibly as null.
        String str = CalDavHelper.getPropertyValue(ev, "DESCRIPTION");
        if (str != null && !str.isEmpty()) {
            values.put(Events.DESCRIPTION, str);
        }
        String location = CalDavHelper.getPropertyValue(ev, "LOCATION");
        if (location != null && !location.isEmpty()) {
            values.put(Events.EVENT_LOCATION, location);
        }

        // Parse the ORGANIZER parameter and set the organizer column accordingly.
        String organizerString=CalDavHelper.getOrganizer(ev);
        if (organizerString != null && !organizerString.isEmpty()) {
            values.put(Events.ORGANIZER, organizerString);
        }

        // Parse the TRANSP (availability) property.
        values.put(Events.AVAILABILITY, Transp.TRANSPARENT.equals(ev.getTransparency())
                   ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY);

        // Get the values to be inserted into the "Reminders" table.
        ContentValues reminderValues=CalDavHelper.getAlarms(ev);
        // Reminder values may be null, in which case CalendarWriter queues no reminder insert for
        // this event.
        return new EventValues(values, reminderValues);
    }

    public static List<EventValues> parseEvents(Calendar calendar, long calendarId) {
        // The map is built once per calendar, before any event, because every event's start zone
        // is resolved against it.
        HashMap<String, String> timeZoneMap=TimeZoneUtils.mapVTimezonesToOlson(calendar);

        AbstractCollection vEvents=calendar.getComponents("VEVENT");
        // Output keeps the VEVENT order, minus the skipped ones.
        List<EventValues> events = new ArrayList<EventValues>(vEvents.size());
        for (VEvent vEvent:(AbstractCollection<VEvent>) vEvents) {
            EventValues values=buildEventValues(vEvent, calendarId, timeZoneMap);
            if(values!= null) {
                events.add(values);
            }
        }
        return events;
    }

    public static Calendar parseCalendar(InputStream input) throws IOException, ParserException {
        // Malformed or unreadable input propagates ParserException or IOException instead of
        // producing a partial calendar.
        return new CalendarBuilder().build(input);
    }

    /**
     * Shared by every parse in the process, and touched only inside nextSyncId under the class
     * lock.
     */
    private static int syncIdCounter = 0;
}
