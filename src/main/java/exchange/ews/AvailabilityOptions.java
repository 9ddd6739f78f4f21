package exchange.ews;

/**
 * Free/busy options of an availability request: view type and merge interval.
 */
public class AvailabilityOptions {
    private final String requestedView;
    private final int mergedFreeBusyIntervalInMinutes;
    private final TimeWindow timeWindow;

    public AvailabilityOptions(String requestedView, int mergedFreeBusyIntervalInMinutes, TimeWindow timeWindow) {
        this.requestedView = requestedView;
        this.mergedFreeBusyIntervalInMinutes = mergedFreeBusyIntervalInMinutes;
        this.timeWindow = timeWindow;
    }

    void writeToXml(StringBuilder builder) {
        builder.append("<t:FreeBusyViewOptions>");
        timeWindow.writeToXml(builder);
        builder.append("<t:MergedFreeBusyIntervalInMinutes>").append(mergedFreeBusyIntervalInMinutes)
                .append("</t:MergedFreeBusyIntervalInMinutes><t:RequestedView>").append(requestedView)
                .append("</t:RequestedView></t:FreeBusyViewOptions>");
    }
}
