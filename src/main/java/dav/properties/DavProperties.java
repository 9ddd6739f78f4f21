package dav.properties;

import factory.DavPropertyFactory;

import property.DavProperty;

/**
 * The properties a calendar query and multiget ask for.
 */
public final class DavProperties {
    public static final DavProperty[] DEFAULT_PROPERTIES = {DavPropertyFactory.create("getetag")};

    private DavProperties() {
    }
}
