package dav.query;

import factory.DavPropertyFactory;

import property.DavProperty;

import xml.XmlElement;

/**
 * The CalDAV calendar-query body: the properties to return and the component filter.
 */
public class CalendarQuery extends XmlElement {
    public CalendarQuery(String caldavPrefix, String davPrefix) {
        super(DavPropertyFactory.CALDAV, "calendar-query");
    }

    public void setProperties(DavProperty[] properties) {
        XmlElement prop = addChild(new XmlElement("DAV:", "prop"));
        for (DavProperty property : properties) {
            prop.addChild(property);
        }
    }

    public void setComponentFilter(ComponentFilter filter) {
        addChild(new XmlElement(DavPropertyFactory.CALDAV, "filter")).addChild(filter);
    }
}
