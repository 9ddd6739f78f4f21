package com.garrobex.menu.service;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.common.Logger2;
import app.menuservice.MenuServiceContract;
import app.menu.MenuServiceDatabase;

/**
 * Content provider holding menu provider registrations in the providers table, one row per
 * package, mimetype and provideruri, with isowner marking the single owning package per mimetype.
 */
public class MenuService extends ContentProvider {

    private final static String LogTag = "MenuServiceRegistry";

    /**
     * Opened on first use by getDatabase, not in onCreate, and kept open for the life of the
     * provider.
     */
    private SQLiteDatabase database;

    public MenuService() {
        database = null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the providers uri (match code 1) is accepted; build then throws
        // IllegalArgumentException when mimetype is null or empty, or when isowner or provideruri
        // is missing.
        checkUri(uri);
        final ProviderValues providerValues = new ProviderValues(values).build();

        final String callingPackage = getCallingPackage();
        // Any package value sent by the client is replaced by the caller's identity, so rows are
        // always recorded under the real calling package.
        values.put("package", callingPackage);

        final SQLiteDatabase database = getDatabase();

        // An owner row is refused with null when a different package already owns this mimetype;
        // non-owner rows skip this check.
        synchronized (this) {
            if (hasOtherOwner(providerValues, callingPackage, database)) {
                return null;
            }
            return insertProvider(uri, values, providerValues, callingPackage, database);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (selection != null) {
            Logger2.warn(LogTag, "selection argument will be ignored");
        }

        // The id form providers/# (code 2) is rejected here too.
        if (MenuContract.uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Invalid Content Uri here!");
        }

        // Passing true limits deletion to the caller's own rows. When non-empty, selectionArgs
        // must hold provideruri then mimetype; an empty or null array deletes every row of the
        // calling package.
        final int result = deleteProviders(uri, selection, selectionArgs, true);
        // if we deleted something, make sure that we notify the change
        if (result > 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/com.garrobex.menu.service.providers";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (projection != null) {
            Logger2.warn(LogTag, "projection argument will be ignored");
        }
        if (selection != null) {
            Logger2.warn(LogTag, "selection argument will be ignored");
        }
        if (sortOrder != null) {
            Logger2.warn(LogTag, "sortOrder argument will be ignored");
        }

        Cursor cursor = null;
        // Unknown uris and providers/# fall through to default and throw.
        switch (MenuContract.uriMatcher.match(uri)) {
            case 1:
                // require selection arguments for querying the providers table
                if (selectionArgs == null || selectionArgs.length == 0) {
                    throw new IllegalArgumentException("selectionArgs is null or empty");
                }
                final SQLiteDatabase database = getDatabase();
                cursor = queryProviders(database, selectionArgs);
                // we have the cursor list of all providers for the selected mimetype. but wait,
                // there's more!
                if (cursor != null) {
                    // Stale rows are removed for every package, and a new cursor replaces the one
                    // passed in.
                    cursor = removeStaleProviders(selectionArgs, database, cursor);
                }
                break;
            case 3:
                // return our hard coded cursor, which already contains all the columns we need
                return MenuContract.resourcesCursor;
            default:
                throw new IllegalArgumentException("Invalid Content Uri");
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported; no row is ever changed.
        return 0;
    }

    /**
     * Check whether the content provider behind the uri can still be reached.
     *
     * @param uri Uri of the provider to be checked.
     * @return true if a client for the provider could be acquired, false otherwise.
     */
    public boolean providerExists(Uri uri) {
        boolean result = false;
        ContentProviderClient client = null;
        try {
            if (getContext() != null) {
                // An unstable client is used only as an existence probe and is released in
                // finally; a null context or any exception reports false.
                client = getContext().getContentResolver().acquireUnstableContentProviderClient
                        (uri);
                result = client != null;
            }
        } catch (Exception e) {
            Logger2.warn(LogTag, "Exception caught in ProviderExists ", e);
        } finally {
            if (client != null) {
                client.release();
            }
        }

        return result;
    }

    /**
     * Check if the providers table in the database already has an owner of another package for
     * the mime type of the ProviderValues that are passed in. Note that there can be only one
     * owner per mime type.
     *
     * @param providerValues The {@code ProviderValues} to be inserted into the database.
     * @param callingPackage The package that is attempting to insert.
     * @param database       The database that will be queried.
     *
     * @return {@code true} if an owner is inserted and another package already owns the mime
     * type, otherwise {@code false}.
     */
    private boolean hasOtherOwner(ProviderValues providerValues, String callingPackage,
            SQLiteDatabase database) {
        // Rows of the calling package itself never block, so a package may register several owner
        // rows for its own mimetype.
        if (providerValues.isOwner == 1) {
            // we are trying to insert an owner, check if one already exist
            final long count = DatabaseUtils.queryNumEntries(database, "providers",
                    "NOT package = ? AND mimetype = ? AND isowner = 1",
                    new String[]{callingPackage, providerValues.mimeType});
            // does an owner already exist?
            if (count > 0) {
                // if so, we can't insert the provider
                return true;
            }
        }
        return false;
    }

    /**
     * Check the database to see if the calling package has already inserted a row for the uri, if
     * not, call {@link #insertRow(Uri, ContentValues, SQLiteDatabase)}.
     *
     * @param uri            The uri to insert into.
     * @param values         The {@code ContentValues} to insert.
     * @param providerValues The {@code ProviderValues} to insert.
     * @param callingPackage The package requesting the insert operation.
     * @param database       The database to insert into.
     *
     * @return Uri pointing to the newly inserted row
     */
    private Uri insertProvider(Uri uri, ContentValues values, ProviderValues providerValues, String
            callingPackage, SQLiteDatabase database) {
        // isowner is not part of the duplicate key, so re-inserting the same package, mimetype and
        // provideruri with a different ownership flag still returns null.
        final long count = DatabaseUtils.queryNumEntries(database, "providers",
                "package = ? AND mimetype = ? AND provideruri = ?",
                new String[]{callingPackage, providerValues.mimeType, providerValues.providerUri});
        if (count > 0) {
                /*
                 * row already exist, just return null.
                 */
            return null;
        }

        Uri resultUri = insertRow(uri, values, database);

        if (resultUri != null) {
            return resultUri;
        }
        // something went wrong
        return null;
    }

    /**
     * Check to see if the {@code Uri} is correct.
     *
     * @param uri The uri to check for validity.
     */
    private void checkUri(Uri uri) {
        if (MenuContract.uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Invalid Content Uri");
        }
    }

    /**
     * Filter the entire list of providers by checking if each provider is still available. If the
     * provider is not available anymore, then we delete it from the providers table. After that,
     * a fresh query to the database is done and the requested cursor is returned.
     *
     * @param selectionArgs The selection arguments for the database query.
     * @param database      The database to be queried.
     * @param cursor        The cursor list of providers to be filtered.
     *
     * @return the final cursor after all stale values have been removed.
     */
    private Cursor removeStaleProviders(String[] selectionArgs, SQLiteDatabase database, Cursor
            cursor) {
        // filter the entire list of providers by checking if each provider is still
        // available. if not, then delete from the database and query again
        final int index = cursor.getColumnIndex("provideruri");
        // The cursor arrives unread, so moveToNext walks every row from the first.
        while (cursor.moveToNext()) {
            final Uri providerUri = Uri.parse(cursor.getString(index));
            if (!providerExists(providerUri)) {
                //the provider doesn't exist anymore, delete it from the database
                deleteProviders(MenuServiceContract.CONTENT_URI, null,
                        new String[]{providerUri.toString(), selectionArgs[0]}, false);
            }
        }
        cursor.close();
        // Re-querying gives a result that no longer contains the deleted rows.
        return queryProviders(database, selectionArgs);
    }

    /**
     * Inserts the passed in {@code values} to the database. This also sets a notification so that
     * listeners can listen for changes.
     *
     * @param values   The {@code ContentValues} to insert into the database.
     * @param database The database to enter the row in.
     *
     * @return The {@code Uri} where this item was inserted, {@code null} if error.
     */
    private Uri insertRow(Uri uri, ContentValues values, SQLiteDatabase database) {
        long rowId = -1;
        // The transaction commits only when insert reports a row id; insert returns -1 on failure,
        // and the transaction then rolls back.
        database.beginTransaction();
        try {
            rowId = database.insert("providers", null, values);
            if (rowId != -1) {
                database.setTransactionSuccessful();
            }
        } finally {
            database.endTransaction();
        }

        if (rowId != -1) {
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            // For row id 5, the providers uri gains the path segment 5, as in providers/5.
            return ContentUris.withAppendedId(uri, rowId);
        }
        // if we reach here, an error occured
        return null;
    }

    /**
     * Deletes all rows in the providers table that match the resolvers in the
     * {@code selectionArgs}.
     *
     * @param uri           This parameter is ignored.
     * @param selection     This parameter is ignored.
     * @param selectionArgs The resolver arguments of the rows to be deleted. If this parameter is
     *                      null, then all rows for the calling package will be deleted.
     * @param isUriSpecific whether the deletion is restricted to the calling package
     *
     * @return The number of rows deleted.
     */
    private int deleteProviders(Uri uri, String selection, String[] selectionArgs, boolean
            isUriSpecific) {
        //if null, delete everything for this package
        final String whereClause;
        final String[] whereArgs;

        // Only the first two selectionArgs are read; a single-element array throws
        // ArrayIndexOutOfBoundsException.
        if (selectionArgs == null || selectionArgs.length == 0) {
            //delete all rows for the package
            whereArgs = new String[]{getCallingPackage()};
            whereClause = "package = ?";
        } else if (isUriSpecific) {
            whereArgs = new String[]{selectionArgs[0], selectionArgs[1], getCallingPackage()};
            whereClause = "provideruri = ? AND mimetype = ? AND package = ?";
        } else {
            whereArgs = new String[]{selectionArgs[0], selectionArgs[1]};
            whereClause = "provideruri = ? AND mimetype = ?";
        }

        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        int deletedCount;
        try {
            deletedCount = database.delete("providers", whereClause, whereArgs);
            // A delete with no matching row still commits and returns 0.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return deletedCount;
    }

    /**
     * Simple function to return the database. The database is lazily instatiated so this method
     * should never return {@code null}.
     *
     * @return The database.
     */
    synchronized private SQLiteDatabase getDatabase() {
        // The check and open run under the provider's lock, so concurrent calls open the database
        // once and share it.
        if (database == null) {
            database = new MenuServiceDatabase(getContext()).getWritableDatabase();
        }
        return database;
    }

    /**
     * This method does the actual query on the SqliteDatabae.
     *
     * @param database      The database to query.
     * @param selectionArgs The selection arguments for the database query.
     *
     * @return The cursor that contains the rows requested.
     */
    private Cursor queryProviders(SQLiteDatabase database, String[] selectionArgs) {
        // Owner rows sort first through isowner DESC, and only provideruri, isowner and package
        // are returned.
        return database.query("providers", // table name
                new String[]{"provideruri", // columns to return
                        "isowner", "package"},
                "mimetype = ?", // WHERE clause
                selectionArgs, // selection args
                null, null, // GROUP BY and HAVING clauses
                "isowner DESC"); // order by owner
    }
    
    /**
     * Validates the required keys of an insert and caches them; it reads the same ContentValues
     * that is later written to the table.
     */
    private class ProviderValues {
        
        private ContentValues values;

        String mimeType;
        String providerUri;
        Integer isOwner;

        ProviderValues(ContentValues values) {
            this.values = values;
        }

        ProviderValues build() {
            mimeType = values.getAsString("mimetype");
            if (mimeType == null || mimeType.isEmpty()) {
                throw new IllegalArgumentException("Mime Type Required");
            }
            // getAsInteger also converts a numeric string such as "1"; a value it cannot convert
            // yields null and so throws here.
            isOwner = values.getAsInteger("isowner");
            if (isOwner == null) {
                throw new IllegalArgumentException("Ownership Required");
            }
            providerUri = values.getAsString("provideruri");
            if (providerUri == null) {
                throw new IllegalArgumentException("Menu Provider Uri Required");
            }
            return this;
        }
    }

}
