package exchange.ews;

import xml.XmlReader;

/**
 * A calendar item.
 */
public class EwsCalendarItem extends EwsContact {
    public EwsCalendarItem() {
    }

    EwsCalendarItem(XmlReader reader) {
        super(reader);
    }

    @Override
    String getElementName() {
        return "CalendarItem";
    }
}
