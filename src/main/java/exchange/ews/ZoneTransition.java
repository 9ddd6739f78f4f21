package exchange.ews;

import exchange.DayOrdinal;

/**
 * When a time zone changes to standard or daylight time: its extra bias in minutes, the hour, and
 * the weekday of the given week of the month.
 */
public class ZoneTransition {
    private final int bias;
    private final Time2 time;
    private final DayOrdinal dayOrder;
    private final MonthOfYear month;
    private final DayOfWeekType dayOfWeek;

    public ZoneTransition(int bias, Time2 time, DayOrdinal dayOrder, MonthOfYear month, DayOfWeekType dayOfWeek) {
        this.bias = bias;
        this.time = time;
        this.dayOrder = dayOrder;
        this.month = month;
        this.dayOfWeek = dayOfWeek;
    }

    /** DayOrder counts the weeks from 1; the last week is 5. */
    void writeToXml(StringBuilder builder, String name) {
        builder.append("<t:").append(name).append("><t:Bias>").append(bias).append("</t:Bias><t:Time>").append(time)
                .append("</t:Time><t:DayOrder>").append(dayOrder.ordinal() + 1).append("</t:DayOrder><t:Month>")
                .append(month.ordinal() + 1).append("</t:Month><t:DayOfWeek>").append(EnumConverter.toXmlValue(dayOfWeek))
                .append("</t:DayOfWeek></t:").append(name).append(">");
    }
}
