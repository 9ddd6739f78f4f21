/*
 * Stand-in for Android's call-log provider (content://call_log), which Robolectric does not
 * offer: the calls table in an in-memory SQLite database, with insert, query, update and delete
 * on content://call_log/calls and content://call_log/calls/<id>, each change notified to the
 * observers of the address as the system provider does. Registered by the tests only.
 */
package calllog.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CallLogStubProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                        + " duration INTEGER, type INTEGER, new INTEGER, features INTEGER DEFAULT 0,"
                        + " presentation INTEGER DEFAULT 1, subscription_id TEXT, subscription_component_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The selection, narrowed to the row that a calls/<id> address names. */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query("calls", projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    /** Tells the observers of the address the change was made on; hands count on. */
    private int notified(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("calls", null, values));
        notified(uri, 1);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return notified(uri, helper.getWritableDatabase().update("calls", values, where(uri, selection), selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return notified(uri, helper.getWritableDatabase().delete("calls", where(uri, selection), selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/calls" : "vnd.android.cursor.item/calls";
    }
}
