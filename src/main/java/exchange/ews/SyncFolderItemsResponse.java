package exchange.ews;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * Response of SyncFolderItems: the new sync state and the items created, updated, deleted or
 * marked read since the state the request sent.
 */
public class SyncFolderItemsResponse extends ServiceResponse {
    private String syncState;
    private boolean includesLastItemInRange = true;
    private List<EwsContact> createdItems;
    private List<EwsContact> updatedItems;
    private List<ItemId> deletedItems;
    private List<ChangeItem> readFlagChanges;

    SyncFolderItemsResponse(InputStream stream) {
        createdItems = new ArrayList<EwsContact>();
        updatedItems = new ArrayList<EwsContact>();
        deletedItems = new ArrayList<ItemId>();
        readFlagChanges = new ArrayList<ChangeItem>();
        readResponse(stream, "SyncFolderItemsResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        String name = reader.getLocalName();
        if ("SyncState".equals(name)) {
            syncState = reader.getElementText();
        } else if ("IncludesLastItemInRange".equals(name)) {
            includesLastItemInRange = Boolean.parseBoolean(reader.getElementText());
        } else if ("Create".equals(name) || "Update".equals(name)) {
            List<EwsContact> target = "Create".equals(name) ? createdItems : updatedItems;
            reader.nextTag();
            if (reader.isStartElement()) {
                target.add(EmptyItemResponse.newItem(reader));
            }
        } else if ("Delete".equals(name)) {
            reader.nextTag();
            if (reader.isStartElement()) {
                deletedItems.add(new ItemId(reader, "ItemId"));
            }
        } else if ("ReadFlagChange".equals(name)) {
            ItemId id = null;
            boolean read = false;
            while (reader.hasNext()) {
                if (reader.isStartElement() && "ItemId".equals(reader.getLocalName())) {
                    id = new ItemId(reader, "ItemId");
                } else if (reader.isStartElement() && "IsRead".equals(reader.getLocalName())) {
                    read = Boolean.parseBoolean(reader.getElementText());
                } else if (reader.isEndElement() && "ReadFlagChange".equals(reader.getLocalName())) {
                    break;
                }
                reader.next();
            }
            readFlagChanges.add(new ChangeItem(id, read));
        }
    }

    public String getSyncState() {
        return syncState;
    }

    public boolean includesLastItemInRange() {
        return includesLastItemInRange;
    }

    public List<EwsContact> getCreatedItems() {
        return createdItems;
    }

    public List<EwsContact> getUpdatedItems() {
        return updatedItems;
    }

    public List<ItemId> getDeletedItems() {
        return deletedItems;
    }

    public List<ChangeItem> getReadFlagChanges() {
        return readFlagChanges;
    }
}
