/*
 * Contract for a data source that deletes, inserts and updates rows by id or selection, and
 * receives start, stop and reset lifecycle calls.
 */
package app.db;

import android.content.ContentValues;

public interface ItemDataSource {
    int deleteById(String table, long id);

    int deleteWhere(String table, String selection, String[] selectionArgs);

    long insertRow(String table, String nullColumnHack, ContentValues values);

    void onReset();

    void onStart();

    void onStop();

    int updateById(String table, long id, ContentValues values);

    int updateWhere(String table, ContentValues values, String selection, String[] selectionArgs);
}
