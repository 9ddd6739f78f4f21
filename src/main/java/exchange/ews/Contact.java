package exchange.ews;

import xml.XmlReader;

/**
 * A contact item.
 */
public class Contact extends EwsContact {
    public Contact() {
    }

    Contact(XmlReader reader) {
        super(reader);
    }

    @Override
    String getElementName() {
        return "Contact";
    }
}
