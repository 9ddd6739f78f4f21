/*
 * Stand-in for the WebDAV client library's DOM helpers, which no registry serves: element lookup
 * by namespace, element text and the status code of a DAV status line.
 */
package davxml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DomUtils {

    private DomUtils() {
    }

    /** All elements below the node with that local name and namespace. */
    public static NodeList getElements(Node node, String localName, String namespaceURI) {
        if (node instanceof Document) {
            return ((Document) node).getElementsByTagNameNS(namespaceURI, localName);
        }
        if (node instanceof Element) {
            return ((Element) node).getElementsByTagNameNS(namespaceURI, localName);
        }
        return null;
    }

    /** The first child element of the node with that namespace and local name, or null. */
    public static Element getChildElement(Node node, String namespaceURI, String localName) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(child.getLocalName())
                    && namespaceURI.equals(child.getNamespaceURI())) {
                return (Element) child;
            }
        }
        return null;
    }

    public static String getText(Element element) {
        return element.getTextContent().trim();
    }

    /** The code of a status line such as "HTTP/1.1 200 OK", or -1 when there is none. */
    public static int parseStatus(String statusLine) {
        if (statusLine == null) {
            return -1;
        }
        String[] parts = statusLine.trim().split("\\s+");
        if (parts.length < 2) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
