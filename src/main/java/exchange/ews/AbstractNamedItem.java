package exchange.ews;

import xml.XmlReader;

/**
 * One event of a streaming notification (CreatedEvent, MovedEvent and the others): the item or
 * folder it concerns and the folder it is in, and for a move or copy where they were before.
 */
public abstract class AbstractNamedItem {
    private ServerId itemId;
    private FolderId parentFolderId;
    private ServerId oldItemId;
    private FolderId oldParentFolderId;

    /** Reads the event element the reader sits on, up to its end tag. */
    protected AbstractNamedItem(XmlReader reader) {
        String element = reader.getLocalName();
        reader.next();
        while (reader.hasNext() && !(reader.isEndElement() && element.equals(reader.getLocalName()))) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("ItemId".equals(name)) {
                    itemId = new ItemId(reader, name);
                } else if ("FolderId".equals(name)) {
                    itemId = new FolderId(reader, name);
                } else if ("ParentFolderId".equals(name)) {
                    parentFolderId = new FolderId(reader, name);
                } else if ("OldItemId".equals(name)) {
                    oldItemId = new ItemId(reader, name);
                } else if ("OldFolderId".equals(name)) {
                    oldItemId = new FolderId(reader, name);
                } else if ("OldParentFolderId".equals(name)) {
                    oldParentFolderId = new FolderId(reader, name);
                }
            }
            reader.next();
        }
    }

    /** The item's ItemId, or a FolderId when the event concerns a folder. */
    public ServerId getItemId() {
        return itemId;
    }

    public FolderId getParentFolderId() {
        return parentFolderId;
    }

    protected ServerId getOldItemId() {
        return oldItemId;
    }

    protected FolderId getOldParentFolderId() {
        return oldParentFolderId;
    }
}
