package exchange;

import exchange.ews.DayOfWeekType;
import exchange.ews.MonthOfYear;
import exchange.ews.ServiceResponseMarker;

import java.util.List;

/**
 * Repeats every year on the listed days of one week of a month.
 */
public class RelativeYearlyPattern implements ServiceResponseMarker {
    private final MonthOfYear month;
    private final List<DayOfWeekType> days;
    private final DayOrdinal position;

    public RelativeYearlyPattern(MonthOfYear month, List<DayOfWeekType> days, DayOrdinal position) {
        this.month = month;
        this.days = days;
        this.position = position;
    }

    public MonthOfYear getMonth() {
        return month;
    }

    public List<DayOfWeekType> getDays() {
        return days;
    }

    public DayOrdinal getPosition() {
        return position;
    }
}
