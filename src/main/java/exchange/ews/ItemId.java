package exchange.ews;

import xml.XmlReader;

/**
 * Id and change key of an item on the server.
 */
public class ItemId extends ServerId {

    public ItemId(String id) {
        super(id, null);
    }

    public ItemId(String id, String changeKey) {
        super(id, changeKey);
    }

    ItemId(XmlReader reader, String elementName) {
        super(reader);
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    protected void writeToXml(StringBuilder builder) {
        writeToXml(builder, "t:ItemId");
    }
}
