package exchange;

import exchange.ews.AbstractNamedItem;
import exchange.ews.FolderId;
import xml.XmlReader;

/** An item or folder was moved from one folder to another. */
public class MovedEvent extends AbstractNamedItem {
    public MovedEvent(XmlReader reader) {
        super(reader);
    }

    public FolderId getOldParentId() {
        return getOldParentFolderId();
    }

    public FolderId getNewParentId() {
        return getParentFolderId();
    }
}
