package recurrence2;

/**
 * Helpers for week numbers.
 */
public final class WeekNumbers {
    /** true if value is a valid week number */
    public static boolean isValidWeekNumber(final int value) {
        // The upper bound 5 matches what RecurrenceRule.getDayOffset returns for a negative
        // (from-the-end) position, so both 1 and "last" pass.
        return value >= 1 && value <= 5;
    }
}
