package app.caldav;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

/**
 * iCalendar helpers of the CalDAV sync: property values and iCalendar date text as milliseconds.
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
}
