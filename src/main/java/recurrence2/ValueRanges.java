package recurrence2;

/**
 * Helpers for value ranges.
 */
public final class ValueRanges {
    /** true if value is within ASCII range: 1 to 127 */
    public static boolean isAscii(final int value) {
        // Zero is excluded, so 0 (NUL) is not counted as ASCII here; 127 passes and 128 fails.
        return value > 0 && value <= 127;
    }
}
