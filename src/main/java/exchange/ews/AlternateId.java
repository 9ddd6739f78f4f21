package exchange.ews;

import xml.XmlReader;

/**
 * A converted id: its format, value and mailbox, read from the AlternateId attributes.
 */
public class AlternateId extends ItemIdBase {
    private final String format;
    private final String id;
    private final String mailbox;

    public AlternateId(String format, String id, String mailbox) {
        this.format = format;
        this.id = id;
        this.mailbox = mailbox;
    }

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

    @Override
    void writeToXml(StringBuilder builder) {
        builder.append("<t:AlternateId Format=\"").append(format).append("\" Id=\"").append(XmlUtils.escapeXml(id))
                .append("\" Mailbox=\"").append(XmlUtils.escapeXml(mailbox)).append("\"/>");
    }
}
