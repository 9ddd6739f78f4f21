package exchange.ews;

import xml.XmlReader;

/**
 * Names a delegate by SMTP address (or display name).
 */
public class DelegateUserId {
    private String primarySmtpAddress;
    private String displayName;

    public DelegateUserId(String primarySmtpAddress) {
        this.primarySmtpAddress = primarySmtpAddress;
    }

    DelegateUserId(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && "PrimarySmtpAddress".equals(reader.getLocalName())) {
                primarySmtpAddress = reader.getElementText();
            } else if (reader.isStartElement() && "DisplayName".equals(reader.getLocalName())) {
                displayName = reader.getElementText();
            }
            if (reader.isEndElement() && "UserId".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public String getId() {
        return primarySmtpAddress;
    }

    public String getEmailAddress() {
        return primarySmtpAddress;
    }

    public String getPrimarySmtpAddress() {
        return primarySmtpAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    void writeToXml(StringBuilder builder) {
        builder.append("<t:UserId><t:PrimarySmtpAddress>").append(XmlUtils.escapeXml(primarySmtpAddress))
                .append("</t:PrimarySmtpAddress></t:UserId>");
    }
}
