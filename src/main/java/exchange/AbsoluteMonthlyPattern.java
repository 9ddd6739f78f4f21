package exchange;

/**
 * Repeats every interval months on a day of the month.
 */
public class AbsoluteMonthlyPattern extends IntervalPattern {
    private final int dayOfMonth;

    public AbsoluteMonthlyPattern(int interval, int dayOfMonth) {
        super(interval);
        this.dayOfMonth = dayOfMonth;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }
}
