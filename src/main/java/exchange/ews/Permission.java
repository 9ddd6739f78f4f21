package exchange.ews;

import xml.XmlReader;

/**
 * One entry of a folder's permission set: a user (by address, or Default/Anonymous) and its level.
 */
public class Permission {
    private String primarySmtpAddress;
    private String distinguishedUser;
    private String permissionLevel;

    Permission(XmlReader reader, String elementName) {
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("PrimarySmtpAddress".equals(name)) {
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
