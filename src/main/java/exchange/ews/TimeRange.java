package exchange.ews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A start and end time, written as xs:dateTime in UTC.
 */
public class TimeRange {
    private final Date startTime;
    private final Date endTime;

    public TimeRange(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<t:").append(elementName).append("><t:StartTime>").append(format(startTime))
                .append("</t:StartTime><t:EndTime>").append(format(endTime)).append("</t:EndTime></t:")
                .append(elementName).append(">");
    }
}
