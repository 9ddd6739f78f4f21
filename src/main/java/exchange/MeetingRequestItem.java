package exchange;

import exchange.ews.MeetingMessageItem;
import xml.XmlReader;

/**
 * A meeting request: a meeting message that carries the meeting's own calendar fields.
 */
public class MeetingRequestItem extends MeetingMessageItem {
    public MeetingRequestItem(XmlReader reader) {
        super(reader);
    }
}
