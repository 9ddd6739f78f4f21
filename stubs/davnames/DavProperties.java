/*
 * Stand-in for the WebDAV client library's property names, which no registry serves: the
 * collection tag (CalendarServer getctag) and the entity tag (DAV:getetag) read from responses.
 */
package davnames;

import davxml.AccountSettingsRegistry;

public final class DavProperties {
    public static final AccountSettingsRegistry FIRST_TEXT_PROPERTY =
            new AccountSettingsRegistry("http://calendarserver.org/ns/", "getctag");
    public static final AccountSettingsRegistry SECOND_TEXT_PROPERTY =
            new AccountSettingsRegistry("DAV:", "getetag");

    private DavProperties() {
    }
}
