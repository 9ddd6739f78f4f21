package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * The response to one folder of a get, create, update or empty request, with the folders it
 * returned.
 */
public class FolderUpdateResult extends ServiceResponse {
    private List<Folder> folders;

    FolderUpdateResult(XmlReader reader, String elementName) {
        folders = new ArrayList<Folder>();
        readMessage(reader, elementName);
    }

    @Override
    void readElement(XmlReader reader) {
        if ("Folders".equals(reader.getLocalName())) {
            folders = readFolders(reader, "Folders");
        }
    }

    static List<Folder> readFolders(XmlReader reader, String elementName) {
        List<Folder> result = new ArrayList<Folder>();
        reader.next();
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                result.add(newFolder(reader));
            } else if (reader.isEndElement() && elementName.equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
        return result;
    }

    static Folder newFolder(XmlReader reader) {
        String name = reader.getLocalName();
        if ("ContactsFolder".equals(name)) {
            return new ContactsFolder(reader);
        } else if ("TasksFolder".equals(name)) {
            return new TasksFolder(reader);
        } else if ("CalendarFolder".equals(name)) {
            return new CalendarFolder(reader);
        }
        return new Folder(reader);
    }

    public List<Folder> getFolders() {
        return folders;
    }
}
