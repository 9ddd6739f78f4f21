/*
 * Stand-in for the WebDAV client library's property names, which no registry serves: the
 * collection tag (CalendarServer getctag) and the entity tag (DAV:getetag) read from responses.
 */
package davnames;

import davxml.PropertyName;

public final class DavProperties {
    public static final PropertyName CTAG =
            new PropertyName("http://calendarserver.org/ns/", "getctag");
    public static final PropertyName ETAG =
            new PropertyName("DAV:", "getetag");

    private DavProperties() {
    }
}
