package exchange.ews;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * Response of SyncFolderHierarchy: the new sync state and the folders created, updated or deleted
 * since the state the request sent.
 */
public class FolderHierarchyResponse extends ServiceResponse {
    private String syncState;
    private boolean includesLastFolderInRange = true;
    private List<Folder> createdFolders;
    private List<Folder> updatedFolders;
    private List<FolderId> deletedFolderIds;

    FolderHierarchyResponse(InputStream stream) {
        createdFolders = new ArrayList<Folder>();
        updatedFolders = new ArrayList<Folder>();
        deletedFolderIds = new ArrayList<FolderId>();
        readResponse(stream, "SyncFolderHierarchyResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        String name = reader.getLocalName();
        if ("SyncState".equals(name)) {
            syncState = reader.getElementText();
        } else if ("IncludesLastFolderInRange".equals(name)) {
            includesLastFolderInRange = Boolean.parseBoolean(reader.getElementText());
        } else if ("Create".equals(name) || "Update".equals(name)) {
            List<Folder> target = "Create".equals(name) ? createdFolders : updatedFolders;
            reader.nextTag();
            if (reader.isStartElement()) {
                target.add(FolderUpdateResult.newFolder(reader));
            }
        } else if ("Delete".equals(name)) {
            reader.nextTag();
            if (reader.isStartElement()) {
                deletedFolderIds.add(new FolderId(reader, "FolderId"));
            }
        }
    }

    public String getSyncState() {
        return syncState;
    }

    public boolean includesLastFolderInRange() {
        return includesLastFolderInRange;
    }

    public List<Folder> getCreatedFolders() {
        return createdFolders;
    }

    public List<Folder> getUpdatedFolders() {
        return updatedFolders;
    }

    public List<FolderId> getDeletedFolderIds() {
        return deletedFolderIds;
    }
}
