package exchange.ews;

import xml.XmlReader;

/**
 * A mailbox: display name, SMTP address and routing type.
 */
public class EmailAddress {
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    private String name;
    private String emailAddress;
    private String routingType;
    private String mailboxType;

    public EmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public EmailAddress(String emailAddress, String name) {
        this.emailAddress = emailAddress;
        this.name = name;
    }

    /**
     * Reads Name, EmailAddress, RoutingType and MailboxType up to the end tag elementName.
     */
    EmailAddress(XmlReader reader, String elementName) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && TYPES.equals(reader.getNamespaceURI())) {
                String local = reader.getLocalName();
                if ("Name".equals(local)) {
                    name = reader.getElementText();
                } else if ("EmailAddress".equals(local)) {
                    emailAddress = reader.getElementText();
                } else if ("RoutingType".equals(local)) {
                    routingType = reader.getElementText();
                } else if ("MailboxType".equals(local)) {
                    mailboxType = reader.getElementText();
                }
            }
            if (reader.isEndElement() && elementName.equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getAddress() {
        return emailAddress;
    }

    public String getRoutingType() {
        return routingType;
    }

    public String getMailboxType() {
        return mailboxType;
    }

    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<").append(elementName).append(">");
        if (name != null) {
            builder.append("<t:Name>").append(XmlUtils.escapeXml(name)).append("</t:Name>");
        }
        if (emailAddress != null) {
            builder.append("<t:EmailAddress>").append(XmlUtils.escapeXml(emailAddress)).append("</t:EmailAddress>");
        }
        if (routingType != null) {
            builder.append("<t:RoutingType>").append(XmlUtils.escapeXml(routingType)).append("</t:RoutingType>");
        }
        builder.append("</").append(elementName).append(">");
    }

    @Override
    public String toString() {
        return name != null ? name + " <" + emailAddress + ">" : emailAddress;
    }
}
