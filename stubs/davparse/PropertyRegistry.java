/*
 * Stand-in for the WebDAV client library's property factory, which no registry serves: builds the
 * property object of a response element, of a registered class where one is registered for its
 * namespace and name.
 */
package davparse;

import davmodel.DavProperty;
import davmodel.DavResponse;
import davxml.PropertyName;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public final class PropertyRegistry {
    private static final Map<PropertyName, Constructor<? extends DavProperty>> registered =
            new ConcurrentHashMap<>();

    private PropertyRegistry() {
    }

    public static void register(String namespaceURI, String localName, Class<? extends DavProperty> type)
            throws NoSuchMethodException {
        registered.put(new PropertyName(namespaceURI, localName),
                type.getConstructor(DavResponse.class, Element.class));
    }

    public static DavProperty create(DavResponse response, Element element) {
        Constructor<? extends DavProperty> constructor =
                registered.get(new PropertyName(element.getNamespaceURI(), element.getLocalName()));
        if (constructor == null) {
            return new DavProperty(response, element);
        }
        try {
            return constructor.newInstance(response, element);
        } catch (ReflectiveOperationException e) {
            throw new ClassCastException(e.toString());
        }
    }
}
