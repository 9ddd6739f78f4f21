package exchange.ews;

import xml.XmlReader;

/**
 * Free/busy of one attendee: its result and merged free/busy string.
 */
public class AttendeeAvailability extends ServiceResponse {
    private String mergedFreeBusy;

    AttendeeAvailability(XmlReader reader) {
        readMessage(reader, "FreeBusyResponse");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("MergedFreeBusy".equals(reader.getLocalName())) {
            mergedFreeBusy = reader.getElementText();
        }
    }

    public String getMergedFreeBusy() {
        return mergedFreeBusy;
    }
}
