package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import exchange.MeetingCancellationItem;
import exchange.MeetingRequestItem;
import xml.XmlReader;

/**
 * The response to one item of a create, get, update, move or copy: its result and the items it
 * returned.
 */
public class EmptyItemResponse extends ServiceResponse {
    private List<EwsContact> items;

    EmptyItemResponse(XmlReader reader, String elementName) {
        items = new ArrayList<EwsContact>();
        readMessage(reader, elementName);
    }

    @Override
    void readElement(XmlReader reader) {
        if ("Items".equals(reader.getLocalName())) {
            items = readItems(reader, "Items");
        }
    }

    /**
     * Reads each item element up to the end tag elementName.
     */
    static List<EwsContact> readItems(XmlReader reader, String elementName) {
        List<EwsContact> result = new ArrayList<EwsContact>();
        reader.next();
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                result.add(newItem(reader));
            } else if (reader.isEndElement() && elementName.equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
        return result;
    }

    static EwsContact newItem(XmlReader reader) {
        String name = reader.getLocalName();
        if ("Contact".equals(name)) {
            return new Contact(reader);
        } else if ("CalendarItem".equals(name)) {
            return new EwsCalendarItem(reader);
        } else if ("MeetingRequest".equals(name)) {
            return new MeetingRequestItem(reader);
        } else if ("MeetingCancellation".equals(name)) {
            return new MeetingCancellationItem(reader);
        } else if ("MeetingResponse".equals(name) || "MeetingMessage".equals(name)) {
            return new MeetingMessageItem(reader);
        } else if ("Message".equals(name)) {
            return new ItemBase2(reader);
        } else if ("DistributionList".equals(name)) {
            return new DistributionList(reader);
        } else if ("Task".equals(name)) {
            return new TaskItem(reader);
        } else if ("Item".equals(name)) {
            return new EwsNote(reader);
        }
        return new EwsContact(reader);
    }

    public List<EwsContact> getItems() {
        return items;
    }
}
