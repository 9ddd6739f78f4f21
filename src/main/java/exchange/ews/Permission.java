package exchange.ews;

import xml.XmlReader;

/**
 * One entry of a folder's permission set: a user (by address, or Default/Anonymous) and its level.
 */
public class Permission {
    private String primarySmtpAddress;
    private String distinguishedUser;
    private String permissionLevel;
    private boolean canCreateItems;
    private PermissionScope editItems = PermissionScope.NONE;
    private PermissionScope deleteItems = PermissionScope.NONE;
    private AttendeeDetailLevel readItems = AttendeeDetailLevel.NONE;

    Permission(XmlReader reader, String elementName) {
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("CanCreateItems".equals(name)) {
                    canCreateItems = Boolean.parseBoolean(reader.getElementText());
                } else if ("EditItems".equals(name)) {
                    editItems = PermissionScope.fromXml(reader.getElementText());
                } else if ("DeleteItems".equals(name)) {
                    deleteItems = PermissionScope.fromXml(reader.getElementText());
                } else if ("ReadItems".equals(name)) {
                    readItems = AttendeeDetailLevel.fromXml(reader.getElementText());
                } else if ("PrimarySmtpAddress".equals(name)) {
                    primarySmtpAddress = reader.getElementText();
                } else if ("DistinguishedUser".equals(name)) {
                    distinguishedUser = reader.getElementText();
                } else if (name.endsWith("PermissionLevel")) {
                    permissionLevel = reader.getElementText();
                }
            }
            if (reader.isEndElement() && elementName.equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    Permission(Permission other) {
        primarySmtpAddress = other.primarySmtpAddress;
        distinguishedUser = other.distinguishedUser;
        permissionLevel = other.permissionLevel;
        canCreateItems = other.canCreateItems;
        editItems = other.editItems;
        deleteItems = other.deleteItems;
        readItems = other.readItems;
    }

    public boolean canCreateItems() {
        return canCreateItems;
    }

    public boolean canDeleteItems() {
        return deleteItems != PermissionScope.NONE;
    }

    public PermissionScope getEditScope() {
        return editItems;
    }

    /**
     * Reading is all or nothing: full details read every item.
     */
    public PermissionScope getReadScope() {
        return readItems == AttendeeDetailLevel.FULL_DETAILS ? PermissionScope.ALL : PermissionScope.NONE;
    }

    public AttendeeDetailLevel getDetailLevel() {
        return readItems;
    }

    public DelegateUserId getDelegateUserId() {
        return new DelegateUserId(primarySmtpAddress);
    }

    public String getPrimarySmtpAddress() {
        return primarySmtpAddress;
    }

    public EmailAddress getUserId() {
        return new EmailAddress(primarySmtpAddress);
    }

    public String getDistinguishedUser() {
        return distinguishedUser;
    }

    public String getPermissionLevel() {
        return permissionLevel;
    }

    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<t:").append(elementName).append("><t:UserId>");
        if (primarySmtpAddress != null) {
            builder.append("<t:PrimarySmtpAddress>").append(XmlUtils.escapeXml(primarySmtpAddress)).append("</t:PrimarySmtpAddress>");
        }
        if (distinguishedUser != null) {
            builder.append("<t:DistinguishedUser>").append(XmlUtils.escapeXml(distinguishedUser)).append("</t:DistinguishedUser>");
        }
        builder.append("</t:UserId><t:").append(elementName).append("Level>").append(XmlUtils.escapeXml(permissionLevel))
                .append("</t:").append(elementName).append("Level></t:").append(elementName).append(">");
    }
}
