package app.sync;

import android.content.ContentValues;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import app.common.Logger2;

import app.caldav.ParticipantUtils;
import app.caldav.PropertyUtils;
import app.caldav.TimeZoneUtils;

import ej.b_2;

import fj.c_2;
import fj.l_2;
import fj.n_2;

import gj.h_2;

import ij.j0_2;
import ij.k0_2;
import ij.m_2;
import ij.s_2;
import ij.t_2;
import ij.u_2;
import ij.w0_2;

import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Turns a parsed iCalendar object into Calendar Provider event and reminder rows.
 */
public class EventParser {
    /**
     * The counter starts at 0 in each process, so ids are unique only for the process lifetime.
     * The first three events get "0", "1" and "2".
     */
    private static synchronized String nextSyncId() {
        int syncId;
        synchronized (EventParser.class) {
           syncId = syncIdCounter++;
        }
        return String.valueOf(syncId);
    }


    /**
     * Returns null for a VEVENT without DTSTART. parseEvents drops those.
     */
    private static EventValues buildEventValues(h_2 ev, long calendarId,
                                               HashMap<String, String> timeZoneMap) {
        boolean isException = false;
        ContentValues values = new ContentValues();

        // Generate a unique value for the _sync_id column for this event.
        String syncId = nextSyncId();
        values.put(Events._SYNC_ID, syncId);
        m_2 originalTime = ev.C();
        // A row with ORIGINAL_INSTANCE_TIME gets no CALENDAR_ID. CalendarWriter treats it as an
        // exception and inserts it through the exception URI of the matching event.
        if (originalTime != null) {
            values.put(Events.ORIGINAL_INSTANCE_TIME, originalTime.h().getTime());
            isException = true;
        } else {
            values.put(Events.CALENDAR_ID, calendarId);
        }

        AbstractCollection rrules = ev.g("RRULE");
        if (rrules != null && rrules.size() > 0) {
            ArrayList<String> rruleStrings = new ArrayList<String>(rrules.size());
            for (k0_2 rrule : (AbstractCollection<k0_2>) rrules) {
                rruleStrings.add(rrule.a());
            }

            // Use new-line separator to separate multiple RRULEs.
            values.put(Events.RRULE, TextUtils.join("\n", rruleStrings));
            // For RRULE and RDATE, isException only selects DURATION over DTEND. CalendarWriter
            // decides the write path from ORIGINAL_INSTANCE_TIME alone.
            isException = true;
        }

        // Parse the RDATE properties if there are any, and set the RDATE column.
        AbstractCollection rdates = ev.g("RDATE");
        if (rdates != null && rdates.size() > 0) {
            l_2 dates = new l_2();
            for (j0_2 rdate : (AbstractCollection<j0_2>) rdates) {
                for (Object o : rdate.h()) {
                    if (o instanceof n_2) {
                        ((n_2) o).s(true);
                    }
                    dates.add(o);
                }
            }

            j0_2 dates2 = new j0_2(dates);
            values.put(Events.RDATE, dates2.a());
            isException = true;
        }

        AbstractCollection exrules = ev.g("EXRULE");
        if ((exrules != null) && (exrules.size() > 0)) {
            ArrayList<String> exruleStrings = new ArrayList<String>(exrules.size());
            for (u_2 exrule : (AbstractCollection<u_2>) exrules) {
                exruleStrings.add(exrule.a());
            }

            // Use new-line separator to separate multiple EXRULEs.
            values.put(Events.EXRULE, TextUtils.join("\n", exruleStrings));
        }

        AbstractCollection exdates = ev.g("EXDATE");
        if ((exdates != null) && (exdates.size() > 0)) {
            l_2 dates = new l_2();
            for (t_2 exdate : (AbstractCollection<t_2>) exdates) {
                for (Object o : exdate.h()) {
                    if (o instanceof n_2) {
                        ((n_2) o).s(true);
                    }
                    dates.add(o);
                }
            }

            t_2 dates2 = new t_2(dates);
            values.put(Events.EXDATE, dates2.a());
        }

        // Parse the DTSTART property and set the corresponding column
        // in the ContentValues object.
        m_2 start = ev.F();
        if (start == null) {
            // VEVENTs without DTSTART are not imported.
            Logger2.logWarning("CalendarParserUtils", "AVNPIM-23388: Malformed VEVENT, does not " +
                        "contain DTSTART %s", ev.toString());
            return null;
        }
        m_2 end = ev.z();
        boolean allDay = !(start.h() instanceof n_2);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.DTSTART, start.h().getTime());

        // If this event is a recurring event (or an exception),
        // its duration must be expressed in the "duration" column.
        // Otherwise, we use "dtend".
        if (end != null) {
            // The provider wants DURATION for recurring events and exceptions, and DTEND for
            // single events. When there is no end value, neither column is set.
            if (isException) {
                s_2 duration = new s_2(start.h(), end.h());
                values.put(Events.DURATION, duration.a());
            } else {
                values.put(Events.DTEND, end.h().getTime());
            }
        }
        String startTzname = null;
        TimeZone tz = start.i();

        if (tz != null) {
            startTzname = tz.getID();
        }
        // Timezone precedence is: the name mapped from the calendar's timezones, then the device
        // default for timed floating events, then UTC.
        if (startTzname != null && timeZoneMap.containsKey(startTzname)) {
            // Map the timezone name to the one found for it in the calendar.
            values.put(Events.EVENT_TIMEZONE, timeZoneMap.get(startTzname));
        } else if (!allDay && !start.j()) { // Timezone-naive
            // Use local timezone.
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        } else {
            values.put(Events.EVENT_TIMEZONE, "UTC"); // allday or not timezone-naive.
        }

        // Parse the UID property and set the corresponding column.
        values.put(Events.UID_2445, PropertyUtils.getPropertyValue(ev, "UID"));

        // Parse the SUMMARY, DESCRIPTION and LOCATION properties, then set
        // the corresponding columns.
        values.put(Events.TITLE, PropertyUtils.getPropertyValue(ev, "SUMMARY"));
        String str = PropertyUtils.getPropertyValue(ev, "DESCRIPTION");
        // An empty string counts as absent, and the column is left unset.
        if (str != null && !str.isEmpty()) {
            values.put(Events.DESCRIPTION, str);
        }
        String location = PropertyUtils.getPropertyValue(ev, "LOCATION");
        if (location != null && !location.isEmpty()) {
            values.put(Events.EVENT_LOCATION, location);
        }

        // Parse the ORGANIZER parameter and set the organizer column accordingly.
        String organizerString=ParticipantUtils.getOrganizer(ev);
        if (organizerString != null && !organizerString.isEmpty()) {
            values.put(Events.ORGANIZER, organizerString);
        }

        // Parse the TRANSP (availability) property.
        values.put(Events.AVAILABILITY, ev.I() != w0_2.j
                   ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY);

        // Get the values to be inserted into the "Reminders" table.
        ContentValues reminderValues=ParticipantUtils.getReminderValues(ev);
        return new EventValues(values, reminderValues);
    }

    /**
     * Keeps VEVENT order but skips events without DTSTART, so the list can be shorter than the
     * VEVENT count.
     */
    public static List<EventValues> parseEvents(c_2 calendar, long calendarId) {
        HashMap<String, String> timeZoneMap=TimeZoneUtils.mapVTimezonesToOlson(calendar);

        AbstractCollection vEvents=calendar.c("VEVENT");
        List<EventValues> events = new ArrayList<EventValues>(vEvents.size());
        for (h_2 vEvent:(AbstractCollection<h_2>) vEvents) {
            EventValues values=buildEventValues(vEvent, calendarId, timeZoneMap);
            if(values!= null) {
                events.add(values);
            }
        }
        return events;
    }

    public static c_2 parseCalendar(InputStream input){
        return new b_2().i(input);
    }

    /**
     * Shared by all parses and read and incremented only under the class lock in nextSyncId.
     */
    private static int syncIdCounter = 0;
}
