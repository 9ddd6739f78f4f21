package exchange;

/**
 * A task that regenerates interval years after it is completed.
 */
public class YearlyRegeneration extends IntervalPattern {
    public YearlyRegeneration(int interval) {
        super(interval);
    }
}
