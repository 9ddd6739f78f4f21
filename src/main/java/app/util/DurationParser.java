package app.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an iCalendar DURATION ("P1W", "P1DT2H30M", "-PT15M") as milliseconds.
 */
public class DurationParser {
    private static final Pattern DURATION =
            Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");
    private static final long[] UNIT_MILLIS = {0, 0, 604800000L, 86400000L, 3600000L, 60000L, 1000L};

    private long millis;

    public void parse(String text) throws ParseException {
        Matcher m = DURATION.matcher(text.trim());
        if (!m.matches() || text.trim().endsWith("P") || text.trim().endsWith("T")) {
            throw new ParseException("Not a duration: " + text, 0);
        }
        long total = 0;
        for (int group = 2; group <= 6; group++) {
            if (m.group(group) != null) {
                total += Long.parseLong(m.group(group)) * UNIT_MILLIS[group];
            }
        }
        millis = "-".equals(m.group(1)) ? -total : total;
    }

    public long getMillis() {
        return millis;
    }
}
