package exchange;

import exchange.ews.ServiceResponseMarker;

/**
 * A recurrence pattern that repeats every interval units.
 */
public abstract class IntervalPattern implements ServiceResponseMarker {
    private final int interval;

    IntervalPattern(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }
}
