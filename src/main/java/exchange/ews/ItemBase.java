package exchange.ews;

import xml.XmlReader;

/**
 * A mail message and the meeting responses built on it.
 */
public class ItemBase extends EwsContact {
    public ItemBase() {
    }

    protected ItemBase(XmlReader reader) {
        super(reader);
    }
}
