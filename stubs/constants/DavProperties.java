/*
 * Stand-in for the WebDAV client library's property constants, which no registry serves.
 */
package constants;

import factory.DavPropertyFactory;

import property.DavProperty;

public final class DavProperties {
    public static final DavProperty CTAG = DavPropertyFactory.create("getctag");
    public static final DavProperty ETAG = DavPropertyFactory.create("getetag");

    private DavProperties() {
    }
}
