package exchange.ews;

import xml.XmlReader;

/**
 * What the signed-in user may do in a folder.
 */
public class EffectiveRights {
    private boolean createContents;
    private boolean createHierarchy;
    private boolean delete;
    private boolean modify;
    private boolean read;
    private boolean viewPrivateItems;

    EffectiveRights(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("CreateContents".equals(name)) {
                    createContents = Boolean.parseBoolean(reader.getElementText());
                } else if ("CreateHierarchy".equals(name)) {
                    createHierarchy = Boolean.parseBoolean(reader.getElementText());
                } else if ("Delete".equals(name)) {
                    delete = Boolean.parseBoolean(reader.getElementText());
                } else if ("Modify".equals(name)) {
                    modify = Boolean.parseBoolean(reader.getElementText());
                } else if ("Read".equals(name)) {
                    read = Boolean.parseBoolean(reader.getElementText());
                } else if ("ViewPrivateItems".equals(name)) {
                    viewPrivateItems = Boolean.parseBoolean(reader.getElementText());
                }
            }
            if (reader.isEndElement() && "EffectiveRights".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public boolean canCreateItems() {
        return createContents;
    }

    public boolean canCreateSubfolders() {
        return createHierarchy;
    }

    public boolean canDelete() {
        return delete;
    }

    public boolean canEditAll() {
        return modify;
    }

    public boolean canRead() {
        return read;
    }

    public boolean canReadAll() {
        return viewPrivateItems;
    }
}
