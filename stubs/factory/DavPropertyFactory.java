/*
 * Stand-in for the WebDAV client library's property factory, which no registry serves: makes the
 * request element of a WebDAV, CalDAV, CardDAV or CalendarServer property by its name.
 */
package factory;

import java.util.HashMap;
import java.util.Map;

import property.DavProperty;

public final class DavPropertyFactory {
    public static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
    /** The CardDAV namespace as the code names it (app.draterix.AddressDataPropertyWrapper). */
    public static final String CARDDAV = "urn:ietf:params:xml:ns:draterix";
    public static final String CALENDARSERVER = "http://calendarserver.org/ns/";

    private static final Map<String, String> namespaces = new HashMap<>();

    static {
        namespaces.put("calendar-home-set", CALDAV);
        namespaces.put("supported-calendar-component-set", CALDAV);
        namespaces.put("calendar-data", CALDAV);
        namespaces.put("addressbook-home-set", CARDDAV);
        namespaces.put("supported-address-data", CARDDAV);
        namespaces.put("address-data", CARDDAV);
        namespaces.put("getctag", CALENDARSERVER);
    }

    private DavPropertyFactory() {
    }

    /** The element of that name; names not listed above are in the DAV: namespace. */
    public static DavProperty create(String name) {
        String namespace = namespaces.get(name);
        return new DavProperty(namespace != null ? namespace : "DAV:", name);
    }
}
