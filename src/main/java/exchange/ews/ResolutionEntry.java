package exchange.ews;

import xml.XmlReader;

/**
 * One Resolution of a ResolveNames response: the mailbox the name resolved to.
 */
public class ResolutionEntry {
    private EmailAddress mailbox;

    ResolutionEntry(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && "Mailbox".equals(reader.getLocalName())) {
                mailbox = new EmailAddress(reader, "Mailbox");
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
}
