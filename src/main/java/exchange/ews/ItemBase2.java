package exchange.ews;

import xml.XmlReader;

/**
 * A mail message (Message element): read for its body or MIME content, created from MIME for
 * drafts and sends.
 */
public class ItemBase2 extends ItemBase {
    public ItemBase2() {
    }

    protected ItemBase2(XmlReader reader) {
        super(reader);
    }

    @Override
    String getElementName() {
        return "Message";
    }
}
