package exchange;

import exchange.ews.MonthOfYear;
import exchange.ews.ServiceResponseMarker;

/**
 * Repeats every year on a day of a month.
 */
public class AbsoluteYearlyPattern implements ServiceResponseMarker {
    private final MonthOfYear month;
    private final int dayOfMonth;

    public AbsoluteYearlyPattern(MonthOfYear month, int dayOfMonth) {
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public MonthOfYear getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }
}
