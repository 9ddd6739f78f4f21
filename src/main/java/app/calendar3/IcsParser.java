/*
 * Parses an iCalendar stream with ical4j and turns its VEVENTs into calendar-provider
 * ContentValues wrapped in EventRecord objects, while also keeping the parent event's details in
 * fields for the getters. parse resets all state and builds the Calendar; parseCalendar then maps
 * the VTIMEZONE components, reads METHOD, converts the events and logs each time zone, merging the
 * three results into one ParseStatus. The parent event, first in the sorted VEVENT array, is
 * converted and passed to applyEventValues, which copies its values into the scalar fields and
 * adds its record; each further VEVENT only gets a record of its own. All of this state lives in
 * the single shared instance from getInstance, so each parse overwrites what the previous one
 * left.
 */
package app.calendar3;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.util.Log;

import app.common.Logger2;

import app.caldav.CalDavHelper;
import app.caldav.IcsEventUtils;
import app.caldav.TimeZoneUtils;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.Recur;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;

import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Status;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public final class IcsParser {
    private static IcsParser instance;
    /**
     * One record per converted VEVENT, parent first; null after reset, and it stays null when no
     * parent event is found or the input cannot be read.
     */
    public List<EventRecord> events;
    private Calendar calendar;
    /**
     * Value of the calendar's METHOD property, or empty when the calendar has none.
     */
    public String method;
    // Calendar properties
    private String calendarName, timezone;
    private String availability;
    /**
     * Filled by TimeZoneUtils.mapVTimezonesToOlson and passed into every toContentValues call;
     * parseCalendar replaces this map, while reset only clears it.
     */
    private HashMap<String, String> timezones;
    // Event properties
    private String uid, title, location, summary, description;
    private Date startDate, endDate;
    private boolean allDay, hasAlarm, hasAttendees;
    /**
     * Both are -1 until set; durationMillis holds the count of seconds returned by
     * durationToMillis.
     */
    private long sequence, durationMillis;
    private Date recurrenceId;
    private String organizerName, organizerEmail;
    private String alarmMinutes;
    private String status;
    /**
     * Date of the parent event's DTSTAMP property, exposed by getRule.
     */
    private net.fortuna.ical4j.model.Date rule;
    private ContentValues eventValues;
    private String errorMessage;
    private TimeZone startTimeZone, endTimeZone;
    private List<Attendee> attendeeList;
    // RRULE
    private String rrule;
    // EXRULE
    private String exRule;
    // EXDATES
    private List<Date> exDates;

    /**
     * CalDavHelper is initialized before any state is set, and reset then creates the lists and
     * map used later.
     */
    private IcsParser() {
        init();
        reset();
    }

    /**
     * Returns every field to its empty default so a new parse sees nothing from the last one; once
     * created, the collections are cleared in place, and events goes back to null rather than to
     * an empty list.
     */
    private void reset() {
        // calendar
        calendarName = "";
        availability = "";
        // event
        title = "";
        startDate = null;
        startTimeZone = null;
        endDate = null;
        endTimeZone = null;
        durationMillis = -1;
        summary = description = "";
        allDay = false;
        hasAlarm = false;
        hasAttendees = false;
        recurrenceId = null;
        organizerName = "";
        organizerEmail = "";
        status = "";
        rule = null;
        sequence = -1;
        method = "";
        location = "";
        alarmMinutes = "";
        uid = "";

        timezone = "";
        if (attendeeList == null) attendeeList = new ArrayList<Attendee>();
        else attendeeList.clear();

        rrule = "";
        exRule = "";
        if (exDates == null) exDates = new ArrayList<Date>();
        else exDates.clear();

        errorMessage = "";

        if (timezones == null) timezones = new HashMap<String, String>();
        else timezones.clear();

        eventValues = null;

        events = null;
        calendar = null;
    }

    /**
     * Adds up weeks, days, hours, minutes and seconds as a count of seconds, using long factors so
     * large counts do not overflow int; for example PT1H30M gives 3600 + 1800 = 5400.
     */
    private long durationToMillis(Dur dur) {
        long millis = 0;

        millis += dur.getWeeks() * 7L * 24 * 60 * 60;
        millis += dur.getDays() * 24L * 60 * 60;
        millis += dur.getHours() * 60L * 60;
        millis += dur.getMinutes() * 60L;
        millis += dur.getSeconds();

        return millis;
    }

    /**
     * Returns "" when the RRULE property is absent, is not an RRule, or has no value.
     */
    private String extractRRule(VEvent vevent){
        Property property = vevent.getProperties().getProperty("RRULE");
        if (property instanceof RRule) {
            RRule recur =  (RRule) property;
            Recur r = recur.getRecur();
            if (r != null){
                return r.toString();
            }
        }
        return "";
    }


    /**
     * Lazily creates the one shared instance, so all callers see and overwrite the same parse
     * state.
     */
    public static IcsParser getInstance() {
        if (instance == null)
            instance = new IcsParser();
        return instance;
    }

    /**
     * The time zone map is built first because populateEventDetails passes it to the converter.
     * Each failing step is reported, and a later step's failure replaces an earlier one, so the
     * result is the last non-success in the order details, events, time zones; in the shown code
     * only the events step can return anything but SUCCESS.
     */
    private ParseStatus parseCalendar(Calendar calendar) {
        ParseStatus status = ParseStatus.SUCCESS;

        timezones = TimeZoneUtils.mapVTimezonesToOlson(calendar);

        // Populate Event Details
        final ParseStatus detailsStatus = populateCalendarDetails(calendar);
        final ParseStatus eventsStatus = populateEventDetails(calendar);
        final ParseStatus timezoneStatus = populateTimezoneDetails(calendar);

        if (detailsStatus != ParseStatus.SUCCESS) {
            Logger2.report("ICSParser", "populateCalendarDetails failed: " + detailsStatus);
            status = detailsStatus;
        }

        if (eventsStatus != ParseStatus.SUCCESS) {
            Logger2.report("ICSParser", "populateEventDetails failed: " + eventsStatus);
            status = eventsStatus;
        }

        if (timezoneStatus != ParseStatus.SUCCESS) {
            Logger2.report("ICSParser", "populateTimezoneDetails failed: " + timezoneStatus);
            status = timezoneStatus;
        }

        return status;
    }

    /**
     * Copies the parent event's converted values into the parser's fields, each only when its key
     * holds a non-empty value so that the reset defaults survive otherwise. It then reads
     * attendees, status, DTSTAMP, SEQUENCE and alarms straight from the VEVENT and appends the
     * event's EventRecord, so events must already be a list.
     */
    private void applyEventValues(VEvent vevent, ContentValues eventValues)  {
        // parse timezone
        if (eventValues.containsKey("eventTimezone") && eventValues.getAsString("eventTimezone") != null &&
                eventValues.getAsString("eventTimezone").length() > 0) {
            timezone = eventValues.getAsString("eventTimezone");
        }
        // Our UID
        if (eventValues.containsKey("uid2445") && eventValues.getAsString("uid2445") != null &&
                eventValues.getAsString("uid2445").length() > 0) {
            uid = eventValues.getAsString("uid2445");
        }
        // title
        if (eventValues.containsKey("title") && eventValues.getAsString("title") != null &&
                eventValues.getAsString("title").length() > 0) {
            title = eventValues.getAsString("title");
        }
        // Description
        if (eventValues.containsKey("description") &&
                eventValues.getAsString("description") != null &&
                eventValues.getAsString("description").length() > 0) {
            description = eventValues.getAsString("description");
        }
        // Location
        if (eventValues.containsKey("eventLocation") &&
                eventValues.getAsString("eventLocation") != null &&
                eventValues.getAsString("eventLocation").length() > 0) {
            location = eventValues.getAsString("eventLocation");
        }
        // Organizer
        if (eventValues.containsKey("organizer") &&
                eventValues.getAsString("organizer") != null &&
                eventValues.getAsString("organizer").length() > 0) {
            organizerEmail = eventValues.getAsString("organizer");
        }
        // The CN parameter supplies the organizer's name; the address comes from CalDavHelper only
        // when the converted values had none.
        Property organizer = vevent.getOrganizer();
        if (organizer != null) {
            // We have an organizer
            Content param = organizer.getParameter("CN");
            if (param != null) {
                organizerName = param.getValue();
            }
            if (organizerEmail == null || organizerEmail.length() == 0) {
                organizerEmail = CalDavHelper.getOrganizer(vevent);
                if (organizerEmail == null) organizerEmail = "";
            }
        }
        // Writes the resolved organizer back so the stored record carries it when the key was
        // absent or the stored value is blank.
        if (!eventValues.containsKey("organizer") || StringUtils.isBlank(eventValues.getAsString("organizer"))) {
            eventValues.put("organizer", organizerEmail);
        }
        // parse total start date
        if (eventValues.containsKey("dtstart") && eventValues.getAsLong("dtstart") != null) {
            final long extractedStartDate = eventValues.getAsLong("dtstart");
            startDate = new Date(extractedStartDate);
        }
        // parse starttimezone
        if (eventValues.containsKey("eventTimezone") &&
                eventValues.getAsString("eventTimezone") != null &&
                eventValues.getAsString("eventTimezone").length() > 0) {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone
            // name still yields a zone.
            startTimeZone = TimeZone.getTimeZone(eventValues.getAsString("eventTimezone"));
        }
        // parse total end date
        if (eventValues.containsKey("dtend") && eventValues.getAsLong("dtend") != null) {
            final long extractedEndDate = eventValues.getAsLong("dtend");
            endDate = new Date(extractedEndDate);
        }
        // parse endtimezone
        if (eventValues.containsKey("eventEndTimezone") &&
                eventValues.getAsString("eventEndTimezone") != null &&
                eventValues.getAsString("eventEndTimezone").length() > 0) {
            endTimeZone = TimeZone.getTimeZone(eventValues.getAsString("eventEndTimezone"));
        } else {
            // Without its own end zone, the end shares the start zone, which is still null if
            // eventTimezone was empty too.
            endTimeZone = startTimeZone;
        }
        // duration
        if (eventValues.containsKey("duration") && eventValues.getAsString("duration") != null &&
                eventValues.getAsString("duration").length() > 0) {
            // Dur parses RFC 5545 duration text such as PT45M, which durationToMillis reduces to
            // 2700.
            Dur pointlessObject = new Dur(
                    eventValues.getAsString("duration"));
            durationMillis = durationToMillis(pointlessObject);
        }

        if (eventValues.containsKey("availability") &&
                eventValues.getAsInteger("availability") != null) {
            // Only AVAILABILITY_BUSY maps to BUSY; every other stored integer maps to FREE, and a
            // missing key leaves the empty default.
            if (eventValues.getAsInteger("availability") == CalendarContract.Events.AVAILABILITY_BUSY) {
                availability = "BUSY";
            } else {
                availability = "FREE";
            }
        }


        List<android.content.ContentValues> extractedAttendees;
        // The list from CalDavHelper is kept whole for the EventRecord, while only its non-null
        // entries become Attendee objects, defaulting to empty strings and zero when keys are
        // missing.
        extractedAttendees = CalDavHelper.getAttendees(vevent);

        if (extractedAttendees == null || extractedAttendees.isEmpty()) {
            Logger2.info("ICSParser", "No attendees found");
        } else {
            for (int i = 0; i < extractedAttendees.size(); i++) {

                ContentValues a = extractedAttendees.get(i);

                if (a != null) {

                    String name = "";
                    if (a.containsKey("attendeeName")
                            && (a.getAsString("attendeeName") != null)) {
                        name = a.getAsString("attendeeName");
                    }
                    String email = "";
                    if (a.containsKey("attendeeEmail")
                            && (a.getAsString("attendeeEmail") != null)) {
                        email = a.getAsString("attendeeEmail");
                    }
                    int status = 0;
                    if (a.containsKey("attendeeStatus") &&
                            (a.getAsInteger("attendeeStatus") != null)) {
                        status = a.getAsInteger("attendeeStatus");
                    }
                    int type = 0;
                    if (a.containsKey("attendeeType") &&
                            (a.getAsInteger("attendeeType") != null)) {
                        type = a.getAsInteger("attendeeType");
                    }
                    Attendee attendee = new Attendee(name, email, status, type);
                    attendeeList.add(attendee);
                }
            }
        }
        // here we run all the extra functions we need from the supplied vevent to fill out data
        Status statusProperty = vevent.getStatus();

        if (statusProperty != null) {
            status = statusProperty.getValue();
        }

        // rule takes the DTSTAMP date, and sequence keeps -1 unless a SEQUENCE property is
        // present.
        DateProperty property = vevent.getDateStamp();
        if (property != null) {
            rule = property.getDate();
        }
        Sequence property1 = vevent.getSequence();
        if (property1 != null) {
            sequence = property1.getSequenceNo();
        }

        // alarmMinutes is stored as text, so 15 becomes "15"; the whole alarm values object goes
        // into the record even when it is null or lacks minutes.
        ContentValues alarmValues = CalDavHelper.getAlarms(vevent);
        if (alarmValues != null && alarmValues.containsKey("minutes") &&
                alarmValues.getAsInteger("minutes") != null) {
            alarmMinutes = alarmValues.getAsInteger("minutes").toString();
        } else {
            Logger2.info("ICSParser", "There are no alarms for this event");
        }

        // populateEventDetails calls this before its loop, so the parent's record always comes
        // first in events.
        events.add(new EventRecord(eventValues, extractedAttendees, alarmValues));
    }

    private void logTimezone(VTimeZone timezone) {
        Logger2.info("ICSParser", "Found timezone: %s : %s toString(): %s",
                timezone.getName(), timezone.getTimeZoneId(), timezone.toString());
    }

    /**
     * Reads METHOD, for example REQUEST or CANCEL, into the public method field; when it is
     * absent, only a warning is logged and the field stays empty, and SUCCESS is returned on every
     * path.
     */
    private ParseStatus populateCalendarDetails(Calendar calendar) {
        Property methodProperty = calendar.getProperties().getProperty("METHOD");

        if (methodProperty instanceof Method) {
            Method strProperty = (Method) methodProperty;
            method = strProperty.getValue();
            Logger2.d("ICSParser", "method is: %s", method);
        } else {
            Logger2.warn("ICSParser", "No method received");
        }
        return ParseStatus.SUCCESS;
    }

    /**
     * Index 0 of the sorted VEVENTs is treated as the parent and fully applied to the parser's
     * fields, while every later entry only becomes an EventRecord. RRULE, EXDATE and EXRULE
     * details are then read from the parent's converted values.
     */
    private ParseStatus populateEventDetails(Calendar calendar) {
        final ArrayList<String> errors = new ArrayList<String>();
        final VEvent[] vevents = IcsEventUtils.sortVevents(calendar, errors);

        // The first entry is the parent event; it must be present
        if (vevents.length == 0) {
            Logger2.error("ICSParser", "We could not find any events");
            return ParseStatus.NO_EVENTS_ERROR;
        } else if (vevents[0] == null) {
            if (vevents.length > 1) {
                Logger2.error("ICSParser", "We could not find the parent event, multiple events detected");
                return ParseStatus.MULTIPLE_EVENTS_ERROR;
            } else {
                Logger2.error("ICSParser", "We could not find any events");
                return ParseStatus.NO_EVENTS_ERROR;
            }
        }

        try {

            events = new ArrayList<EventRecord>();

            // The parent's conversion shares the errors list given to sortVevents and receives
            // false and null as its last two arguments, whereas later events receive the parent's
            // all-day flag and start.
            eventValues = IcsEventUtils.toContentValues(vevents[0], null, null, 0L, errors, 0L, timezones, false, null);

            boolean allDay = false;
            DtStart recurrenceSet = null;

            if (eventValues.containsKey(CalendarContract.Events.ALL_DAY)
                    && eventValues.getAsInteger(CalendarContract.Events.ALL_DAY) != null
                    && eventValues.getAsInteger(CalendarContract.Events.ALL_DAY) == 1) allDay = true;

            // recurrenceSet is the parent's DTSTART only when the parent recurs by RRULE or RDATE
            // and has a start; otherwise later events get null.
            if (eventValues.containsKey(CalendarContract.Events.RRULE) ||
                    eventValues.containsKey(CalendarContract.Events.RDATE)) {

                if (eventValues.containsKey(CalendarContract.Events.DTSTART)) {
                    // We need to set the RecurrenceSet;
                    recurrenceSet = vevents[0].getStartDate();
                }
            }

            applyEventValues(vevents[0], eventValues);

            for (int i = 1; i < vevents.length; i++) {

                // A null entry after the parent discards every record gathered so far, including
                // the parent's, but the fields already set by applyEventValues stay.
                if (vevents[i] == null) {
                    events.clear();
                    return ParseStatus.PARSE_EXCEPTION;
                } else {
                    ContentValues event =
                            IcsEventUtils.toContentValues(vevents[i], null, null, 0L, new ArrayList<String>(), 0L, timezones, allDay, recurrenceSet);
                    List<ContentValues> attendees = CalDavHelper.getAttendees(vevents[i]);
                    ContentValues alarms = CalDavHelper.getAlarms(vevents[i]);
                    events.add(new EventRecord(event, attendees, alarms));
                }
            }


            // The stored string only gates this step; the rule text itself is taken again from the
            // VEVENT by extractRRule.
            if (eventValues.containsKey(CalendarContract.Events.RRULE) &&
                    eventValues.getAsString(CalendarContract.Events.RRULE) != null &&
                    eventValues.getAsString(CalendarContract.Events.RRULE).length() > 0) {
                rrule = extractRRule(vevents[0]);
            }

            // EXDATES
            if (eventValues.containsKey(CalendarContract.Events.EXDATE) &&
                    eventValues.getAsString(CalendarContract.Events.EXDATE) != null &&
                       eventValues.getAsString(CalendarContract.Events.EXDATE).length() > 0) {
                // Each comma-separated entry is converted with UTC as the zone and kept in order,
                // so a value with three entries adds three dates.
                String[] stringExdates = eventValues.getAsString(CalendarContract.Events.EXDATE).split(",");
                for (String exDate : stringExdates) {
                    long newMillis = CalDavHelper.toMillis(exDate, "UTC");
                    Date newDate = new Date(newMillis);
                    exDates.add(newDate);
                }
            }
            if (eventValues.containsKey(CalendarContract.Events.EXRULE) &&
                    eventValues.getAsString(CalendarContract.Events.EXRULE) != null &&
                       eventValues.getAsString(CalendarContract.Events.EXRULE).length() > 0) {
                exRule = eventValues.getAsString(CalendarContract.Events.EXRULE);
            }

        } catch (ParseException e) {
            // Raised during conversion; the full VEVENT text is logged only when debug logging is
            // enabled, otherwise just its hash code, and any records already in events are kept.
            if (Logger2.isLoggable("ICSParser", Log.DEBUG)) {
                Logger2.exception("ICSParser", e, "Could not parse VEVENT: %s", vevents[0]);
            } else {
                Logger2.exception("ICSParser", e, "Could not parse VEVENT: %d" + vevents[0].hashCode());
            }
            return ParseStatus.PARSE_EXCEPTION;
        }

        return ParseStatus.SUCCESS;
    }

    /**
     * Only logs each VTIMEZONE component and reports any other component as an error; nothing is
     * stored, and SUCCESS is returned on every path.
     */
    private ParseStatus populateTimezoneDetails(Calendar calendar) {
        final ComponentList components = calendar.getComponents("VTIMEZONE");

        if (components.size() == 0) {
            Logger2.info("ICSParser", "No events found");
        } else {
            for (int i = 0; i < components.size(); i++) {
                Object object = components.get(i);
                if (object instanceof VTimeZone) {
                    logTimezone((VTimeZone) object);
                } else {
                    Logger2.error("ICSParser", "Did not get a VEVENT: %s", object);
                }
            }
        }
        return ParseStatus.SUCCESS;
    }

    /**
     * Returns the DTSTAMP date of the last parsed parent event, or null when it had none.
     */
    public net.fortuna.ical4j.model.Date getRule() {
        return rule;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns -1 when the parent event had no SEQUENCE.
     */
    public long getSequence() {
        return sequence;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Clears the previous parse first, then builds the ical4j Calendar from the stream and hands
     * it to parseCalendar. A read failure gives IO_EXCEPTION and a syntax failure gives
     * PARSE_EXCEPTION, each recording errorMessage; in both cases calendar and events stay null.
     */
    public ParseStatus parse(InputStream icsInputStream) {
        reset();
        final CalendarBuilder calendarParser = new CalendarBuilder();
        ParseStatus status;
        try {
            calendar = calendarParser.build(icsInputStream);
            status = parseCalendar(calendar);
        } catch (final IOException e) {
            errorMessage = String.format("parse of InputStream: %s failed: %s", icsInputStream,
                    e.getMessage());
            Logger2.exception("ICSParser", e, errorMessage);
            status = ParseStatus.IO_EXCEPTION;
        } catch (final ParserException e) {
            errorMessage = String.format("parse of InputStream: %s failed: %s", icsInputStream,
                    e.getMessage());
            Logger2.exception("ICSParser", e, errorMessage);
            status = ParseStatus.PARSE_EXCEPTION;
        }
        return status;
    }

    /**
     * Public, and also called from the constructor; it only initializes CalDavHelper.
     */
    public void init() {
        CalDavHelper.initialize();
    }

    /**
     * parse itself can return IO_EXCEPTION and PARSE_EXCEPTION, while NO_EVENTS_ERROR,
     * MULTIPLE_EVENTS_ERROR and PARSE_EXCEPTION come from populateEventDetails.
     */
    public enum ParseStatus {
        SUCCESS, PARSE_EXCEPTION, IO_EXCEPTION, EMPTY_ERROR, NO_EVENTS_ERROR, MULTIPLE_EVENTS_ERROR
    }
}
