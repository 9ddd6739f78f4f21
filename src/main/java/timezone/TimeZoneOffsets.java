package timezone;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * For each raw UTC offset in milliseconds, the id of one zone that has it (the first one the
 * platform lists).
 */
public final class TimeZoneOffsets {
    public static final Map<Integer, String> zoneIdsByOffset = new HashMap<>();

    static {
        for (String id : TimeZone.getAvailableIDs()) {
            zoneIdsByOffset.putIfAbsent(TimeZone.getTimeZone(id).getRawOffset(), id);
        }
    }

    private TimeZoneOffsets() {
    }
}
