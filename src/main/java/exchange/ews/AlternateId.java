package exchange.ews;

import xml.XmlReader;

/**
 * A converted id: its format, value and mailbox, read from the AlternateId attributes.
 */
public class AlternateId {
    private final String format;
    private final String id;
    private final String mailbox;

    AlternateId(XmlReader reader) {
        format = reader.getAttributeValue(null, "Format");
        id = reader.getAttributeValue(null, "Id");
        mailbox = reader.getAttributeValue(null, "Mailbox");
    }

    public String getFormat() {
        return format;
    }

    public String getId() {
        return id;
    }

    public String getMailbox() {
        return mailbox;
    }
}
