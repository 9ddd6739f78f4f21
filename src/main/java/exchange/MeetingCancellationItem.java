package exchange;

import exchange.ews.MeetingMessageItem;
import xml.XmlReader;

/**
 * A meeting cancellation sent by the organizer.
 */
public class MeetingCancellationItem extends MeetingMessageItem {
    public MeetingCancellationItem(XmlReader reader) {
        super(reader);
    }
}
