package com.garrobex.pimbase.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.pimbase.database.PimDatabaseHelper;

import content.batch.ContentSyncManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Base of the PIM content providers. The public ContentProvider operations run the pim* methods
 * of the subclass, refuse reads and writes while the providers are locked for maintenance, run
 * batches in one transaction per database and answer the content sync and maintenance calls.
 */
public abstract class PimContentProvider extends ContentProvider {

    private static final String TAG = "PimContentProvider";

    private static final String METHOD_LOCK = "com.garrobex.pimbase.provider.LOCK";
    private static final String METHOD_UNLOCK = "com.garrobex.pimbase.provider.UNLOCK";
    private static final String METHOD_UPGRADE = "com.garrobex.pimbase.provider.UPGRADE";
    private static final String METHOD_CHANGE_LOCALE = "com.garrobex.pimbase.provider.CHANGE_LOCALE";
    private static final String METHOD_RESET = "com.garrobex.pimbase.provider.RESET";
    private static final String METHOD_DB_MAINTENANCE = "com.garrobex.pimbase.provider.DB_MAINTENANCE";
    private static final String KEY_RESULT = "result";

    private static final String ACTION_CONSISTENCY_CHECK = "com.garrobex.intent.action.ACTION_PERFORM_CONSISTENCY_CHECK";
    private static final String ACTION_FULL_RESYNC = "com.garrobex.intent.action.PIM_ACTION_FULL_RESYNC";
    private static final String ACTION_REMOVE_ALL_ACCOUNT_DATA = "com.garrobex.intent.action.PIM_ACTION_REMOVE_ALL_ACCOUNT_DATA";
    private static final String KEY_CONSISTENCY_CHECK_RESULT = "com.garrobex.sync.PIM_CONSISTENCY_CHECK_RESULT";
    private static final String KEY_REMOVE_ACCOUNT_DATA_RESULT = "com.garrobex.sync.PIM_REMOVE_ACCOUNT_DATA_RESULT";

    /**
     * Shared by every provider of the process.
     */
    private static volatile boolean locked = false;

    /**
     * Set on a thread while a merging batch or a write transaction runs there: the change
     * notifications it collects go out when that ends.
     */
    private final ThreadLocal<LinkedHashSet<Uri>> batchNotifications = new ThreadLocal<>();

    protected ContentSyncManager mContentSyncManager;

    protected abstract void initializeDatabaseHelpers();

    protected abstract SQLiteOpenHelper[] getDatabaseHelpers(boolean writable);

    protected abstract SQLiteDatabase getReadableDatabase();

    protected abstract SQLiteDatabase getWritableDatabase();

    protected abstract void closeAllDatabases();

    protected abstract boolean pimOnCreate();

    protected abstract void pimShutdown();

    protected abstract Cursor pimQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                       String sortOrder);

    protected abstract Uri pimInsert(Uri uri, ContentValues values);

    protected abstract int pimUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int pimDelete(Uri uri, String selection, String[] selectionArgs);

    protected abstract Bundle pimCall(String method, String arg, Bundle extras);

    /**
     * Creates mContentSyncManager in providers that publish or check content sync anchors.
     */
    protected void initializeContentSyncManager() {
    }

    @Override
    public boolean onCreate() {
        initializeDatabaseHelpers();
        initializeContentSyncManager();
        return pimOnCreate();
    }

    @Override
    public void shutdown() {
        pimShutdown();
    }

    public static boolean isLocked() {
        return locked;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (locked) {
            Log.w(TAG, "Unable to query when locked " + uri);
            return null;
        }
        return pimQuery(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (locked) {
            Log.w(TAG, "Unable to insert when locked " + uri);
            return null;
        }
        return pimInsert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (locked) {
            Log.w(TAG, "Unable to update when locked " + uri);
            return 0;
        }
        return pimUpdate(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (locked) {
            Log.w(TAG, "Unable to delete when locked " + uri);
            return 0;
        }
        return pimDelete(uri, selection, selectionArgs);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        switch (method) {
            case METHOD_LOCK:
            case METHOD_UNLOCK:
            case METHOD_UPGRADE:
            case METHOD_CHANGE_LOCALE:
            case METHOD_RESET:
            case METHOD_DB_MAINTENANCE:
                // Maintenance is only taken from this application.
                if (Binder.getCallingUid() != Process.myUid()) {
                    throw new SecurityException("Maintenance call from uid " + Binder.getCallingUid());
                }
                final Bundle result = new Bundle(1);
                result.putBoolean(KEY_RESULT, runMaintenance(method));
                return result;
            default:
                break;
        }
        if (locked) {
            Log.w(TAG, "Unable to call " + method + " when locked");
            return null;
        }
        final long accountId = extras != null ? extras.getLong("account_id", -1L) : -1L;
        switch (method) {
            case ACTION_CONSISTENCY_CHECK: {
                final int status = mContentSyncManager != null
                        ? mContentSyncManager.checkConsistency(accountId, arg) : 0;
                final Bundle result = new Bundle(1);
                result.putInt(KEY_CONSISTENCY_CHECK_RESULT, status);
                return result;
            }
            case ACTION_FULL_RESYNC:
                return onFullSyncRequest(accountId);
            case ACTION_REMOVE_ALL_ACCOUNT_DATA:
                return onRemoveAllAccountData(accountId);
            default:
                return pimCall(method, arg, extras);
        }
    }

    private boolean runMaintenance(String method) {
        switch (method) {
            case METHOD_LOCK:
                locked = true;
                return true;
            case METHOD_UNLOCK:
                locked = false;
                return true;
            case METHOD_UPGRADE:
                // Opening each database for writing runs its upgrade.
                for (SQLiteOpenHelper helper : helpers(true)) {
                    helper.getWritableDatabase();
                }
                return true;
            case METHOD_CHANGE_LOCALE:
                for (SQLiteOpenHelper helper : helpers(true)) {
                    helper.getWritableDatabase().setLocale(Locale.getDefault());
                }
                return true;
            case METHOD_RESET:
                final SQLiteOpenHelper[] helpers = helpers(true);
                closeAllDatabases();
                for (SQLiteOpenHelper helper : helpers) {
                    getContext().deleteDatabase(helper.getDatabaseName());
                }
                initializeDatabaseHelpers();
                initializeContentSyncManager();
                return true;
            default:
                return handleStartDbMaintenance(helpers(true));
        }
    }

    /**
     * The database helpers without the ones not created yet.
     */
    private SQLiteOpenHelper[] helpers(boolean writable) {
        final ArrayList<SQLiteOpenHelper> helpers = new ArrayList<>();
        for (SQLiteOpenHelper helper : getDatabaseHelpers(writable)) {
            if (helper != null) {
                helpers.add(helper);
            }
        }
        return helpers.toArray(new SQLiteOpenHelper[0]);
    }

    /**
     * Compacts each database. Subclasses add their own cleanup.
     *
     * @return true when every database was compacted
     */
    protected boolean handleStartDbMaintenance(SQLiteOpenHelper[] dbHelpers) {
        boolean result = true;
        for (SQLiteOpenHelper helper : dbHelpers) {
            try {
                helper.getWritableDatabase().execSQL("VACUUM");
            } catch (RuntimeException e) {
                Log.e(TAG, "Maintenance of " + helper.getDatabaseName() + " failed", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks the consistency of each account that shares content with this provider, and hands
     * each result to onConsistencyCheckResult.
     */
    protected void triggerConsistencyChecks() {
        if (mContentSyncManager == null) {
            return;
        }
        for (AccountAttributeValue attribute : mContentSyncManager.getAccountAttributes()) {
            final int result = mContentSyncManager.triggerConsistencyCheck(attribute.accountKey, null);
            onConsistencyCheckResult(attribute.accountKey, result);
        }
    }

    protected void onConsistencyCheckResult(long accountId, int result) {
        Log.i(TAG, "Consistency check of account " + accountId + ": " + result);
    }

    /**
     * Answers a full resync request; providers that can resync override it.
     */
    protected Bundle onFullSyncRequest(long accountId) {
        final Bundle result = new Bundle(1);
        result.putInt(KEY_CONSISTENCY_CHECK_RESULT, 0);
        return result;
    }

    /**
     * Deletes the rows of the account from every table with an account_id column.
     */
    protected Bundle onRemoveAllAccountData(long accountId) {
        int removed = 1;
        final String[] args = new String[]{String.valueOf(accountId)};
        for (SQLiteOpenHelper helper : helpers(true)) {
            final SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (String table : tablesWithColumn(db, "account_id")) {
                    db.delete("\"" + table + "\"", "account_id=?", args);
                }
                db.setTransactionSuccessful();
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to remove the data of account " + accountId, e);
                removed = 0;
            } finally {
                db.endTransaction();
            }
        }
        final Bundle result = new Bundle(1);
        result.putInt(KEY_REMOVE_ACCOUNT_DATA_RESULT, removed);
        return result;
    }

    private static ArrayList<String> tablesWithColumn(SQLiteDatabase db, String column) {
        final ArrayList<String> tables = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT m.name FROM sqlite_master m JOIN pragma_table_info(m.name) c"
                + " WHERE m.type = 'table' AND c.name = ?", new String[]{column})) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        return tables;
    }

    /**
     * @return true to send each change notification of a batch once, when the batch ends
     */
    protected boolean isMergeNotifyChangeForBatchesEnabled() {
        return false;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        final ArrayList<SQLiteDatabase> databases = new ArrayList<>();
        for (SQLiteOpenHelper helper : helpers(true)) {
            final SQLiteDatabase db = helper.getWritableDatabase();
            if (!databases.contains(db)) {
                databases.add(db);
            }
        }
        final boolean merge = isMergeNotifyChangeForBatchesEnabled() && batchNotifications.get() == null;
        if (merge) {
            batchNotifications.set(new LinkedHashSet<Uri>());
        }
        try {
            applyBatchBeginTransaction(databases, operations);
            try {
                final ContentProviderResult[] results = super.applyBatch(operations);
                applyBatchSetTransactionSuccessful(databases, results);
                return results;
            } finally {
                applyBatchEndTransaction(databases);
            }
        } catch (Exception e) {
            // OperationApplicationException passes unchanged to the caller of applyBatch.
            throw PimContentProvider.<RuntimeException>rethrow(e);
        } finally {
            if (merge) {
                final LinkedHashSet<Uri> uris = batchNotifications.get();
                batchNotifications.remove();
                for (Uri uri : uris) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    protected void applyBatchBeginTransaction(ArrayList<SQLiteDatabase> databases,
                                              ArrayList<ContentProviderOperation> operations) {
        for (SQLiteDatabase db : databases) {
            db.beginTransaction();
        }
    }

    protected void applyBatchSetTransactionSuccessful(ArrayList<SQLiteDatabase> databases,
                                                      ContentProviderResult[] results) {
        for (SQLiteDatabase db : databases) {
            db.setTransactionSuccessful();
        }
    }

    protected void applyBatchEndTransaction(ArrayList<SQLiteDatabase> databases) {
        for (SQLiteDatabase db : databases) {
            db.endTransaction();
        }
    }

    /**
     * Notifies the observers of uri, or, inside a merging batch, once when the batch ends.
     */
    protected void notifyChange(Uri uri, ContentObserver observer) {
        final LinkedHashSet<Uri> pending = batchNotifications.get();
        if (pending != null) {
            pending.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, observer);
        }
    }

    /**
     * A listener for a write transaction of this provider: the change notifications sent on its
     * thread while the transaction runs go out when it commits, and are dropped when it rolls back.
     */
    protected SQLiteTransactionListener getTransactionListener() {
        return new SQLiteTransactionListener() {
            private LinkedHashSet<Uri> outer;

            @Override
            public void onBegin() {
                outer = batchNotifications.get();
                batchNotifications.set(new LinkedHashSet<Uri>());
            }

            @Override
            public void onCommit() {
                final LinkedHashSet<Uri> uris = batchNotifications.get();
                restore();
                for (Uri uri : uris) {
                    notifyChange(uri, null);
                }
            }

            @Override
            public void onRollback() {
                restore();
            }

            private void restore() {
                if (outer != null) {
                    batchNotifications.set(outer);
                } else {
                    batchNotifications.remove();
                }
            }
        };
    }

    /**
     * Notifies the change of uri with the operation as its "operation" query parameter.
     *
     * @return the notified uri
     */
    protected Uri sendNotifierChange(Uri uri, String operation) {
        final Uri changeUri = uri.buildUpon().appendQueryParameter("operation", operation).build();
        notifyChange(changeUri, null);
        return changeUri;
    }

    /**
     * Notifies the change of uri with the operation appended to its path, and the row id after it
     * when id is a positive number.
     *
     * @return uri with the operation appended
     */
    protected Uri sendNotifierChange(Uri uri, String operation, String id) {
        if (uri == null) {
            return null;
        }
        final Uri changeUri = operation != null ? uri.buildUpon().appendEncodedPath(operation).build() : uri;
        long rowId = 0;
        try {
            rowId = id != null ? Long.parseLong(id) : 0;
        } catch (NumberFormatException e) {
            Log.w(TAG, "Notifying " + changeUri + " without the id " + id);
        }
        notifyChange(rowId > 0 ? ContentUris.withAppendedId(changeUri, rowId) : changeUri, null);
        return changeUri;
    }

    /**
     * Updates the rows of table like SQLiteDatabase.update, except that a value of the column
     * followed by "| n" and "& n" masks in any number and order (BitmaskUtils.formatMask's
     * "column | set & ~clear", SystemStateDataGraphHelper's "column | set & ~a & ~b", DataGraphMapper's
     * "column & ~mask | set") and a "CASE WHEN ... END" value are written as SQL expressions over
     * the current row; SQLite applies the masks from left to right.
     *
     * @return the number of rows updated
     */
    protected int updateHandlingBitwiseAndCase(SQLiteDatabase db, String table, ContentValues values,
                                               String selection, String[] selectionArgs) {
        if (values.size() == 0) {
            return 0;
        }
        final StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        final ArrayList<Object> bindArgs = new ArrayList<>();
        String separator = "";
        for (String column : values.keySet()) {
            sql.append(separator).append(column).append('=');
            separator = ", ";
            final Object value = values.get(column);
            if (value instanceof String && isColumnExpression(column, (String) value)) {
                sql.append('(').append(value).append(')');
            } else {
                sql.append('?');
                bindArgs.add(value);
            }
        }
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        if (selectionArgs != null) {
            bindArgs.addAll(Arrays.asList(selectionArgs));
        }
        final SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            for (int i = 0; i < bindArgs.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, bindArgs.get(i));
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static boolean isColumnExpression(String column, String value) {
        return value.matches(Pattern.quote(column) + "( [|&] ~?-?\\d+)*")
                || (value.startsWith("CASE WHEN ") && value.endsWith(" END"));
    }

    /**
     * Removes the system accounts of accountType when the database of the provider does not exist
     * yet: they are left from data that has been cleared.
     */
    protected static void removeDanglingAccounts(Context context, String databaseName, String accountType) {
        if (context.getDatabasePath(databaseName).exists()) {
            return;
        }
        final AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(accountType)) {
            Log.i(TAG, "Removing the " + accountType + " account left without " + databaseName);
            accountManager.removeAccount(account, null, null);
        }
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.printf("%s locked=%b\n", getClass().getName(), locked);
        for (SQLiteOpenHelper helper : helpers(false)) {
            if (helper instanceof PimDatabaseHelper) {
                ((PimDatabaseHelper) helper).dump(fd, writer, args, helper.getReadableDatabase());
            } else {
                writer.printf("Database %s\n", helper.getDatabaseName());
            }
        }
    }

    /**
     * Joins two selections with AND; either may be empty.
     */
    protected static String whereWith(String selection, String otherSelection) {
        if (TextUtils.isEmpty(selection)) {
            return otherSelection;
        }
        if (TextUtils.isEmpty(otherSelection)) {
            return selection;
        }
        return "(" + selection + ") AND (" + otherSelection + ")";
    }

    /**
     * Restricts selection to the row whose _id is id.
     */
    protected static String whereWithId(String id, String selection) {
        String value;
        try {
            value = String.valueOf(Long.parseLong(id));
        } catch (NumberFormatException e) {
            value = DatabaseUtils.sqlEscapeString(String.valueOf(id));
        }
        return whereWith("_id=" + value, selection);
    }

    public static void lockProviders(Object providerLock, String[] authorities, ContentResolver resolver) {
        checkLock(providerLock);
        locked = true;
        callProviders(METHOD_LOCK, authorities, resolver);
    }

    public static void unlockProviders(Object providerLock, String[] authorities, ContentResolver resolver) {
        checkLock(providerLock);
        callProviders(METHOD_UNLOCK, authorities, resolver);
        locked = false;
    }

    /**
     * Opens the databases of each provider so that they upgrade.
     *
     * @return true when every provider upgraded
     */
    public static boolean upgradeProviders(Object providerLock, String[] authorities, ContentResolver resolver) {
        checkLock(providerLock);
        return callProviders(METHOD_UPGRADE, authorities, resolver);
    }

    /**
     * Sets the current locale on the databases of each provider.
     *
     * @return true when every provider changed its locale
     */
    public static boolean changeLocale(String[] authorities, ContentResolver resolver) {
        return callProviders(METHOD_CHANGE_LOCALE, authorities, resolver);
    }

    /**
     * Deletes the databases of each provider and starts it again on empty ones.
     */
    public static void resetProvider(Object providerLock, String[] authorities, ContentResolver resolver) {
        checkLock(providerLock);
        callProviders(METHOD_RESET, authorities, resolver);
    }

    public static void performDBMaintenance(Object providerLock, String[] authorities, ContentResolver resolver) {
        checkLock(providerLock);
        callProviders(METHOD_DB_MAINTENANCE, authorities, resolver);
    }

    /**
     * The lock is the ProviderLock of the maintenance class, which only that class can create.
     */
    private static void checkLock(Object providerLock) {
        if (providerLock == null) {
            throw new SecurityException("No provider lock");
        }
    }

    private static boolean callProviders(String method, String[] authorities, ContentResolver resolver) {
        boolean success = true;
        for (String authority : authorities) {
            final ContentProviderClient client = resolver.acquireUnstableContentProviderClient(authority);
            if (client == null) {
                // No provider of this authority is installed, so it has nothing to maintain.
                Log.w(TAG, method + ": unknown authority " + authority);
                continue;
            }
            try {
                final Bundle result = client.call(method, null, null);
                if (result == null || !result.getBoolean(KEY_RESULT)) {
                    Log.w(TAG, method + " failed for " + authority);
                    success = false;
                }
            } catch (RemoteException | RuntimeException e) {
                Log.e(TAG, method + " failed for " + authority, e);
                success = false;
            } finally {
                client.close();
            }
        }
        return success;
    }
}
