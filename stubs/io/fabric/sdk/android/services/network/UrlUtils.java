/*
 * Stand-in for a network helper of the Twitter kit's base library (Fabric, not served): the query
 * parameters of a URI, sorted by name, percent-decoded when asked.
 */
package io.fabric.sdk.android.services.network;

import android.net.Uri;

import java.net.URI;
import java.util.TreeMap;

public final class UrlUtils {

    private UrlUtils() {
    }

    public static TreeMap<String, String> getQueryParams(URI uri, boolean decode) {
        TreeMap<String, String> params = new TreeMap<>();
        String query = uri.getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                if (!name.isEmpty()) {
                    params.put(decode ? Uri.decode(name) : name, decode ? Uri.decode(value) : value);
                }
            }
        }
        return params;
    }
}
