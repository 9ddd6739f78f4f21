package exchange;

import exchange.ews.AbstractNamedItem;
import xml.XmlReader;

/** A message arrived. */
public class NewMailEvent extends AbstractNamedItem {
    public NewMailEvent(XmlReader reader) {
        super(reader);
    }
}
