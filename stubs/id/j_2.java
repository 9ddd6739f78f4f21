/*
 * Stand-in for the same network helper of the Twitter kit (not served), under the obfuscated name
 * the newer login screen calls: the query parameters of a URI, sorted by name.
 */
package id;

import java.net.URI;
import java.util.TreeMap;

public final class j_2 {

    private j_2() {
    }

    public static TreeMap<String, String> b(URI uri, boolean decode) {
        return b.a.a.a.a.e.j.a(uri, decode);
    }
}
