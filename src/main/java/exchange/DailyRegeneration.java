package exchange;

/**
 * A task that regenerates interval days after it is completed.
 */
public class DailyRegeneration extends IntervalPattern {
    public DailyRegeneration(int interval) {
        super(interval);
    }
}
