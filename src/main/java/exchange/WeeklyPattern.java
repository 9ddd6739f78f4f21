package exchange;

import exchange.ews.DayOfWeekType;

import java.util.List;

/**
 * Repeats every interval weeks on the listed days.
 */
public class WeeklyPattern extends IntervalPattern {
    private final List<DayOfWeekType> days;
    private DayOfWeekType firstDayOfWeek = DayOfWeekType.NONE;

    public WeeklyPattern(int interval, List<DayOfWeekType> days) {
        super(interval);
        this.days = days;
    }

    public List<DayOfWeekType> getDays() {
        return days;
    }

    /**
     * The day the week starts on, NONE when unset.
     */
    public DayOfWeekType getDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(DayOfWeekType firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }
}
