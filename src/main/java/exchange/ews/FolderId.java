package exchange.ews;

import xml.XmlReader;

/**
 * Id and change key of a folder on the server.
 */
public class FolderId extends ServerId {

    public FolderId(String id) {
        super(id, null);
    }

    public FolderId(String id, String changeKey) {
        super(id, changeKey);
    }

    FolderId(XmlReader reader, String elementName) {
        super(reader);
    }

    void writeToXml(StringBuilder builder) {
        writeToXml(builder, "t:FolderId");
    }
}
