package exchange.ews;

/**
 * One attendee of an availability request.
 */
public class MailboxData {
    private final String address;
    private final String attendeeType;

    public MailboxData(String address, String attendeeType) {
        this.address = address;
        this.attendeeType = attendeeType;
    }

    @Override
    public String toString() {
        return "<t:MailboxData><t:Email><t:Address>" + XmlUtils.escapeXml(address) + "</t:Address></t:Email>"
                + "<t:AttendeeType>" + attendeeType + "</t:AttendeeType></t:MailboxData>";
    }
}
