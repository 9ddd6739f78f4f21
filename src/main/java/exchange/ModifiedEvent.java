package exchange;

import exchange.ews.AbstractNamedItem;
import xml.XmlReader;

/** An item or folder was changed. */
public class ModifiedEvent extends AbstractNamedItem {
    public ModifiedEvent(XmlReader reader) {
        super(reader);
    }
}
