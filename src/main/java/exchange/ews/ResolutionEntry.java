package exchange.ews;

import xml.XmlReader;

/**
 * One Resolution of a ResolveNames response: the mailbox the name resolved to.
 */
public class ResolutionEntry {
    private EmailAddress mailbox;
    private Contact contact;

    ResolutionEntry(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && "Mailbox".equals(reader.getLocalName())) {
                mailbox = new EmailAddress(reader, "Mailbox");
            } else if (reader.isStartElement() && "Contact".equals(reader.getLocalName())) {
                contact = new Contact(reader);
            }
            if (reader.isEndElement() && "Resolution".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public EmailAddress getMailbox() {
        return mailbox;
    }

    public EmailAddress getEmailAddress() {
        return mailbox;
    }

    /**
     * The directory contact, when full contact data was asked for; else null.
     */
    public Contact getContact() {
        return contact;
    }
}
