package exchange;

import exchange.ews.AbstractNamedItem;
import exchange.ews.FolderId;
import xml.XmlReader;

/** An item or folder was copied from one folder to another. */
public class CopiedEvent extends AbstractNamedItem {
    public CopiedEvent(XmlReader reader) {
        super(reader);
    }

    /** The folder it was copied from. */
    public FolderId getSourceId() {
        return getOldParentFolderId();
    }

    /** The folder the copy is in. */
    public FolderId getDestinationId() {
        return getParentFolderId();
    }
}
