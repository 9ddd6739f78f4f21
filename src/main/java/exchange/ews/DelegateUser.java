package exchange.ews;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.XmlReader;

/**
 * A delegate: who it is, its permission level per folder and whether it sees private items and
 * gets copies of meeting messages.
 */
public class DelegateUser {
    private DelegateUserId userId;
    private final Map<String, String> permissions = new LinkedHashMap<String, String>();
    private boolean receiveCopiesOfMeetingMessages;
    private boolean viewPrivateItems;

    public DelegateUser() {
    }

    public DelegateUser(DelegateUserId userId) {
        this.userId = userId;
    }

    DelegateUser(XmlReader reader) {
        boolean inPermissions = false;
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("UserId".equals(name)) {
                    userId = new DelegateUserId(reader);
                } else if ("DelegatePermissions".equals(name)) {
                    inPermissions = true;
                } else if (inPermissions) {
                    permissions.put(name, reader.getElementText());
                } else if ("ReceiveCopiesOfMeetingMessages".equals(name)) {
                    receiveCopiesOfMeetingMessages = Boolean.parseBoolean(reader.getElementText());
                } else if ("ViewPrivateItems".equals(name)) {
                    viewPrivateItems = Boolean.parseBoolean(reader.getElementText());
                }
            } else if (reader.isEndElement()) {
                if ("DelegatePermissions".equals(reader.getLocalName())) {
                    inPermissions = false;
                } else if ("DelegateUser".equals(reader.getLocalName())) {
                    break;
                }
            }
            reader.next();
        }
    }

    public DelegateUserId getUserId() {
        return userId;
    }

    /**
     * Permission level by folder element name ("CalendarFolderPermissionLevel" to "Editor").
     */
    public Map<String, String> getPermissions() {
        return permissions;
    }

    public boolean isReceiveCopiesOfMeetingMessages() {
        return receiveCopiesOfMeetingMessages;
    }

    public boolean isViewPrivateItems() {
        return viewPrivateItems;
    }

    public boolean isReceiveMeetingRequests() {
        return receiveCopiesOfMeetingMessages;
    }

    public DelegateUserId getUserDetails() {
        return userId;
    }

    public PermissionLevel getCalendarLevel() {
        return level("CalendarFolderPermissionLevel");
    }

    public PermissionLevel getContactsLevel() {
        return level("ContactsFolderPermissionLevel");
    }

    public PermissionLevel getInboxLevel() {
        return level("InboxFolderPermissionLevel");
    }

    public PermissionLevel getNotesLevel() {
        return level("NotesFolderPermissionLevel");
    }

    public PermissionLevel getTasksLevel() {
        return level("TasksFolderPermissionLevel");
    }

    public void setUserId(DelegateUserId userId) {
        this.userId = userId;
    }

    public void setReceiveMeetingRequests(boolean receiveMeetingRequests) {
        this.receiveCopiesOfMeetingMessages = receiveMeetingRequests;
    }

    public void setViewPrivateItems(boolean viewPrivateItems) {
        this.viewPrivateItems = viewPrivateItems;
    }

    public void setCalendarLevel(PermissionLevel level) {
        setLevel("CalendarFolderPermissionLevel", level);
    }

    public void setContactsLevel(PermissionLevel level) {
        setLevel("ContactsFolderPermissionLevel", level);
    }

    public void setInboxLevel(PermissionLevel level) {
        setLevel("InboxFolderPermissionLevel", level);
    }

    public void setNotesLevel(PermissionLevel level) {
        setLevel("NotesFolderPermissionLevel", level);
    }

    public void setTasksLevel(PermissionLevel level) {
        setLevel("TasksFolderPermissionLevel", level);
    }

    private void setLevel(String folderElement, PermissionLevel level) {
        if (level == PermissionLevel.NOT_DEFINED) {
            permissions.remove(folderElement);
        } else {
            permissions.put(folderElement, EnumConverter.toXmlValue(level));
        }
    }

    /**
     * A folder without a level given is NONE.
     */
    private PermissionLevel level(String folderElement) {
        return EnumConverter.parsePermissionLevel(permissions.get(folderElement));
    }

    void writeToXml(StringBuilder builder) {
        builder.append("<t:DelegateUser>");
        userId.writeToXml(builder);
        if (!permissions.isEmpty()) {
            builder.append("<t:DelegatePermissions>");
            for (Map.Entry<String, String> entry : permissions.entrySet()) {
                builder.append("<t:").append(entry.getKey()).append(">").append(XmlUtils.escapeXml(entry.getValue()))
                        .append("</t:").append(entry.getKey()).append(">");
            }
            builder.append("</t:DelegatePermissions>");
        }
        builder.append("<t:ReceiveCopiesOfMeetingMessages>").append(receiveCopiesOfMeetingMessages)
                .append("</t:ReceiveCopiesOfMeetingMessages><t:ViewPrivateItems>").append(viewPrivateItems)
                .append("</t:ViewPrivateItems></t:DelegateUser>");
    }
}
