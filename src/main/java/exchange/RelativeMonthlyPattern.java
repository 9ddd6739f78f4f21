package exchange;

import exchange.ews.DayOfWeekType;

import java.util.List;

/**
 * Repeats every interval months on the listed days of one week of the month.
 */
public class RelativeMonthlyPattern extends IntervalPattern {
    private final List<DayOfWeekType> days;
    private final DayOrdinal position;

    public RelativeMonthlyPattern(int interval, List<DayOfWeekType> days, DayOrdinal position) {
        super(interval);
        this.days = days;
        this.position = position;
    }

    public List<DayOfWeekType> getDays() {
        return days;
    }

    public DayOrdinal getPosition() {
        return position;
    }
}
