package exchange.ews;

import java.util.Date;

/**
 * The period an availability request covers.
 */
public class TimeWindow {
    private final TimeRange range;

    public TimeWindow(Date startTime, Date endTime) {
        range = new TimeRange(startTime, endTime);
    }

    void writeToXml(StringBuilder builder) {
        range.writeToXml(builder, "TimeWindow");
    }
}
