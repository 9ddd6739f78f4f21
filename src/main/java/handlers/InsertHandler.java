package handlers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Told of each row a provider inserts for the mime types it is registered under.
 */
public interface InsertHandler {
    void insert(SQLiteDatabase db, String mimeType, Uri uri, ContentValues values);
}
