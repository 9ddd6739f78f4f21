package app.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.pimbase.database.PimDatabaseHelper;
import com.garrobex.pimbase.provider.PimContentProvider;

import db.schema.SchemaBuilder;
import lombok.SneakyThrows;
import upgrade.UpgradeCompleteReceiver;
import util.Checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Base content provider for PIM sync apps. It gives access to the database and handles how requests that do not come
 * from the sync adapter treat deleted and dirty rows.
 */
public abstract class AbstractSyncProvider extends PimContentProvider {

    private static final String LOG_TAG = "SyncProvider";

    public final class QueryParams {
        public String tableName = null;
        public String[] projection = null;
        public String selection = null;
        public String[] selectionArgs = null;
        public String sortOrder = null;
        public String[] joins = null;
        public Integer uriMatch = null;
    }

    public abstract static class SyncDatabaseHelper extends PimDatabaseHelper {

        private final String name;
        private final int version;

        public SyncDatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version, String tag) {
            super(context, dbName, factory, version);
            this.name = tag;
            this.version = version;
        }

        public int getVersion() {
            return version;
        }

        /**
         * Upgrades the schema through the parent implementation and then validates the result against the schema
         * expected for the new version.
         *
         * @param db         The database.
         * @param oldVersion The old database version.
         * @param newVersion The new database version.
         */
        @SneakyThrows
        @Override
        public void onPimUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger2.info(this.name, "Upgrading schema from %d to %d", oldVersion, newVersion);

            super.onPimUpgrade(db, oldVersion, newVersion);

            // Validate the newly created schema against what we expect.
            if (!getSchema().takeManager().validateSchema(newVersion, db)) {
                Logger2.error(this.name, "Upgrade failed!");
                throw new PimDatabaseHelper.ValidationException("Upgrade to version failed validation", newVersion);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Deliberately skips the parent's open handling.
        }

        /**
         * Allows each individual application to define its own schema.
         *
         * @return The schema definitions used to validate the database.
         */
        public abstract SchemaBuilder getSchema();

        protected void deleteRowsAndAwaitUpgrade(final SQLiteDatabase db, String tableName, String columnName, final Integer[] oldGlobalParams) {
            String sql = "DELETE FROM " + tableName + " WHERE " + columnName + " != " + String.valueOf(0L);
            db.execSQL(sql);

            mContext.registerReceiver(new UpgradeCompleteReceiver(oldGlobalParams), new IntentFilter(
                            "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE"),
                    "com.garrobex.pim.permission.INTERNAL", null, Context.RECEIVER_EXPORTED);
        }
    }

    // this is the local database.
    protected SyncDatabaseHelper dbHelper = null;

    /**
     * Used for URI matching within the provider. Derived classes register their URIs on it in their implementation of
     * the {@link #registerUris(UriMatcher)} method.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);


    private ThreadLocal<WeakHashMap<SQLiteDatabase, ObservableDatabaseWriter>> threadConnections = new ThreadLocal<WeakHashMap<SQLiteDatabase, ObservableDatabaseWriter>>() {
        @Override
        protected WeakHashMap<SQLiteDatabase, ObservableDatabaseWriter> initialValue() {
            return new WeakHashMap<>();
        }
    };
    private WeakHashMap<SQLiteDatabase, ObservableDatabaseWriter> connectionCache = threadConnections.get();

    /**
     * Closes the database helper if one is set.
     */
    @Override
    protected void closeAllDatabases() {
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * Update a single row by its id when it matches the selection. For sync adapter URIs the deleted flag is cleared
     * when no row with that id and without a server id matches the selection.
     *
     * @param uri       The uri of where this update applies in the database.
     * @param tableName The table to update.
     * @param cv        The values to write.
     * @param selection The selection statement for the update including any question mark values.
     * @param selArgs   A list of arguments for the selection statement.
     * @param rowId     The id of the row in the database to update.
     * @param dataSrc   The data source used to write the update.
     * @return The number of rows affected.
     */
    private int updateOrFlagById(Uri uri, String tableName, ContentValues cv, String selection, String[] selArgs, long rowId, ItemDataSource dataSrc) {
        if (app.galsarel.provider.UriUtils.isSyncAdapterUri(uri)) {
            // Build the selection for the row that matches the row id, the passed in selection
            // and has no server id yet.
            String where = PimContentProvider.whereWith(PimContentProvider.whereWithId(String.valueOf(rowId), selection),
                    "syncServerId IS NULL");
            Cursor checkData = getReadableDatabase().query(tableName, // the table to query
                    new String[]{"rowid"}, // projection that just returns the rowid
                    where, // the selection statement
                    selArgs, // the selection arguments
                    null, // group by
                    null, // having
                    null); // sort by
            if (checkData.getCount() == 0) {
                // No such row, so mark the row as not deleted.
                cv.put("deleted", 0);
            }
            checkData.close();
        }

        // Only the row that also matches the selection is updated.
        if (DatabaseUtils.queryNumEntries(getReadableDatabase(), tableName,
                PimContentProvider.whereWithId(String.valueOf(rowId), selection), selArgs) == 0) {
            return 0;
        }
        return dataSrc.updateById(tableName, rowId, cv);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selArgs) {

        if (isLocked()) {
            Logger2.warn(LOG_TAG, "Unable to delete when locked %s", uri.toString());
            return 0;
        }
        ItemDataSource transactionWrapper = getTransactionWrapper();
        int deleteCount = 0;
        transactionWrapper.onStart();
        try {
            deleteCount = super.delete(uri, selection, selArgs);
            transactionWrapper.onStop();
        } finally {
            transactionWrapper.onReset();
        }
        return deleteCount;
    }

    /**
     * Get an observable writer, which makes sure that any writes to the db go through this instance
     *
     * @return - An ItemDataSource which will send any updates to all the listeners
     */
    public ItemDataSource getTransactionWrapper() {
        SQLiteDatabase db = getWritableDatabase();
        if (connectionCache.containsKey(db)) {
            return connectionCache.get(db);
        } else {
            List<DatabaseOps> listeners = getListeners();
            ObservableDatabaseWriter observableDatabaseWriter = new ObservableDatabaseWriter(db, listeners);
            connectionCache.put(db, observableDatabaseWriter);
            return observableDatabaseWriter;
        }
    }

    /**
     * Called as part of handling pimOnCreate() to let the derived provider register its URIs on the uriMatcher.
     *
     * @param uriMatcher UriMatcher object passed by reference
     */
    protected abstract void registerUris(UriMatcher uriMatcher);

    /**
     * Implement this to handle arbitrary messages from clients.
     *
     * @param method Method to be invoked.
     * @param arg    Method parameter.
     * @param extras Optional Bundle parameter.
     * @return Bundle containing return values. null will be returned if this method isn't overridden.
     */
    @Override
    protected Bundle pimCall(String method, String arg, Bundle extras) {
        return null;
    }

    protected abstract List<DatabaseOps> getListeners();

    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(boolean write) {
        return new SQLiteOpenHelper[]{dbHelper};
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    private void excludeDeletedRows(QueryParams params) {
        if (params.projection != null && !Arrays.asList(params.projection).contains("deleted")) {
            int oldSize = params.projection.length;
            params.projection = Arrays.copyOf(params.projection, oldSize + 1);

            params.projection[oldSize] = "deleted";
        }
        //only use rows that are not marked as deleted
        final String rejectDeleted = "deleted != 1";
        params.selection = PimContentProvider.whereWith(rejectDeleted, params.selection);
    }

    protected String buildSelectSql(QueryParams params) {
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT ");
        sql.append(TextUtils.join(", ", params.projection));

        sql.append("\nFROM ");
        sql.append(params.tableName);

        if (params.joins != null) {
            for (String join : params.joins) {
                sql.append("\n").append(join);
            }
        }

        if (params.selection != null && !params.selection.isEmpty()) {
            sql.append("\nWHERE ");
            sql.append(params.selection);
        }

        if (params.sortOrder != null && !params.sortOrder.isEmpty()) {
            sql.append("\nORDER BY ");
            sql.append(params.sortOrder);
            sql.append(" LIMIT ").append(-1).append(" OFFSET ").append(0);
        }

        return sql.toString();
    }

    protected void checkProjection(String[] projection, String[] allowedColumns) {
        if (projection != null) {
            final List<String> allowedProjections = Arrays.asList(allowedColumns);
            final List<String> requestedProjections = Arrays.asList(projection);
            if (!allowedProjections.containsAll(requestedProjections)) {
                throw new IllegalArgumentException("Invalid projection: " + Arrays.toString(projection));
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        if (isLocked()) {
            Logger2.warn(LOG_TAG, "Unable to insert when locked %s", uri.toString());
            return null;
        }

        ItemDataSource transactionWrapper = getTransactionWrapper();
        Uri insertCount = null;
        transactionWrapper.onStart();
        try {
            insertCount = super.insert(uri, cv);
            transactionWrapper.onStop();

        } finally {
            transactionWrapper.onReset();
        }
        return insertCount;
    }

    /**
     * Shuts down all provider resources when method is called on a derived class.
     */
    @Override
    public void pimShutdown() {
        // close the database connections.
        closeAllDatabases();
        this.dbHelper = null;
    }

    @Override
    public boolean pimOnCreate() {
        // initialise UriMatcher
        initUriMatcher();

        return true;
    }

    private void initUriMatcher() {
        synchronized (AbstractSyncProvider.uriMatcher) {
            registerUris(AbstractSyncProvider.uriMatcher);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        if (isLocked()) {
            Logger2.warn(LOG_TAG, "Unable to query when locked %s", uri.toString());
            return null;
        }

        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cur = super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
            db.setTransactionSuccessful();
            return cur;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Update the table with the supplied values return the number of rows affected
     *
     * @param uri       - URI of the location to update
     * @param tableName - Table name to be updated
     * @param cv        - The values that will be applied to each row
     * @param selection - The selection statement to filter which rows of the table are updated
     * @param selArgs   - Any arguments for the parameters within the selection statement
     * @return The count of the number of rows affected by the statement
     */
    protected int updateRows(Uri uri, String tableName, ContentValues cv, String selection, String[] selArgs) {
        ItemDataSource updater = getTransactionWrapper();
        int updateCount = 0;

        final int match = UriUtils.matchUri(uriMatcher, uri);

        if (!app.galsarel.provider.UriUtils.isSyncAdapterUri(uri) && DeletedRowUtils.isValidStatus(match)) {
            cv.put("dirty", 1);

            if (!DeletedRowUtils.isDeletedValue(cv)) {
                //only use rows that are not marked as deleted
                final String rejectDeleted = "deleted != 1";
                selection = PimContentProvider.whereWith(rejectDeleted, selection);
            }
        }

        switch (match) {
            case UriMatcher.NO_MATCH: {
                break;
            }
            case 0: {
                updateCount = updater.updateWhere(tableName, cv, selection, selArgs);
                break;
            }
            case 1: {
                long syncableRowId = UriUtils.parseId(uri, match);
                updateCount = updateOrFlagById(uri, tableName, cv, selection, selArgs, syncableRowId, updater);
                break;
            }
        }

        return updateCount;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selArgs) {
        if (isLocked()) {
            Logger2.warn(LOG_TAG, "Unable to update when locked %s", uri.toString());
            return 0;
        }

        ItemDataSource dataSrc = getTransactionWrapper();
        int updateCount = 0;
        dataSrc.onStart();
        try {
            updateCount = super.update(uri, cv, selection, selArgs);
            dataSrc.onStop();
        } finally {
            dataSrc.onReset();
        }
        return updateCount;
    }

    /**
     * Delete the rows that relate to the passed in URI and selection statement. For URIs that do not come from the
     * sync adapter the rows are flagged as deleted instead.
     *
     * @param uri       - URI location in the database
     * @param tableName - Table name for the deletion
     * @param selection - Selection statement for the deletion
     * @param selArgs   - Any arguments for the parameters within the selection statement
     * @return The number of rows affected by the delete
     */
    protected int deleteRows(Uri uri, String tableName, String selection, String[] selArgs) {
        ItemDataSource deleter = getTransactionWrapper();

        final int uriLocation = UriUtils.matchUri(uriMatcher, uri);
        int deleteCount = 0;

        if (!app.galsarel.provider.UriUtils.isSyncAdapterUri(uri) && DeletedRowUtils.isValidStatus(uriLocation)) {
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);
            deleteCount = updateRows(uri, tableName, cv, selection, selArgs);
        } else if (uriLocation == 0) {
            deleteCount = deleter.deleteWhere(tableName, selection, selArgs);
        } else if (uriLocation == 1) {
            long syncableRowId = UriUtils.parseId(uri, uriLocation);
            deleteCount = deleter.deleteById(tableName, syncableRowId);
        }

        return deleteCount;
    }

    /**
     * Runs the query based on the params passed into the method and returns the cursor for the result set.
     * If joins are included the query is built and run using the rawQuery method, otherwise the query method
     * is used to fetch the cursor
     *
     * @param uri    - The uri the cursor is notified on
     * @param params - The parameters for the query
     * @return A cursor on the result set
     */
    public Cursor queryTable(Uri uri, QueryParams params) {
        if (isLocked()) {
            Logger2.warn(LOG_TAG, "Unable to query table when locked %s", uri.toString());
            return null;
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;

        // prevent callers other than the sync adapter from getting rows which have been marked for deletion
        if (!app.galsarel.provider.UriUtils.isSyncAdapterUri(uri) && DeletedRowUtils.isValidStatus(params.uriMatch)) {
            excludeDeletedRows(params);
        }

        if (params.joins == null) {
            cursor = db.query(params.tableName, params.projection, params.selection, params.selectionArgs, null, null, params.sortOrder);

        } else {
            String sql = buildSelectSql(params);
            cursor = db.rawQuery(sql, params.selectionArgs);
        }

        if (cursor != null) {
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Insert a row to the destination table, returning the new Uri including the appended ID
     *
     * @param uri       - The uri of the insert to be added back to the database
     * @param tableName - The table name that is being inserted into
     * @param cv        - The {@code ContentValues} for this insert
     * @return The URI with the appended row ID if the URI matches the table, {@code null} otherwise
     */
    protected Uri insertRow(Uri uri, String tableName, ContentValues cv) {
        ItemDataSource inserter = getTransactionWrapper();
        final int uriLocation = UriUtils.matchUri(uriMatcher, uri);
        if (uriLocation == 0) {
            long insertedRowID = inserter.insertRow(tableName, "foo", cv);
            return ContentUris.withAppendedId(uri, insertedRowID);
        }
        return null;
    }

    protected void notify(Uri uri) {
        notifyChange(uri, null);
    }

    protected void notifyRowUpdated(Uri uri, long rowId) {
        Uri ub = uri.buildUpon().appendPath(String.valueOf(rowId)).build();
        notify(ub);
    }


    /**
     * An observable {@link ItemDataSource} implementation which visits many listeners when data is written
     */
    public class ObservableDatabaseWriter implements ItemDataSource, SQLiteTransactionListener {

        private ArrayList<DatabaseOps> listeners = new ArrayList<>();
        private final SQLiteDatabase db;

        ObservableDatabaseWriter(SQLiteDatabase db, List<DatabaseOps> listeners) {
            Checks.checkNotNull(db, "db should not be null");

            this.db = db;
            if (listeners != null) {
                this.listeners.addAll(listeners);
            }
        }

        @Override
        public int deleteById(String tableName, long rowId) {
            String selection = PimContentProvider.whereWithId(String.valueOf(rowId), null);
            int rc = db.delete(tableName, selection, null);
            if (rc > 0) {
                for (DatabaseOps listener : this.listeners) {
                    listener.deleteById(tableName, rowId);
                }
            }
            return rc;
        }

        @Override
        public int updateWhere(String tableName, ContentValues cv, String selection, String[] selArgs) {
            int rc = db.update(tableName, cv, selection, selArgs);
            if (rc > 0) {
                for (DatabaseOps listener : this.listeners) {
                    listener.updateRows(rc, tableName, cv, selection, selArgs);
                }
            }
            return rc;
        }

        @Override
        public int updateById(String tableName, long rowId, ContentValues cv) {
            String selection = PimContentProvider.whereWithId(String.valueOf(rowId), null);
            int rc = db.update(tableName, cv, selection, null);
            if (rc > 0) {
                for (DatabaseOps listener : this.listeners) {
                    listener.replaceRow(tableName, rowId, cv);
                }
            }
            return rc;
        }

        @Override
        public int deleteWhere(String table, String selection, String[] selArgs) {
            int rc = db.delete(table, selection, selArgs);
            if (rc > 0) {
                for (DatabaseOps listener : this.listeners) {
                    listener.deleteRows(rc, table, selection, selArgs);
                }
            }
            return rc;
        }

        @Override
        public long insertRow(String tableName, String nullColumnHack, ContentValues cv) {
            long rowId = db.insert(tableName, nullColumnHack, cv);
            if (rowId != -1) {
                for (DatabaseOps listener : this.listeners) {
                    listener.insertRow(tableName, rowId, cv);
                }
            }
            return rowId;
        }

        @Override
        public void onStart() {
            db.beginTransactionWithListener(this);
        }

        @Override
        public void onBegin() {
            for (DatabaseOps listener : listeners) {
                listener.beginTransaction();
            }
        }

        @Override
        public void onCommit() {
            for (DatabaseOps listener : listeners) {
                listener.markTransactionSuccessful();
            }

        }

        @Override
        public void onRollback() {
            for (DatabaseOps listener : listeners) {
                listener.endTransaction();
            }

        }

        @Override
        public void onStop() {
            db.setTransactionSuccessful();
        }

        @Override
        public void onReset() {
            db.endTransaction();

        }
    }

}
