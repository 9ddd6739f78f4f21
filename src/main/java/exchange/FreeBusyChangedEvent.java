package exchange;

import exchange.ews.AbstractNamedItem;
import xml.XmlReader;

/** The free/busy time of a calendar item changed. */
public class FreeBusyChangedEvent extends AbstractNamedItem {
    public FreeBusyChangedEvent(XmlReader reader) {
        super(reader);
    }
}
