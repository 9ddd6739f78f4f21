package exchange.ews;

import java.util.Date;

import xml.XmlReader;

/**
 * One changed occurrence of a recurring series, as the master lists it (an Occurrence element of
 * ModifiedOccurrences).
 */
public class ModifiedOccurrence {
    private ItemId itemId;
    private Date start;
    private Date end;
    private Date originalStart;

    ModifiedOccurrence(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("ItemId".equals(name)) {
                    itemId = new ItemId(reader, name);
                } else if ("Start".equals(name)) {
                    start = XmlUtils.parseDate(reader.getElementText());
                } else if ("End".equals(name)) {
                    end = XmlUtils.parseDate(reader.getElementText());
                } else if ("OriginalStart".equals(name)) {
                    originalStart = XmlUtils.parseDate(reader.getElementText());
                }
            } else if (reader.isEndElement() && "Occurrence".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public ItemId getItemId() {
        return itemId;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /** The start the occurrence had in the series before it was changed. */
    public Date getDate() {
        return originalStart;
    }
}
