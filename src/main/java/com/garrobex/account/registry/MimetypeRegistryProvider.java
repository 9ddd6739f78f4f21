/*
 * Serves the template, decor and query-mode mapping tables of one SQLite database as a content
 * provider under RegistryContract.AUTHORITY. Each URI is matched to a code: the bits above bit 12
 * pick the table through tableNames, and the low bit marks a path that names one row. Every pim
 * operation decodes the code this way before it touches the database. Insert, delete and query act
 * only on whole-table URIs, while update also takes a row id. Writes that change rows are
 * announced through sendNotifierChange, and a query registers its URI on the returned cursor.
 */
package com.garrobex.account.registry;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.garrobex.pimbase.provider.PimContentProvider;

public class MimetypeRegistryProvider extends PimContentProvider {

    private static final String MIME_CURSOR_TYPE_START = "vnd.android.cursor.";
    private static final String MIME_CURSOR_ITEM = MIME_CURSOR_TYPE_START + "item/";
    private static final String MIME_CURSOR_DIR = MIME_CURSOR_TYPE_START + "dir/";

    /**
     * Keys 0, 1 and 2 are put in order, so valueAt(index) gives the same table as get(key). A
     * match code shifted right by 12 indexes it directly: 8193 >> 12 = 2 selects the query-mode
     * table.
     */
    private static final SparseArray<String> tableNames;

    static {
        tableNames = new SparseArray<String>(11);
        tableNames.put(0, RegistryTables.TABLE_TEMPLATE_MAPPING);
        tableNames.put(1, RegistryTables.TABLE_DECOR_MAPPING);
        tableNames.put(2, RegistryTables.TABLE_QUERY_MODE_MAPPING);
    }

    /**
     * UriMatcher, used to decode incoming URIs.
     * The table index is kept in the bits above bit 12; the low bit marks a single row.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(-1);

    static {

        uriMatcher.addURI(RegistryContract.AUTHORITY, "templatemapping", 0);

        uriMatcher.addURI(RegistryContract.AUTHORITY, "templatemapping/#", 1);

        uriMatcher.addURI(RegistryContract.AUTHORITY, "decormapping", 4096);

        uriMatcher.addURI(RegistryContract.AUTHORITY, "decormapping/#", 4097);

        uriMatcher.addURI(RegistryContract.AUTHORITY, "querymodemapping", 8192);

        uriMatcher.addURI(RegistryContract.AUTHORITY, "querymodemapping/#", 8193);
    }

    /**
     * Throws IllegalArgumentException where the matcher would return -1 for an unknown path, so
     * every code a caller gets back is one of the six registered values.
     */
    protected static int matchUri(Uri uri) {
        int uriUft = uriMatcher.match(uri);
        if (uriUft < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return uriUft;
    }

    /**
     * DatabaseHelper for database regsitry manager's tables.
     */
    private volatile RegistryTables.RegistryDatabaseHelper databaseHelper;

    @Override
    protected void closeAllDatabases() {
        if (databaseHelper != null) {
            databaseHelper.close();
        }
    }

    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(boolean writableDatabases) {
        return new SQLiteOpenHelper[]{databaseHelper};
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return databaseHelper.getReadableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        // Each table has a dir type for its collection path and an item type for its id path. An
        // unknown URI throws inside matchUri rather than reaching the default branch.
        int uftUri = matchUri(uri);
        switch (uftUri) {
        case 4097:
            return MIME_CURSOR_ITEM + "vnd.blackberry.decormapping";
        case 4096:
            return MIME_CURSOR_DIR + "vnd.blackberry.decormapping";
        case 1:
            return MIME_CURSOR_ITEM + "vnd.blackberry.templatemapping";
        case 0:
            return MIME_CURSOR_DIR + "vnd.blackberry.templatemapping";
        case 8193:
            return MIME_CURSOR_ITEM + "vnd.blackberry.querymodemapping";
        case 8192:
            return MIME_CURSOR_DIR + "vnd.blackberry.querymodemapping";

        default:
            return null;
        }
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    @Override
    protected void initializeDatabaseHelpers() {
        databaseHelper = new RegistryTables.RegistryDatabaseHelper(getContext(), "MimetypeRegistryProvider.db");
    }

    @Override
    public int pimDelete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = getWritableDatabase();
        int uftUri = matchUri(uri);
        // The table name is looked up before the switch, so a single-row URI still resolves a
        // name. It then falls to the default branch, deletes nothing and returns 0.
        String tableName = tableNames.valueAt(uftUri >> 12);
        int count = 0;

        switch (uftUri) {

        case 4096:
        case 0:
        case 8192:
            count = db.delete(tableName, selection, selectionArgs);
            break;
        default:
            break;
        }

        // Observers are told only when at least one row was removed.
        if (count > 0) {
            sendNotifierChange(uri, "delete");
        }

        return count;
    }

    @Override
    public int pimUpdate(Uri uri, ContentValues values, String selection,
                         String[] selectionArgs) {
        int uftUri = matchUri(uri);

        SQLiteDatabase db = getWritableDatabase();

        String tableName = tableNames.valueAt(uftUri >> 12);
        int count = 0;
        switch (uftUri) {

        case 4096:
        case 0:
        case 8192:
            count = db.update(tableName, values, selection, selectionArgs);
            break;

        case 4097:
        case 1:
        case 8193:
            // For a path such as decormapping/5, segment 1 is "5". whereWithId combines that id
            // with the caller's selection, and selectionArgs are passed through unchanged.
            count = db.update(tableName, values, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
            break;

        default:
            break;
        }
        if (count > 0) {
            sendNotifierChange(uri, "update");
        }
        return count;
    }

    @Override
    public Uri pimInsert(Uri uri, ContentValues values) {
        int uftUri = matchUri(uri);
        SQLiteDatabase db = getWritableDatabase();

        long rowID = -1;

        switch (uftUri) {
        case 4096:
            // SQLiteDatabase.insert returns -1 when the row cannot be inserted. Its second
            // argument is the column it fills with NULL if values is empty.
            rowID = db.insert(RegistryTables.TABLE_DECOR_MAPPING, "foo", values);
            break;
        case 0:
            rowID = db.insert(RegistryTables.TABLE_TEMPLATE_MAPPING, "foo", values);
            break;
        case 8192:
            rowID = db.insert(RegistryTables.TABLE_QUERY_MODE_MAPPING, "foo", values);
            break;
        default:
            break;
        }

        // A single-row URI leaves rowID at -1, so the method returns null and sends no
        // notification. On success the new id is appended to the collection URI, so decormapping
        // becomes decormapping/12.
        Uri newUri = null;
        if (rowID != -1) {
            newUri = ContentUris.withAppendedId(uri, rowID);
            sendNotifierChange(uri, "insert");
        }

        return newUri;
    }

    @Override
    public boolean pimOnCreate() {
        return true;
    }

    @Override
    public Cursor pimQuery(Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        // A null projection and an unmatched URI both return null here instead of throwing, unlike
        // the write paths.
        if (projection == null) {
            return null;
        }

        int uftUri;
        try {
            uftUri = matchUri(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }

        SQLiteDatabase db = getWritableDatabase();

        String tableName = tableNames.valueAt(uftUri >> 12);

        switch (uftUri) {
        case 4096:
        case 0:
        case 8192:
            cursor =
                    db.query(tableName,
                             projection,
                             selection, selectionArgs, null, null, sortOrder);
            break;
        default:
            return null;
        }

        if (cursor != null) {
            // Registers the requested URI on the cursor so that it is notified through the content
            // resolver when that URI changes.
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    protected Bundle pimCall(String method, String arg,
                             Bundle extras) {
        return null;
    }

    @Override
    public void pimShutdown() {
        // The helper is cleared after closing, so initializeDatabaseHelpers must run again before
        // the database getters are used.
        closeAllDatabases();
        databaseHelper = null;
    }

}
