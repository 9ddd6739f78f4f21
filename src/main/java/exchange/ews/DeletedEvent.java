package exchange.ews;

import xml.XmlReader;

/** An item or folder was deleted. */
public class DeletedEvent extends AbstractNamedItem {
    public DeletedEvent(XmlReader reader) {
        super(reader);
    }
}
