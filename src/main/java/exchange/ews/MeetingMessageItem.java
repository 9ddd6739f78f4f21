package exchange.ews;

import xml.XmlReader;

/**
 * A meeting message in the mailbox: request, response or cancellation. It points at the calendar
 * item it belongs to.
 */
public class MeetingMessageItem extends ItemBase2 {
    public MeetingMessageItem() {
    }

    protected MeetingMessageItem(XmlReader reader) {
        super(reader);
    }
}
