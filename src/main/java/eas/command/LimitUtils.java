/*
 * Picks a limit: a zero request falls back to the first maximum, then a positive second maximum
 * caps it or replaces a non-positive result.
 */
package eas.command;

public final class LimitUtils {
    public static int minNonZeroLimit(int requested, int maximum1, int maximum2) {
        int result = requested;
        if(result == 0) {
            result = maximum1;
        }
        // For example, requested 0, maximum1 50, maximum2 30 gives 30; a maximum2 of zero or less
        // is never applied.
        if(maximum2 > 0 && (result <= 0 || maximum2 < result)) {
            result = maximum2;
        }
        return result;
    }
}
