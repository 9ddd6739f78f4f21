package exchange.ews;

import xml.XmlReader;

/**
 * Id and change key of a folder or an item on the server.
 */
public class ServerId {
    private final String id;
    protected String changeKey;

    public ServerId(String id, String changeKey) {
        this.id = id;
        this.changeKey = changeKey;
    }

    /**
     * Reads the Id and ChangeKey attributes of the element the reader sits on.
     */
    ServerId(XmlReader reader) {
        this(reader.getAttributeValue(null, "Id"), reader.getAttributeValue(null, "ChangeKey"));
    }

    public String getId() {
        return id;
    }

    public String getUniqueId() {
        return id;
    }

    public String getChangeKey() {
        return changeKey;
    }

    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<").append(elementName).append(" Id=\"").append(XmlUtils.escapeXml(id)).append("\"");
        if (changeKey != null) {
            builder.append(" ChangeKey=\"").append(XmlUtils.escapeXml(changeKey)).append("\"");
        }
        builder.append("/>");
    }

    @Override
    public String toString() {
        return id;
    }
}
