package dav.query;

import factory.DavPropertyFactory;

import xml.XmlElement;

/**
 * The CalDAV calendar-data element: asks for each resource's iCalendar text.
 */
public class CalendarDataFilter extends XmlElement {
    public CalendarDataFilter() {
        super(DavPropertyFactory.CALDAV, "calendar-data");
    }
}
