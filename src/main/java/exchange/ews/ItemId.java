package exchange.ews;

import xml.XmlReader;

/**
 * Id and change key of an item on the server.
 */
public class ItemId {
    private String id;
    private String changeKey;

    public ItemId(String id) {
        this.id = id;
    }

    public ItemId(String id, String changeKey) {
        this.id = id;
        this.changeKey = changeKey;
    }

    /**
     * Reads the Id and ChangeKey attributes of the element the reader sits on.
     */
    ItemId(XmlReader reader, String elementName) {
        id = reader.getAttributeValue(null, "Id");
        changeKey = reader.getAttributeValue(null, "ChangeKey");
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

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    protected void writeToXml(StringBuilder builder) {
        writeToXml(builder, "t:ItemId");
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
