package exchange;

import exchange.ews.AbstractNamedItem;
import xml.XmlReader;

/** The subscription is alive; nothing changed. */
public class StatusEvent extends AbstractNamedItem {
    public StatusEvent(XmlReader reader) {
        super(reader);
    }
}
