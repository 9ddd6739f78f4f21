package folder.util;

import android.content.ContentUris;
import android.net.Uri;

/**
 * Static methods for setting the caller_is_syncadapter.
 *
 */
public final class SyncUriBuilder {


    /**
     * Sets up the caller_is_syncadapter query parameter.
     *
     * @param uri the Uri to build on.
     * @param isSyncAdapter true if the caller is or acts as a sync adapter, false if the caller should appear in the UI.
     * @return the modified Uri.
     */
    public static Uri withSyncAdapterFlag(Uri uri, boolean isSyncAdapter) {
        // Existing query parameters are kept, so calling this twice on the same URI adds the
        // parameter twice.
        Uri.Builder builder = uri.buildUpon();
        String value = isSyncAdapter ? "true" : "false";
        builder.appendQueryParameter("caller_is_syncadapter", value);
        return builder.build();
    }

    /**
     * Builds the uri from a content uri, an id and the caller_is_syncadapter flag.
     *
     * @param uri the uri to which the id is appended.
     * @param id long value to be appended to the uri.
     * @param isSyncAdapter true if the caller is or acts as a sync adapter, false if the caller should appear in the UI.
     * @return the Uri.
     */
    public static Uri buildIdUri(final Uri uri, final long id, boolean isSyncAdapter) {

        // The id becomes the last path segment before the query is added. Example: id 42 gives
        // ".../42?caller_is_syncadapter=true".
        Uri.Builder builder = ContentUris.appendId(uri.buildUpon(), id);

        String value = isSyncAdapter ? "true" : "false";
        builder.appendQueryParameter("caller_is_syncadapter", value);

        return builder.build();
    }

    /**
     * Constant query projection.
     */
    public static final String[] ID_PROJECTION = { "_id" };
}
