package exchange;

/**
 * A task that regenerates interval weeks after it is completed.
 */
public class WeeklyRegeneration extends IntervalPattern {
    public WeeklyRegeneration(int interval) {
        super(interval);
    }
}
