package handlers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Told of each update a provider makes for the mime types it is registered under.
 */
public interface UpdateHandler {
    void update(SQLiteDatabase db, String mimeType, Uri uri, ContentValues values, String selection,
            String[] selectionArgs);
}
