package exchange.ews;

import xml.XmlReader;

/**
 * One member of a distribution list, named by its mailbox.
 */
public class DistributionMember {
    private EmailAddress emailAddress;

    public DistributionMember(EmailAddress emailAddress) {
        this.emailAddress = emailAddress;
    }

    DistributionMember(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && "EmailAddress".equals(reader.getLocalName())) {
                emailAddress = new EmailAddress(reader.getElementText());
            } else if (reader.isEndElement() && "Member".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    /** The Member element, as a list writes it and a members change sends it. */
    @Override
    public String toString() {
        return "<t:Member><t:Mailbox><t:EmailAddress>" + XmlUtils.escapeXml(emailAddress.getAddress())
                + "</t:EmailAddress></t:Mailbox></t:Member>";
    }

    public EmailAddress getEmailAddress() {
        return emailAddress;
    }
}
