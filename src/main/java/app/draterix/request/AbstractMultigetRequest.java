package app.draterix.request;

import property.DavProperty;

import xml.XmlElement;

/**
 * A multiget REPORT body: the properties and data element to return for each listed href.
 */
public abstract class AbstractMultigetRequest<T extends XmlElement> extends XmlElement {
    private final XmlElement prop;

    protected AbstractMultigetRequest(String namespaceURI, String localName) {
        super(namespaceURI, localName);
        prop = addChild(new XmlElement("DAV:", "prop"));
    }

    public void addHref(DavProperty[] properties) {
        for (DavProperty property : properties) {
            prop.addChild(property);
        }
    }

    public void setInnerQuery(T query) {
        prop.addChild(query);
    }

    public void setHrefs(String[] hrefs) {
        for (String href : hrefs) {
            addChild(new XmlElement("DAV:", "href")).setText(href);
        }
    }
}
