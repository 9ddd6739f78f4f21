package calendar;

import eas.command.LimitUtils;

/**
 * The ActiveSync FilterType of a calendar folder: how far back events are synced.
 */
public final class CalendarFilterHelper {

    private CalendarFilterHelper() {
    }

    /**
     * The folder's lookback, else the account's, capped by the policy's maximum, as a calendar
     * FilterType: 4 two weeks, 5 a month, 6 three months, 7 six months, 8 (no limit) gives "0".
     * Any other value gives two weeks.
     */
    public static String getFilterType(final int folderFilter, final int acctFilter, final int policyMax) {
        switch (LimitUtils.minNonZeroLimit(folderFilter, acctFilter, policyMax)) {
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "0";
            default:
                return "4";
        }
    }
}
