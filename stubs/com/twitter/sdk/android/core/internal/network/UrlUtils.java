/*
 * Stand-in for the same network helper of the Twitter kit (not served): the query parameters of a
 * URI, sorted by name.
 */
package com.twitter.sdk.android.core.internal.network;

import java.net.URI;
import java.util.TreeMap;

public final class UrlUtils {

    private UrlUtils() {
    }

    public static TreeMap<String, String> getQueryParams(URI uri, boolean decode) {
        return io.fabric.sdk.android.services.network.UrlUtils.getQueryParams(uri, decode);
    }
}
