package recurrence2;

/**
 * Helpers for week day codes.
 */
public final class WeekDays {
    /** Day codes by day value, Sunday first, as ActiveSync numbers them (FirstDayOfWeek). */
    private static final String[] dayCodes = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /** Returns the day value of a day code (SU gives 0, SA gives 6), or 0 for an unknown code. */
    public static int parse(final String code) {
        for (int day = 0; day < dayCodes.length; day++) {
            if (dayCodes[day].equals(code)) {
                return day;
            }
        }
        return 0;
    }
}
