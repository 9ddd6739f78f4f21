package app.caldav;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.util.CompatibilityHints;

/**
 * iCalendar helpers of the CalDAV sync: property values, iCalendar date text as milliseconds, and
 * the calendar provider's attendee, reminder and status values read from or written to events.
 */
public final class CalDavHelper {

    private CalDavHelper() {
    }

    /** The value of the component's first property of that name, or null when it has none. */
    public static String getPropertyValue(Component component, String name) {
        Property property = component.getProperty(name);
        return (property != null) ? property.getValue() : null;
    }

    /**
     * Milliseconds of an iCalendar DATE ("yyyyMMdd") or DATE-TIME ("yyyyMMdd'T'HHmmss") taken in
     * the given time zone; a trailing 'Z' marks UTC whatever the zone. -1 when the text is neither.
     */
    public static long toMillis(String value, String tzid) {
        String text = value.trim();
        TimeZone zone = TimeZone.getTimeZone(tzid);
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
            zone = TimeZone.getTimeZone("UTC");
        }
        SimpleDateFormat format = new SimpleDateFormat(text.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(zone);
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return -1L;
        }
    }

    /** Lets the parser take the folded lines and Outlook quirks that mail clients send. */
    public static void initialize() {
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
    }

    /**
     * The same instant written in another zone: DATE-TIME text ending in 'Z' for UTC, else local
     * text; DATE text stays a date. A null target zone leaves the value as it is.
     */
    public static String convertTimezone(String value, String fromTzid, String toTzid) {
        long millis = toMillis(value, fromTzid);
        if (toTzid == null || millis == -1L) {
            return value;
        }
        boolean dateOnly = value.trim().length() == 8;
        boolean utc = TimeZoneUtils.isUtcAlias(toTzid);
        SimpleDateFormat format = new SimpleDateFormat(dateOnly ? "yyyyMMdd" : (utc ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd'T'HHmmss"), Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(toTzid));
        return format.format(new java.util.Date(millis));
    }

    /** The provider's STATUS for a VEVENT STATUS; null when the event has none. */
    public static Integer toEventStatus(Status status) {
        if (status == null) {
            return null;
        }
        String value = status.getValue();
        if (Status.VEVENT_CANCELLED.getValue().equalsIgnoreCase(value)) {
            return Events.STATUS_CANCELED;
        }
        if (Status.VEVENT_TENTATIVE.getValue().equalsIgnoreCase(value)) {
            return Events.STATUS_TENTATIVE;
        }
        return Events.STATUS_CONFIRMED;
    }

    /** The address of a "mailto:" calendar user value, or the value itself. */
    private static String toEmail(String calAddress) {
        return calAddress.regionMatches(true, 0, "mailto:", 0, 7) ? calAddress.substring(7) : calAddress;
    }

    public static String getOrganizer(VEvent event) {
        String organizer = getPropertyValue(event, Property.ORGANIZER);
        return (organizer != null) ? toEmail(organizer) : null;
    }

    public static String getUid(VEvent event) {
        return getPropertyValue(event, Property.UID);
    }

    public static String getSummary(VEvent event) {
        return getPropertyValue(event, Property.SUMMARY);
    }

    /** ROLE for the provider's ATTENDEE_TYPE; null for a type that has none. */
    public static Role roleParameter(int attendeeType) {
        switch (attendeeType) {
            case Attendees.TYPE_REQUIRED:
                return Role.REQ_PARTICIPANT;
            case Attendees.TYPE_OPTIONAL:
                return Role.OPT_PARTICIPANT;
            case Attendees.TYPE_RESOURCE:
                return Role.NON_PARTICIPANT;
            default:
                return null;
        }
    }

    /** PARTSTAT for the provider's ATTENDEE_STATUS; null when the status is none. */
    public static PartStat partStatParameter(int attendeeStatus) {
        switch (attendeeStatus) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                return PartStat.ACCEPTED;
            case Attendees.ATTENDEE_STATUS_DECLINED:
                return PartStat.DECLINED;
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                return PartStat.TENTATIVE;
            case Attendees.ATTENDEE_STATUS_INVITED:
                return PartStat.NEEDS_ACTION;
            default:
                return null;
        }
    }

    /**
     * Attendees rows for the event's ATTENDEE properties: the reverse of roleParameter and
     * partStatParameter. A CHAIR, or the organizer's own address, is the organizer.
     */
    public static List<ContentValues> getAttendees(VEvent event) {
        List<ContentValues> attendees = new ArrayList<>();
        String organizer = getOrganizer(event);
        for (Object o : event.getProperties(Property.ATTENDEE)) {
            Property attendee = (Property) o;
            ContentValues cv = new ContentValues();
            String email = toEmail(attendee.getValue());
            cv.put(Attendees.ATTENDEE_EMAIL, email);
            Parameter cn = attendee.getParameter(Parameter.CN);
            if (cn != null) {
                cv.put(Attendees.ATTENDEE_NAME, cn.getValue());
            }
            Parameter role = attendee.getParameter(Parameter.ROLE);
            int type = Attendees.TYPE_NONE;
            if (role != null) {
                if (Role.OPT_PARTICIPANT.equals(role)) {
                    type = Attendees.TYPE_OPTIONAL;
                } else if (Role.NON_PARTICIPANT.equals(role)) {
                    type = Attendees.TYPE_RESOURCE;
                } else {
                    type = Attendees.TYPE_REQUIRED;
                }
            }
            cv.put(Attendees.ATTENDEE_TYPE, type);
            Parameter partStat = attendee.getParameter(Parameter.PARTSTAT);
            int status = Attendees.ATTENDEE_STATUS_NONE;
            if (PartStat.ACCEPTED.equals(partStat)) {
                status = Attendees.ATTENDEE_STATUS_ACCEPTED;
            } else if (PartStat.DECLINED.equals(partStat)) {
                status = Attendees.ATTENDEE_STATUS_DECLINED;
            } else if (PartStat.TENTATIVE.equals(partStat)) {
                status = Attendees.ATTENDEE_STATUS_TENTATIVE;
            } else if (PartStat.NEEDS_ACTION.equals(partStat)) {
                status = Attendees.ATTENDEE_STATUS_INVITED;
            }
            cv.put(Attendees.ATTENDEE_STATUS, status);
            boolean isOrganizer = Role.CHAIR.equals(role) || email.equalsIgnoreCase(organizer);
            cv.put(Attendees.ATTENDEE_RELATIONSHIP, isOrganizer ? Attendees.RELATIONSHIP_ORGANIZER : Attendees.RELATIONSHIP_ATTENDEE);
            attendees.add(cv);
        }
        return attendees;
    }

    /**
     * Reminders rows for the event's VALARMs that trigger a duration before the start: MINUTES
     * before it, METHOD email for an EMAIL action and alert otherwise.
     */
    public static List<ContentValues> getReminders(VEvent event) {
        List<ContentValues> reminders = new ArrayList<>();
        for (Object o : event.getAlarms()) {
            VAlarm alarm = (VAlarm) o;
            Trigger trigger = alarm.getTrigger();
            Dur dur = (trigger != null) ? trigger.getDuration() : null;
            if (dur == null) {
                continue;
            }
            int minutes = ((dur.getWeeks() * 7 + dur.getDays()) * 24 + dur.getHours()) * 60 + dur.getMinutes();
            ContentValues cv = new ContentValues();
            cv.put(Reminders.MINUTES, dur.isNegative() ? minutes : -minutes);
            boolean email = alarm.getAction() != null && "EMAIL".equalsIgnoreCase(alarm.getAction().getValue());
            cv.put(Reminders.METHOD, email ? Reminders.METHOD_EMAIL : Reminders.METHOD_ALERT);
            reminders.add(cv);
        }
        return reminders;
    }

    /** The first reminder of the event, or null when it has none. */
    public static ContentValues getAlarms(VEvent event) {
        List<ContentValues> reminders = getReminders(event);
        return reminders.isEmpty() ? null : reminders.get(0);
    }
}
