package exchange;

/**
 * Repeats every interval days.
 */
public class DailyPattern extends IntervalPattern {
    public DailyPattern(int interval) {
        super(interval);
    }
}
