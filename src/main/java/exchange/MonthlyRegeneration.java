package exchange;

/**
 * A task that regenerates interval months after it is completed.
 */
public class MonthlyRegeneration extends IntervalPattern {
    public MonthlyRegeneration(int interval) {
        super(interval);
    }
}
