package exchange;

import exchange.ews.AbstractNamedItem;
import xml.XmlReader;

/** An item or folder was created. */
public class CreatedEvent extends AbstractNamedItem {
    public CreatedEvent(XmlReader reader) {
        super(reader);
    }
}
