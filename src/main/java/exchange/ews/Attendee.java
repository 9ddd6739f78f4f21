package exchange.ews;

import xml.XmlReader;

/**
 * An attendee of a meeting: its mailbox and how it answered.
 */
public class Attendee {
    private EmailAddress emailAddress;
    private ResponseKind status = ResponseKind.UNKNOWN;

    Attendee(XmlReader reader) {
        String address = null;
        String name = null;
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String element = reader.getLocalName();
                if ("EmailAddress".equals(element)) {
                    address = reader.getElementText();
                } else if ("Name".equals(element)) {
                    name = reader.getElementText();
                } else if ("ResponseType".equals(element)) {
                    status = toResponseKind(reader.getElementText());
                }
            } else if (reader.isEndElement() && "Attendee".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
        emailAddress = new EmailAddress(address, name);
    }

    private static ResponseKind toResponseKind(String value) {
        switch (value) {
            case "Organizer":
                return ResponseKind.ORGANIZER;
            case "Tentative":
                return ResponseKind.TENTATIVE;
            case "Accept":
                return ResponseKind.ACCEPT;
            case "Decline":
                return ResponseKind.DECLINE;
            case "NoResponseReceived":
                return ResponseKind.NO_RESPONSE_RECEIVED;
            default:
                return ResponseKind.UNKNOWN;
        }
    }

    public EmailAddress getEmailAddress() {
        return emailAddress;
    }

    public ResponseKind getStatus() {
        return status;
    }
}
