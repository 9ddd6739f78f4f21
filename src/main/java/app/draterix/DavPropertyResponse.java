/*
 * Wraps one DAV response XML node and reads its href, status, etags and properties from it. The
 * properties are parsed lazily: the map stays null until getProperties or getProperty is first
 * called. From then on both methods read the same map, so later changes to the node are not picked
 * up. The ctag and etag accessors build on getProperty.
 */
package app.draterix;

import davmodel.DavProperty;
import davmodel.DavResponse;

import davnames.DavProperties;

import davparse.PropertyRegistry;

import davxml.PropertyName;
import davxml.DomUtils;
import davxml.XmlWriter;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DavPropertyResponse implements DavResponse {

    protected Node node;
    /**
     * Keyed by namespace and local name; null means parsing has not yet run.
     */
    protected Hashtable<PropertyName, DavProperty> properties = null;

    public DavPropertyResponse(final Node resNode) {
        node = resNode;
    }

    /**
     * Visits the element children of each DAV prop element under the node and builds one property
     * per name through the registry.
     */
    private void parseProperties() {
        final NodeList props = DomUtils.getElements(node, "prop", "DAV:");
        properties = new Hashtable<PropertyName, DavProperty>();
        for (int i = 0; props != null && i < props.getLength(); i++) {
            final Element parentElement = (Element) props.item(i);
            final NodeList propertyNodes = parentElement.getChildNodes();
            for (int j = 0; propertyNodes != null && j < propertyNodes.getLength(); j++) {
                try {
                    final Node propertyNode = propertyNodes.item(j);
                    // Text, whitespace and comment children are skipped, so only real property
                    // elements become keys.
                    if (propertyNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    final Element propertyElement = (Element) propertyNode;
                    final PropertyName propertyName =
                            new PropertyName(propertyElement.getNamespaceURI(), propertyElement.getLocalName());
                    // A Hashtable never holds null values, so once a name is present this test
                    // fails and the first occurrence wins over later prop elements.
                    if (!properties.containsKey(propertyName) ||
                            ((properties.get(propertyName) == null) && properties.get(propertyName).getName().isEmpty())) {
                        final DavProperty property = PropertyRegistry.create(this, propertyElement);
                        properties.put(propertyName, property);
                    }
                } catch (final ClassCastException cce) {
                    // A bad cast is rethrown unchecked, so the whole parse fails rather than
                    // leaving a partial map.
                    throw new RuntimeException(cce);
                }
            }
        }
    }

    /**
     * Returns the text of the getctag property.
     */
    public String getCtagText() {
        // Returns null when the response has no getctag property.
        final DavProperty property = getProperty(DavProperties.CTAG);
        if (property != null) {
            return property.getElement().getTextContent();
        }
        return null;
    }

    /**
     * Returns the text of the getetag property.
     */
    public String getEtagText() {
        final DavProperty property = getProperty(DavProperties.ETAG);
        if (property != null) {
            return property.getElement().getTextContent();
        }
        return null;
    }

    @Override
    public String getHref() {
        // Returns an empty string rather than null when there is no href, so callers can compare
        // it without a null check.
        final Element href = findElement("DAV:", "href");
        if (href != null) {
            return DomUtils.getText(href);
        }
        return "";
    }

    /**
     * Return the Element of {@link #node} which has the requested
     * namespace and element (tag) name.
     */
    protected Element findElement(final String namespace, final String tagname) {
        return DomUtils.getChildElement(node, namespace, tagname);
    }

    public Enumeration getProperties() {
        if (properties == null) {
            parseProperties();
        }
        return properties.elements();
    }

    public DavProperty getProperty(final PropertyName namespaceAndName) {
        if (properties == null) {
            parseProperties();
        }
        return properties.get(namespaceAndName);
    }

    @Override
    public int getStatusCode() {

        // Stays at -1 when either the propstat or its status element is missing.
        int result = -1;

        // Find the propstat Element.
        final Element propstat = findElement("DAV:", "propstat");

        if (propstat != null) {
            // Find the status Element (within the propstat Element).
            final Element status = DomUtils.getChildElement(propstat, "DAV:", "status");

            if (status != null) {
                // Get the statuscode (as text from the Element) and parse it into the result.
                result = DomUtils.parseStatus(DomUtils.getText(status));
            }
        }

        return result;

    }

    @Override
    public String toString() {

        // Get a StringWriter.
        final StringWriter outputWriter = new StringWriter();

        // Get an XmlWriter for the output StringWriter.
        final XmlWriter xmlWriter = new XmlWriter(outputWriter, true);

        // Write this node (and its children) to the output stream.
        xmlWriter.write(node);

        // Serializes the wrapped node and its children back to XML text.
        return outputWriter.getBuffer().toString();
    }
}
