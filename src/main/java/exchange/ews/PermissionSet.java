package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * A folder's permissions (PermissionSet; a calendar folder's holds CalendarPermission entries).
 */
public class PermissionSet {
    private final String elementName;
    private final List<ItemPermission> permissions = new ArrayList<ItemPermission>();
    private boolean calendar;

    /**
     * Calendar folders list CalendarPermission entries inside their PermissionSet; both kinds are
     * read.
     */
    PermissionSet(XmlReader reader) {
        elementName = reader.getLocalName();
        while (reader.hasNext()) {
            if (reader.isStartElement() && ("Permission".equals(reader.getLocalName())
                    || "CalendarPermission".equals(reader.getLocalName()))) {
                calendar |= "CalendarPermission".equals(reader.getLocalName());
                permissions.add(new ItemPermission(reader, reader.getLocalName()));
            }
            if (reader.isEndElement() && elementName.equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public List<ItemPermission> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        String entryName = calendar ? "CalendarPermission" : "Permission";
        StringBuilder builder = new StringBuilder("<t:").append(elementName).append("><t:").append(entryName).append("s>");
        for (Permission permission : permissions) {
            permission.writeToXml(builder, entryName);
        }
        return builder.append("</t:").append(entryName).append("s></t:").append(elementName).append(">").toString();
    }
}
