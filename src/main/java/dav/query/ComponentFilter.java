package dav.query;

import factory.DavPropertyFactory;

import xml.XmlElement;

/**
 * The CalDAV comp-filter: a component name with an optional time range and nested filters.
 */
public class ComponentFilter extends XmlElement {
    public ComponentFilter(String prefix) {
        super(DavPropertyFactory.CALDAV, "comp-filter");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public void setTimeRange(TimeRange timeRange) {
        addChild(timeRange);
    }

    public void addComponentFilter(ComponentFilter filter) {
        addChild(filter);
    }
}
