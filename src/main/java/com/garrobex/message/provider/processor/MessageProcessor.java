package com.garrobex.message.provider.processor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;

import common.AppLogger;

import com.garrobex.message.provider.DbQueryUtils;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

import java.util.HashMap;

/**
 * MessageProcessor base class is used by the MessageProvider to perform query, insert, update
 * and delete operations on a resource. Derived classes override the hooks to change the
 * handling for their resource.
 */
public class MessageProcessor {

    /**
     * Table name that overrides the default table of the resource, if set
     */
    protected String tableOverride = null;
    protected MessageProvider2 provider;

    protected ProviderEntry tableInfo;

    /**
     * When null, projection and selection names are used as given, without alias mapping.
     */
    protected HashMap<String, String> columnMap;

    protected Uri uri;

    protected int match;

    protected String selection;

    /**
     * Appended to every selection as an extra constraint; the column map is not applied to it.
     */
    protected String filterSelection;

    protected String[] selectionArgs;

    protected String[] projection;

    /**
     * Package-private, so only classes in this package can construct or directly subclass it.
     */
    MessageProcessor(MessageProvider2 provider, ProviderEntry providerEntry, Uri uri,
            int uriMatch, String selection, final String[] selectionArgs) {
        this.provider = provider;
        this.tableInfo = providerEntry;
        this.uri = uri;
        this.match = uriMatch;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    public static enum DeleteType {
        HARD, SOFT, CACHE, LOCAL, FILING, SENT_DRAFT
    }

    /**
     * Checks if all of the columns in required are in values and throws
     * illegal argument exception if not
     *
     * @param values the values to check
     * @param required the columns that are expected
     * @throws IllegalArgumentException if any of the required are missing in values
     */
    protected static void checkColumns(ContentValues values, String[] required) {
        // Built lazily so that one exception lists every absent column. An empty required array
        // never throws.
        StringBuilder missing = null;
        for (String requiredColumn : required) {
            if (!values.containsKey(requiredColumn)) {
                if (missing == null) {
                    missing = new StringBuilder("Missing column(s) :").append(requiredColumn);
                } else {
                    missing.append(", ").append(requiredColumn);
                }
            }
        }
        if (missing != null) {
            throw new IllegalArgumentException(missing.toString());
        }
    }

    /**
     * Copies the given key from src to dst, only if the key exists in src
     *
     * @param dst the values to copy to
     * @param src the values to copy from
     * @param key the key to copy
     */
    protected static void copyIfPresent(ContentValues dst, ContentValues src, String key) {
        if (src.containsKey(key)) {
            // Copied through getAsString, so the value's type is not kept: an Integer 5 is stored
            // as the string "5".
            dst.put(key, src.getAsString(key));
        }
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        // Runs before the write so subclasses can add columns to values in place. The returned
        // values are only passed on to onUpdated.
        ContentValues updated = prepareUpdate(db, values);
        final String tableName = getTableName();
        AppLogger.logValues("MessageProvider", values,"pimUpdate: Updating %s", tableName);
        final int result = db.update(tableName, values, getSelection(), getSelectionArgs());
        AppLogger.log("MessageProvider", "pimUpdate: updated %d rows in table %s", result, tableName);

        // The callback fires only when at least one row matched.
        if (result > 0) {
            onUpdated(db, values, updated);
        }

        return result;
    }

    public int delete(SQLiteDatabase db) {
        int result = 0;
        // SOFT, SENT_DRAFT and LOCAL are updates through the prepare hooks, not row removals; only
        // HARD issues a SQL DELETE.
        DeleteType deleteType = getDeleteType(db);
        String tableName = null;
        switch (deleteType) {
            case CACHE:
                result = deleteCache();
                break;
            case SOFT: {
                ContentValues values = new ContentValues();
                prepareSoftDelete(db, values);
                tableName = getTableName();
                AppLogger.logValues("MessageProvider", values,"pimDelete: Updating %s", tableName);
                result = db.update(tableName, values, getSelection(), getSelectionArgs());
                AppLogger.log("MessageProvider", "pimDelete: updated %d rows in table %s for soft delete", result, tableName);
                break;
            }
            case SENT_DRAFT: {
                ContentValues values = new ContentValues();
                prepareSentDraftDelete(db, values);
                tableName = getTableName();
                AppLogger.logValues("MessageProvider", values,"pimDelete: SentDraft Updating %s", tableName);
                result = db.update(tableName, values, getSelection(), getSelectionArgs());
                AppLogger.log("MessageProvider", "pimDelete: SentDraft updated %d rows in table %s for SentDraft", result, tableName);
                break;
            }
            case LOCAL: {
                ContentValues values = new ContentValues();
                prepareLocalDelete(db, values);
                tableName = getTableName();
                AppLogger.logValues("MessageProvider", values,"pimDelete: Updating %s", tableName);
                result = db.update(tableName, values, getSelection(), getSelectionArgs());
                AppLogger.log("MessageProvider", "pimDelete: updated %d rows in table %s for local delete", result, tableName);
                break;
            }
            case FILING: {
                ContentValues values = new ContentValues();
                tableName = getTableName();
                AppLogger.logValues("MessageProvider", values,"pimDelete: Updating %s", tableName);
                result = db.update(tableName, values, getSelection(), getSelectionArgs());
                AppLogger.log("MessageProvider", "pimDelete: updated %d rows in table %s for local delete", result, tableName);
                break;
            }
            case HARD:
                tableName = getTableName();
                result = db.delete(tableName, getSelection(), getSelectionArgs());
                AppLogger.log("MessageProvider", "pimDelete: deleted %d rows in table %s", result, tableName);
                break;
            default:
                break;
        }

        // Fires for every delete type that changed rows, including soft deletes done as updates.
        if (result > 0) {
            onDeleted(db);
        }
        return result;
    }

    public String[] getProjection() {
        if (columnMap != null && projection != null) {
            // The mapped names replace the stored projection.
            projection = DbQueryUtils.mapColumns(columnMap, projection);
        }
        return projection;
    }

    /**
     * Returns the content URI of this resource
     */
    public Uri getContentUri() {
        return tableInfo.bodyUri;
    }

    public Uri getNotificationUri() {
        return tableInfo.mimeUri;
    }

    public String getSelection() {
        // Aliases are replaced only in the caller's selection. filterSelection is then combined
        // with it, or used alone when there is no selection.
        String selectionStr = selection;
        // apply column map
        if (columnMap != null && selection != null) {
            selectionStr = DbQueryUtils.replaceAliases(columnMap, selectionStr);
        }

        // apply constraint
        if (filterSelection != null) {
            if (selectionStr != null) {
                selectionStr = DbQueryUtils.appendWhere(selectionStr, filterSelection);
            } else {
                selectionStr = filterSelection;
            }
        }
        return selectionStr;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    /**
     * Returns the primary table name for this resource
     *
     * @return the table name string
     */
    public String getTableName() {
        // tableInfo.accountId serves as the table name unless setTableName gave one.
        return tableOverride != null ? tableOverride : tableInfo.accountId;
    }

    public Uri insert(SQLiteDatabase db, ContentValues values) {
        Uri inserted = null;
        ContentValues updated = prepareInsert(db, values);
        final String tableName = getTableName();
        AppLogger.logValues("MessageProvider", values,"pimInsert: Inserting into %s", tableName);
        // Passes "foo" as the null column hack, which SQLite needs to insert a row when values is
        // empty.
        final long id = db.insert(tableName, "foo", values);
        AppLogger.log("MessageProvider", "pimInsert: inserted rowId %d into table %s", id, tableName);

        // SQLiteDatabase.insert returns -1 on failure; in that case no callback runs and null is
        // returned.
        if (id > -1) {
            inserted = ContentUris.withAppendedId(getContentUri(), id);
            onInserted(db, inserted, values, updated);
        }

        return inserted;
    }

    public ContentValues prepareInsert(SQLiteDatabase db,
            ContentValues in) {
        // Default returns null, so onInserted receives null as its out values.
        return null;
    }

    public ContentValues prepareUpdate(SQLiteDatabase db,
            ContentValues values) {
        // Default returns null, so onUpdated receives null as its out values.
        return null;
    }

    /**
     * Default implementation, to be overridden if needed
     */
    public DeleteType getDeleteType(SQLiteDatabase db) {
        return DeleteType.HARD;
    }

    /**
     * prepare values for a soft delete, default implementation. To be overridden
     * if needed.
     */
    public void prepareSoftDelete(SQLiteDatabase db, ContentValues values) {

    }

    /**
     * prepare values for a sent draft delete, default implementation. To be
     * overridden if needed.
     */
    public void prepareSentDraftDelete(SQLiteDatabase db, ContentValues values) {

    }

    /**
     * prepare values for a local delete, default implementation. To be
     * overridden if needed.
     */
    public void prepareLocalDelete(SQLiteDatabase db, ContentValues values) {

    }

    public void prepareValues(SQLiteDatabase db, ContentValues updated) {

    }

    /**
     * Sets the projection used by the query.
     */
    public void setProjection(SQLiteDatabase db, String[] projection) {
        this.projection = projection;
    }

    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Without a projection from the caller or a default one, the resource does not support
        // queries and no cursor is returned.
        if (projection == null) {

            // caller didn't set projection, try to get application projection
            // if application projection is also null then this resource doesn't
            // support SELECT
            projection = getDefaultProjection();
            if (projection == null) {
                // no projection was specified nor provided
                return null;
            }
        }
        setProjection(db, projection);

        Cursor ret = null;
        // Table, selection, arguments and limit come from this processor's fields and the URI
        // given at construction. The uri, selection and selectionArgs parameters are not used
        // here.
        String limit = this.uri.getQueryParameter("limit");
        try {
            String table = getTableName();
            String[] inProjection = getProjection();
            String select = getSelection();
            String[] selectArgs = getSelectionArgs();

            AppLogger.logSelection("MessageProvider", select, selectArgs, "pimQuery: Selection for table %s", table);

            ret = db.query(table, inProjection, select, selectArgs, null, null,
                    sortOrder, limit);

            // getCount forces the query to run, so SQL errors surface inside this try block.
            AppLogger.log("MessageProvider",
                        "pimQuery: %s num rows = %d calling pid %d", table, ret.getCount(), Binder.getCallingPid());

        } catch (SQLException sqlex) {
            // SQL errors are logged and swallowed; the caller then receives null.
            AppLogger.logException("MessageProvider", sqlex, "pimQuery: SQLException - ");
            if (ret != null) {
                ret.close();
                ret = null;
            }
        }

        if (ret != null) {
            final Uri notifyUri = getNotificationUri();
            if (notifyUri != null) {
                // Registers the cursor so observers of the notification URI are told to re-query.
                ret.setNotificationUri(provider.getContext().getContentResolver(), notifyUri);
            }
        }
        return ret;
    }

    /**
     * Combines the given clause with the current selection.
     */
    public void addSelection(String appendSelection) {
        // The new clause is combined with any existing selection instead of replacing it.
        selection = DbQueryUtils.buildSelectionClause(appendSelection, selection);
    }

    /**
     * Override the table name
     */
    public void setTableName(String name) {
        tableOverride = name;
    }

    /**
     * Returns the default projection for this resource family.  This is
     * used to prevent dangerous SELECT operations when projection is null.
     *
     * @return The default projection for this resource family
     */
    public String[] getDefaultProjection() {
        return null;
    }

    /**
     * @return true if notifier should be notified, default true
     */
    public boolean isCacheable() {
        // Callers that depend on this flag get true unless a subclass overrides it.
        return true;
    }

    /**
     * Default implementation, deletes nothing
     *
     * @return number of rows changed.
     */
    public int deleteCache() {
        return 0;
    }

    /**
     * Callback handler when the insert operation is completed.
     *
     * @param db  the database handle
     * @param uri the URI of the inserted row
     * @param in  values used to insert the row
     * @param out values returned by the insert preparation
     */
    public void onInserted(SQLiteDatabase db, Uri uri, ContentValues in, ContentValues out) {
    }

    /**
     * Callback handler when the update operation is completed.
     *
     * @param db  the database handle
     * @param in  values used to update the rows
     * @param out values returned by the update preparation
     */
    public void onUpdated(SQLiteDatabase db, ContentValues in, ContentValues out) {
    }

    /**
     * Callback handler when the delete operation is completed.
     *
     * @param db the database handle
     */
    public void onDeleted(SQLiteDatabase db) {
    }
}
