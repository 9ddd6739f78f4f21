/*
 * Stand-in for the WebDAV client library's property name (namespace and local name), which no
 * registry serves: used as the key of the properties a DAV response holds.
 */
package davxml;

import java.util.Objects;

public class PropertyName {
    private final String namespaceURI;
    private final String localName;

    public PropertyName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropertyName)) {
            return false;
        }
        PropertyName other = (PropertyName) o;
        return Objects.equals(namespaceURI, other.namespaceURI) && Objects.equals(localName, other.localName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespaceURI, localName);
    }

    @Override
    public String toString() {
        return "{" + namespaceURI + "}" + localName;
    }
}
