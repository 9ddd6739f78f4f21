package exchange.ews;

import java.util.Locale;

/**
 * A time of day on the hour, written as "hh:00:00".
 */
public class Time2 {
    private final int hour;

    public Time2(int hour) {
        this.hour = hour;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:00:00", hour);
    }
}
