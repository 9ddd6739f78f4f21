/*
 * Stand-in for the WebDAV client library's property of a DAV response, which no registry serves:
 * one element under DAV:prop with the status of its DAV:propstat.
 */
package davmodel;

import davxml.DomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DavProperty {
    protected final DavResponse response;
    protected final Element element;

    public DavProperty(DavResponse response, Element element) {
        this.response = response;
        this.element = element;
    }

    public String getName() {
        return element.getLocalName();
    }

    public String getNamespaceURI() {
        return element.getNamespaceURI();
    }

    public Element getElement() {
        return element;
    }

    public String getValue() {
        return element.getTextContent().trim();
    }

    /** The status code of the propstat that holds this property, or -1. */
    public int getStatus() {
        Node prop = element.getParentNode();
        Node propstat = (prop != null) ? prop.getParentNode() : null;
        if (propstat == null) {
            return -1;
        }
        Element status = DomUtils.getChildElement(propstat, "DAV:", "status");
        return (status != null) ? DomUtils.parseStatus(DomUtils.getText(status)) : -1;
    }
}
