package recurrence2;

/**
 * Helpers for recurrence frequency.
 */
public final class Frequencies {
    /** Frequency names by frequency index; index 4 is unused */
    private static final String[] frequencyNames = {
        "DAILY",
        "WEEKLY",
        "MONTHLY",
        "MONTHLY",
        "",
        "YEARLY",
        "YEARLY"
    };

    /**
     * Returns the index of the matching frequency name, or -1 if unknown.
     *
     * @param name name of the frequency
     * @param hasByDayValues true if the current rule has BYDAY values
     */
    public static int parseFrequency(final String name, final boolean hasByDayValues) {
        for (int frequency = 0; frequency < frequencyNames.length; frequency++) {
            // equals is checked first, so a null name returns false before isEmpty is reached, and
            // an empty name never matches the unused index 4 entry.
            if (frequencyNames[frequency].equals(name) && !name.isEmpty()) {
                // With BYDAY values, MONTHLY and YEARLY use the following index.
                if (hasByDayValues && (frequency == 2 || frequency == 5)) {
                    // Only the first of each duplicate name matches, so indexes 3 and 6 are
                    // reached just through this step: MONTHLY with BYDAY gives 3, YEARLY with
                    // BYDAY gives 6.
                    frequency++;
                }
                return frequency;
            }
        }

        return -1;
    }

    /** true if frequency is valid */
    public static boolean isValidFrequency(final int frequency) {
        // Rejects the unused index 4 and the -1 returned for unknown names.
        return frequency != 4 && frequency >= 0 && frequency < frequencyNames.length;
    }
}
