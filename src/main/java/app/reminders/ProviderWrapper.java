package app.reminders;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** A thin wrapper around the tasks provider's insert and query calls.
 */
public interface ProviderWrapper {
    /**
     * Inserts a row through the tasks provider.
     * @param uri the URI to insert the row into.
     * @param values the values for the row.
     * @return a URI to the row.
     */
    Uri insert(Uri uri, ContentValues values);

    /**
     * Queries the tasks provider.
     * @param uri of the row(s)
     * @param projection the set of columns to be returned.
     * @param selection the query selection.
     * @param selectionArgs the arguments for the selection.
     * @param sortOrder the results sort order.
     * @return a cursor which allows iteration across the results. NULL if query failed for some reason.
     */
    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                 String sortOrder);
}
