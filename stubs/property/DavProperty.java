/*
 * Stand-in for the WebDAV client library's request property, which no registry serves: a property
 * name written into the DAV:prop of a request.
 */
package property;

import xml.XmlElement;

public class DavProperty extends XmlElement {
    public DavProperty(String namespaceURI, String localName) {
        super(namespaceURI, localName);
    }
}
