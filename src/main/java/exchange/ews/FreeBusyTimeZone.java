package exchange.ews;

/**
 * The TimeZone of an availability request: the bias from UTC in minutes, and the changes to
 * standard and daylight time.
 */
public class FreeBusyTimeZone {
    private int bias;
    private final ZoneTransition standardTime;
    private final ZoneTransition daylightTime;

    public FreeBusyTimeZone(int bias, ZoneTransition standardTime, ZoneTransition daylightTime) {
        this.bias = bias;
        this.standardTime = standardTime;
        this.daylightTime = daylightTime;
    }

    public void setBias(int bias) {
        this.bias = bias;
    }

    void writeToXml(StringBuilder builder) {
        builder.append("<t:TimeZone><t:Bias>").append(bias).append("</t:Bias>");
        standardTime.writeToXml(builder, "StandardTime");
        daylightTime.writeToXml(builder, "DaylightTime");
        builder.append("</t:TimeZone>");
    }
}
