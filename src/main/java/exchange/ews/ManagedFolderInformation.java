package exchange.ews;

import xml.XmlReader;

/**
 * Managed folder settings of a folder; only whether the folder is managed is kept.
 */
public class ManagedFolderInformation {
    private boolean isManagedFoldersRoot;

    ManagedFolderInformation(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && "IsManagedFoldersRoot".equals(reader.getLocalName())) {
                isManagedFoldersRoot = Boolean.parseBoolean(reader.getElementText());
            }
            if (reader.isEndElement() && "ManagedFolderInformation".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public boolean isManagedFoldersRoot() {
        return isManagedFoldersRoot;
    }
}
