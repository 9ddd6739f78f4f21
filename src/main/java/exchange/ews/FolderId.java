package exchange.ews;

import xml.XmlReader;

/**
 * Id and change key of a folder on the server.
 */
public class FolderId {
    private String id;
    private String changeKey;

    public FolderId(String id) {
        this.id = id;
    }

    public FolderId(String id, String changeKey) {
        this.id = id;
        this.changeKey = changeKey;
    }

    /**
     * Reads the Id and ChangeKey attributes of the element the reader sits on.
     */
    FolderId(XmlReader reader, String elementName) {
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

    void writeToXml(StringBuilder builder) {
        writeToXml(builder, "t:FolderId");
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
