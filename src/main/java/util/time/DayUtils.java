package util.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Utility class for manipulating dates (in millis), independent of time of day and timezone.
 */
public final class DayUtils {

    /**
     * Takes the calendar day on which {@code millis} falls in the given {@link TimeZone} and returns the start of
     * that same day in UTC.
     *
     * @param millis time whose calendar day is used
     * @param tz     {@code TimeZone} to use to interpret {@code millis}; if {@code null}, fallbacks to default time
     *               zone
     *
     * @return midnight UTC of that calendar day
     */
    public static long startOfDayInZone(final long millis, final TimeZone tz) {
        final Calendar localCal = new GregorianCalendar(tz == null ? TimeZone.getDefault() : tz);
        localCal.setTimeInMillis(millis);
        // This calendar starts at the current time. Every field down to milliseconds is set below
        // so that no part of the current time leaks into the result.
        final Calendar calHolder = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Takes the day as seen in the local zone. For 23:30 in UTC-5, which is 04:30 UTC on the
        // next day, the result is midnight UTC of the local day.
        calHolder.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
        calHolder.set(Calendar.MONTH, localCal.get(Calendar.MONTH));
        calHolder.set(Calendar.DAY_OF_MONTH, localCal.get(Calendar.DAY_OF_MONTH));
        calHolder.set(Calendar.HOUR_OF_DAY, 0);
        calHolder.set(Calendar.MINUTE, 0);
        calHolder.set(Calendar.SECOND, 0);
        calHolder.set(Calendar.MILLISECOND, 0);
        return calHolder.getTimeInMillis();
    }

    public static long startOfDay(final long millis) {
        return startOfDayInZone(millis, null);
    }
}
