package handlers;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Told of each delete a provider makes for the mime types it is registered under.
 */
public interface DeleteHandler {
    void delete(SQLiteDatabase db, String mimeType, Uri uri, String selection, String[] selectionArgs);
}
