package app.eas.command;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Static utility class to encapsulate time zone conversions
 */
public final class TimeConverter {

    /**
     * Copies the wall-clock fields of time as read in timeZoneFrom into timeZoneTo, which shifts
     * the instant by the offset difference. For example, 08:00 UTC read in a UTC+2 zone is 10:00;
     * setting 10:00 in UTC returns an instant two hours later than the input.
     */
    private static long convertTimeZone(final long time, final TimeZone timeZoneFrom,
            final TimeZone timeZoneTo) {

        Preconditions.checkNotNull(timeZoneFrom, "From TimeZone cannot be null");
        Preconditions.checkNotNull(timeZoneTo, "To TimeZone cannot be null");

        // Grab the year, month, day, hour, min, etc. from the source calendar.
        final Calendar fromCalendar = new GregorianCalendar(timeZoneFrom);
        fromCalendar.setTimeInMillis(time);

        // Now translate those fields to the target calendar
        final Calendar toCalendar = new GregorianCalendar(timeZoneTo);
        // Every field down to MILLISECOND is overwritten, so nothing of the current time the new
        // calendar started with is left in the result.
        toCalendar.set(Calendar.YEAR, fromCalendar.get(Calendar.YEAR));
        toCalendar.set(Calendar.MONTH, fromCalendar.get(Calendar.MONTH));
        toCalendar.set(Calendar.DAY_OF_MONTH, fromCalendar.get(Calendar.DAY_OF_MONTH));
        toCalendar.set(Calendar.HOUR_OF_DAY, fromCalendar.get(Calendar.HOUR_OF_DAY));
        toCalendar.set(Calendar.MINUTE, fromCalendar.get(Calendar.MINUTE));
        toCalendar.set(Calendar.SECOND, fromCalendar.get(Calendar.SECOND));
        toCalendar.set(Calendar.MILLISECOND, fromCalendar.get(Calendar.MILLISECOND));

        // Wall-clock times that are skipped or repeated by a daylight-saving change in the target
        // zone are resolved by GregorianCalendar's lenient rules.
        return toCalendar.getTimeInMillis();
    }

    /**
     * Converts a local time to a UTC time, using the system default for the "from" time zone.
     */
    public static long localToUtc(final long time) {
        return convertTimeZone(time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    /**
     * Converts a UTC time to a local time, using the system default for the "to" time zone.
     */
    public static long utcToLocal(final long time) {
        return convertTimeZone(time, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

}
