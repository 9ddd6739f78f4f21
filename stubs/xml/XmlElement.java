/*
 * Stand-in for the WebDAV client library's request element, which no registry serves: an element
 * with a namespace, children and optional text, written out as an XML request body.
 */
package xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmlElement {
    protected final String namespaceURI;
    protected final String localName;
    protected final List<XmlElement> children = new ArrayList<>();
    protected final Map<String, String> attributes = new LinkedHashMap<>();
    protected String text;

    public XmlElement(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public XmlElement addChild(XmlElement child) {
        children.add(child);
        return child;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    /** The element as a document: each namespace is declared once, on the root. */
    public String toXml() {
        Map<String, String> prefixes = new LinkedHashMap<>();
        collectNamespaces(prefixes);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        write(sb, prefixes, true);
        return sb.toString();
    }

    private void collectNamespaces(Map<String, String> prefixes) {
        if (!prefixes.containsKey(namespaceURI)) {
            prefixes.put(namespaceURI, "n" + prefixes.size());
        }
        for (XmlElement child : children) {
            child.collectNamespaces(prefixes);
        }
    }

    private void write(StringBuilder sb, Map<String, String> prefixes, boolean root) {
        String name = prefixes.get(namespaceURI) + ":" + localName;
        sb.append('<').append(name);
        if (root) {
            for (Map.Entry<String, String> ns : prefixes.entrySet()) {
                sb.append(" xmlns:").append(ns.getValue()).append("=\"").append(escape(ns.getKey())).append('"');
            }
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            sb.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (children.isEmpty() && text == null) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (text != null) {
            sb.append(escape(text));
        }
        for (XmlElement child : children) {
            child.write(sb, prefixes, false);
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
