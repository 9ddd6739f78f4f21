package app.db;

import android.content.UriMatcher;
import android.net.Uri;

public final class UriUtils {

    public static long getId(UriMatcher uriMatcher, Uri uri) {
        int match = matchUri(uriMatcher, uri);
        return parseId(uri, match);
    }

    /**
     * Match code 1 takes the id from the second path segment and code 3 from the last one. Any
     * other code gives 0. A non-numeric segment throws NumberFormatException.
     */
    public static long parseId(Uri uri, int match) {
        long id = 0;
        if (match == 1) {
            id = Long.valueOf(uri.getPathSegments().get(1));
        } else if (match == 3) {
            id = Long.valueOf(uri.getLastPathSegment());
        }
        return id;
    }

    public static int matchUri(UriMatcher uriMatcher, Uri uri) {
        int match = uriMatcher.match(uri);

        // UriMatcher reports an unknown uri as a negative code; it is turned into an exception so
        // callers never get one back.
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri in matcher: " + uri);
        }
        return match;
    }
}
