/*
 * Serves account rows from a local SQLite database as a content provider and keeps the platform's
 * sync scheduling and account user data in step with them. Each entry point (pimQuery, pimInsert,
 * pimUpdate, pimDelete, pimCall) first maps the URI to a match code through the shared static
 * UriMatcher, then picks the table from tableNames using match >> 12, runs the SQL and finally
 * calls notifyChange and sendNotifierChange. pimOnCreate must run first: it fills the matcher, the
 * UI notification URIs and the MIME types. The database helper is built in
 * initializeDatabaseHelpers and dropped in pimShutdown. A special update URI copies every account
 * into a separate backup database.
 */
package com.garrobex.dav.provider;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Iterator;

import app.common.Logger2;

import app.ids4.DialogStringIds;

import com.garrobex.common.utils.MatrixCursorWithCachedColumns;
import com.garrobex.dav.provider.contract.Account;
import com.garrobex.dav.provider.contract.CalDAVCalendar;
import com.garrobex.dav.provider.contract.ProviderRecord;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.garrobex.pimbase.provider.PimContentProvider;

import sync.util.AccountUtils;

public class CalDAVProvider extends PimContentProvider {

    /**
     * Set in initUriMatcher from the package name; null until pimOnCreate has run.
     */
    public static Uri uiAccountsUri;
    /**
     * An update on exactly this URI skips the matcher and runs backupAccounts; its return value is
     * the number of rows copied, or -1.
     */
    public static final Uri backupUri = Uri.parse("content://com.garrobex.dav.provider/accountBackup");
    /**
     * Indexed by match >> 12, so all match codes below 4096 (0, 1 and 4 here) resolve to index 0,
     * the "Account" table.
     */
    private static final SparseArray<String> tableNames = new SparseArray<>(12);
    /**
     * Codes are added in initUriMatcher; -1 is the no-match value that getUriMatch turns into an
     * IllegalArgumentException.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(-1);
    private static String dirMimeType;
    private static String itemMimeType;
    private static String packageName;
    private static Uri uiAccountUri;

    private static final Object dbLock = new Object();
    private static final Object queryLock = new Object();
    /**
     * Volatile so that pimShutdown setting it to null is seen by other threads; the getters below
     * dereference it without a null check.
     */
    private volatile DavDatabase.DatabaseHelper databaseHelper;

    static {
        tableNames.put(0, "Account");
    }

    /**
     * Returns the number of accounts written to the backup database, or -1 on failure. The backup
     * database is closed in the finally block even if the copy throws.
     */
    private static int backupAccounts(Context context, SQLiteDatabase mainDb) {
        Logger2.d("CalDAVProvider", "backupAccounts...");
        SQLiteDatabase backupDb = null;

        int recordsBackedUp = -1;

        try {
            backupDb = openBackupDatabase(context);
            recordsBackedUp = copyAccounts(mainDb, backupDb);
            if (recordsBackedUp < 0) {
                Logger2.error("CalDAVProvider", "Account backup failed!");
            }
        } finally {
            if (backupDb != null) {
                backupDb.close();
            }
        }

        return recordsBackedUp;
    }

    /**
     * Replaces every row in the destination Account table with a copy of the source rows. The
     * source is held in a transaction for a consistent read, and the destination delete and
     * inserts form one transaction, so they commit together or not at all. Returns -1 for a null
     * database or an SQLiteException, 0 for a null cursor.
     */
    private static int copyAccounts(SQLiteDatabase fromDatabase, SQLiteDatabase toDatabase) {
        int recordsCopied = -1;

        if (fromDatabase == null || toDatabase == null) {
            return recordsCopied;
        }

        fromDatabase.beginTransaction();
        try {
            try {
                toDatabase.beginTransaction();
                try {
                    // First clear out the toDatabase
                    toDatabase.delete("Account", null, null);
                    // Now copy the data from fromDatabase to toDatabase
                    Cursor cursor = fromDatabase.query("Account", Account.PROJECTION, null, null, null, null, null);
                    if (cursor == null) {
                        // Returning here leaves without setTransactionSuccessful, so
                        // endTransaction rolls back the delete above and the destination keeps its
                        // old rows.
                        return 0;
                    }
                    Logger2.d("CalDAVProvider", "fromDatabase accounts: %d", cursor.getCount());
                    recordsCopied = 0;
                    try {
                        while (cursor.moveToNext()) {
                            Account account = new Account();
                            account.readFromCursor(cursor);
                            // Cut the syncKey for all of the accounts
                            account.syncKey = null;
                            toDatabase.insert("Account", null, account.toContentValues());
                            recordsCopied += 1;
                        }
                    } finally {
                        cursor.close();
                    }
                    // Only reached when every row was inserted; without this call endTransaction
                    // would roll back the whole copy.
                    toDatabase.setTransactionSuccessful();
                } finally {
                    toDatabase.endTransaction();
                }
            } catch (SQLiteException e) {
                Logger2.warnException("CalDAVProvider", e, "Exception while copying account tables");
                return -1;
            }
        } finally {
            fromDatabase.endTransaction();
        }
        return recordsCopied;
    }

    /**
     * Returns a non-negative match code; an unmatched URI throws instead of returning -1, so
     * callers never see the no-match value.
     */
    protected static int getUriMatch(Uri uri, String methodName) {
        int match = uriMatcher.match(uri);
        if (match >= 0) {
            Logger2.verbose("CalDAVProvider", "%s: uri=%s, match is %d", methodName, uri, Integer.valueOf(match));
            return match;
        }
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    /**
     * Builds the platform account from the stored emailAddress and accountType, which is how the
     * sync and AccountManager calls below address this row. Returns null when no row has this id.
     */
    private android.accounts.Account getAndroidAccount(long id) {
        Account account = Account.findById(getContext(), id);
        if (account == null) {
            return null;
        }

        return new android.accounts.Account(account.emailAddress, account.accountType);
    }


    private static SQLiteDatabase openBackupDatabase(Context context) {
        return new DavDatabase.DatabaseHelper(context, "CalDAVProviderBackup.db").getWritableDatabase();
    }

    /**
     * Matches 0 and 1 share one notifier URI; any other code gives null, which makes
     * sendNotifierChange return without notifying.
     */
    private static Uri getAccountUri(int match) {
        switch (match) {
            case 0:
            case 1:
                return Account.NOTIFIER_ACCOUNT_URI;
            default:
                return null;
        }
    }

    /**
     * Picks the sync authority used for periodic and on-demand syncs: the CalDAV type syncs the
     * calendar authority, the DrateRix type the contacts authority, and any other type this
     * provider's own authority.
     */
    private static String getSyncAuthority(String accountType) {
        if ("com.garrobex.dav.caldav".equals(accountType)) {
            return "com.android.calendar";
        }
        if ("com.garrobex.dav.draterix".equals(accountType)) {
            return "com.android.contacts";
        }
        return "com.garrobex.dav.provider";
    }

    private static void initUriMatcher(Context context) {
        synchronized (uriMatcher) {
            packageName = context.getPackageName();
            String authority = packageName + ".uinotifications";
            uiAccountUri = Uri.parse("content://" + authority + "/uiaccount");
            uiAccountsUri = Uri.parse("content://" + authority + "/uiaccts");
            uriMatcher.addURI("com.garrobex.dav.provider", "account", 0);
            uriMatcher.addURI("com.garrobex.dav.provider", "account/#", 1);
            // Code 4 is only handled by pimUpdate; getType returns null for it, and query and
            // delete reject it.
            uriMatcher.addURI("com.garrobex.dav.provider", "accountCheck/#", 4);
        }
    }

    /**
     * Example: uiAccountUri with id "5" notifies ".../uiaccount/5"; a null id notifies the bare
     * URI.
     */
    private void notifyUri(Uri uri, String id) {
        if (id != null) {
            uri = uri.buildUpon().appendPath(id).build();
        }
        notifyChange(uri, null);
    }

    /**
     * Requests a one-off sync that is forced, expedited and not retried, under the authority
     * chosen by getSyncAuthority for the account type.
     */
    private static void requestAccountSync(android.accounts.Account account, Context context) {
        Bundle bundle = CalDAVCalendar.createBundle(null);
        bundle.putBoolean("force", true);
        bundle.putBoolean("do_not_retry", true);
        bundle.putBoolean("expedited", true);
        DozeAccountSyncHelper.requestSync(account, CalDAVProvider.getSyncAuthority(account.type), bundle, AccountUtils.getCaldavSyncComponent(), context);
        Logger2.info("CalDAVProvider", "requestSync CalDAVProvider startSync %s, %s", account, bundle);
    }

    /**
     * Does nothing unless the values carry syncInterval and the row maps to a platform account.
     * Every existing periodic sync for the account and authority is removed first, so a new
     * interval replaces the old one; an interval of zero or less only cancels.
     */
    private void updateSyncInterval(long accountId, ContentValues values) {
        Integer syncInterval = values.getAsInteger("syncInterval");
        if (syncInterval == null) {
            return;
        }
        android.accounts.Account account = getAndroidAccount(accountId);
        if (account == null) {
            return;
        }
        String authority = getSyncAuthority(account.type);
        Logger2.info("CalDAVProvider", "Setting sync interval for account %d to %d sec for type %s auth %s", new Object[]{
                Long.valueOf(accountId),
                syncInterval,
                account.type,
                authority
        });
        Context context = getContext();
        Iterator it = ContentResolver.getPeriodicSyncs(account, authority).iterator();
        while (it.hasNext()) {
            DozeAccountSyncHelper.removePeriodicSync(account, authority, ((PeriodicSync) it.next()).extras, context);
        }
        if (syncInterval.intValue() > 0) {
            DozeAccountSyncHelper.scheduleAccountSync(account, authority, Bundle.EMPTY, AccountUtils.normalizeId(syncInterval.intValue()), AccountUtils.getCaldavSyncComponent(), true, context);
        }
    }

    /**
     * Writes positive lookback values into AccountManager user data as a string (30 becomes "30")
     * and sets a changed flag to "true"; zero, negative or absent values leave the user data
     * untouched.
     */
    private void updateSyncLookback(long accountId, ContentValues values) {
        Integer syncLookback = values.getAsInteger("syncLookback");
        if (syncLookback != null) {
            android.accounts.Account account = getAndroidAccount(accountId);
            if (account != null && syncLookback.intValue() > 0) {
                Context context = getContext();
                if (context != null) {
                    AccountManager accountManager = (AccountManager) context.getSystemService("account");
                    if (accountManager != null) {
                        accountManager.setUserData(account, "synclookback", "" + syncLookback);
                        AccountManager.get(context).setUserData(account, "calendar_sync_lookback_changed", "true");
                    }
                }
            }
        }
    }

    /**
     * Example: id "5" with selection "deleted=0" gives "_id=5 AND (deleted=0)"; a null selection
     * gives "_id=5". Callers pass the id from a path segment matched by "#".
     */
    protected static String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id");
        sb.append('=');
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    @Override
    protected void closeAllDatabases() {
        if (this.databaseHelper != null) {
            this.databaseHelper.close();
        }
    }

    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(boolean forceCreate) {
        // Exactly one helper; the base class receives an array with a null entry before
        // initializeDatabaseHelpers or after pimShutdown.
        return new SQLiteOpenHelper[]{this.databaseHelper};
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return this.databaseHelper.getReadableDatabase();
    }

    /**
     * The two MIME types are loaded in loadMimeTypes during pimOnCreate; code 4 has none and
     * yields null.
     */
    @Override
    public String getType(Uri uri) {
        Logger2.verbose("CalDAVProvider", "getType() uri=%s", uri);
        switch (getUriMatch(uri, "getType")) {
            case 0:
                return dirMimeType;
            case 1:
                return itemMimeType;
            default:
                return null;
        }
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return this.databaseHelper.getWritableDatabase();
    }

    @Override
    protected void initializeDatabaseHelpers() {
        this.databaseHelper = new DavDatabase.DatabaseHelper(getContext(), getDatabaseName());
    }

    protected void loadMimeTypes(Context context) {
        // Both values are static, so the last instance to load them sets them for all.
        itemMimeType = context.getString(DialogStringIds.accountItemMimeType);
        dirMimeType = context.getString(DialogStringIds.accountDirMimeType);
    }

    @Override
    public Bundle pimCall(String method, String arg, Bundle extras) {
        Logger2.d("CalDAVProvider", "CalDAVProvider#call(%s, %s)", method, arg);
        if (TextUtils.equals(method, "deviceFriendlyName")) {
            Bundle bundle = new Bundle(1);
            bundle.putString("deviceFriendlyName", Build.MODEL);
            return bundle;
        }
        long id = Long.parseLong(Uri.parse(arg).getPathSegments().get(1));
        // Only starts a sync when the id maps to an account; the result is always null.
        if (TextUtils.equals(method, "sync_status")) {
            android.accounts.Account account = getAndroidAccount(id);
            if (account != null) {
                requestAccountSync(account, getContext());
            }
            return null;
        } else if (TextUtils.equals(method, "set_current_account")) {
            if (TextUtils.equals(method, "set_current_account")) {
                Logger2.d("CalDAVProvider", "Unhandled (but expected) Content provider method: %s", method);
                return null;
            }
            Logger2.warn("CalDAVProvider", "Unexpected Content provider method: %s", method);
            return null;
        } else {
            // Methods not handled here go to the base provider's call.
            return super.call(method, arg, extras);
        }
    }

    @Override
    public int pimDelete(Uri uri, String selection, String[] selectionArgs) {
        Logger2.d("CalDAVProvider", "Delete: %s", uri);
        int match = getUriMatch(uri, "delete");
        getContext();
        SQLiteDatabase database = getWritableDatabase();
        // The table is chosen before the switch; codes other than 0 and 1 throw inside it.
        String table = tableNames.valueAt(match >> 12);
        String id = "0";
        int result;
        try {
            // Only codes that reach a delete open a transaction; both delete cases commit it on
            // the line after the switch.
            if (match == 0 || match == 1 || match == 36867) {
                database.beginTransaction();
            }
            switch (match) {
                case 0:
                    result = database.delete(table, selection, selectionArgs);
                    break;
                case 1:
                    id = uri.getPathSegments().get(1);
                    result = database.delete(table, whereWithId(id, selection), selectionArgs);
                    if (match == 1) {
                        // A single-row delete also notifies the UI account URI with the id and the
                        // UI account list.
                        notifyUri(uiAccountUri, id);
                        notifyChange(uiAccountsUri, null);
                        break;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            database.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            database.endTransaction();
        }
        // Notify the notifier that the account has been deleted
        sendNotifierChange(getAccountUri(match), "delete", id);
        // Notify all listeners for changes to this content provider
        notifyChange(ProviderRecord.AUTHORITY_URI, null);
        return result;
    }

    @Override
    public Uri pimInsert(Uri uri, ContentValues values) {
        Logger2.d("CalDAVProvider", "CalDAVProvider::insert: %s", uri);

        if (values != null) {
            values.valueSet();
        }

        int match = getUriMatch(uri, "insert");
        // A subclass can refuse an insert by returning false, and the caller then gets null with
        // nothing written.
        if (!validateInsert(match, values)) {
            return null;
        }

        getContext();

        String id = "0";
        // Always 0 for the single handled code, i.e. the Account table.
        int tableIndex = match >> 12;

        try {
            switch (match) {
                case 0:
                    // Handle the new account exceptions
                    if (values.containsKey("password")) {
                        values.put("password", "");
                        values.put("secretKey", "");
                    }

                    // SQLiteDatabase.insert returns -1 on failure, which yields a URI ending in
                    // "/-1"; pimQuery answers that form with an empty cursor.
                    long accountInsert = getWritableDatabase().insert(tableNames.valueAt(tableIndex), "foo", values);
                    Uri insertedUri = ContentUris.withAppendedId(uri, accountInsert);

                    // Applies a syncInterval from the inserted values to the new account's
                    // periodic sync.
                    updateSyncInterval(accountInsert, values);
                    notifyChange(uiAccountsUri, null);
                    uri = insertedUri;
                    id = String.valueOf(accountInsert);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }

        } catch (SQLiteException ex) {
            throw ex;
        }

        // Notify the notifier that the account has been inserted
        sendNotifierChange(getAccountUri(match), "insert", id);
        // Notify all listeners for changes to this content provider
        notifyChange(ProviderRecord.AUTHORITY_URI, null);

        // The row URI with the new id appended, e.g. ".../account" with id 12 becomes
        // ".../account/12".
        return uri;
    }

    @Override
    public boolean pimOnCreate() {
        Logger2.verbose("CalDAVProvider", "Initialise the CalDAVProvider");
        Context context = getContext();

        Logger2.info("CalDAVProvider", "DAVCP residue accounts clean up begin");
        // Runs for both account types against the main database file before the matcher and MIME
        // types exist.
        removeDanglingAccounts(context, "CalDAVProvider.db", "com.garrobex.dav.caldav");
        removeDanglingAccounts(context, "CalDAVProvider.db", "com.garrobex.dav.draterix");
        Logger2.info("CalDAVProvider", "DAVCP residue accounts clean up end");

        // Order matters: the matcher and MIME types read by the other entry points are only set up
        // here.
        ProviderRecord.initAuthority(context);
        initUriMatcher(context);
        loadMimeTypes(context);

        return true;
    }

    @Override
    public Cursor pimQuery(Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {

        Cursor c = null;

        Logger2.trace("CalDAVProvider", "query() uri =%s", uri);

        int match;
        try {
            // "#" in the matcher accepts digits only, so an id of -1 does not match.
            match = getUriMatch(uri, "query");
        } catch (IllegalArgumentException e) {
            String str = uri.toString();
            // Example: ".../account/-1" becomes ".../account/0"; if that matches the single-row
            // pattern, the caller gets an empty cursor with the requested columns instead of an
            // exception. Any other unmatched URI rethrows the original error.
            if (str != null && str.endsWith("/-1")) {
                str = str.substring(0, str.length() - 2) + "0";
                if (getUriMatch(Uri.parse(str), "query") == 1) {
                    return new MatrixCursorWithCachedColumns(projection, 0);
                }
            }
            throw e;
        }
        getContext();
        SQLiteDatabase database = getWritableDatabase();
        // An optional "limit" query parameter is passed straight through as the SQL LIMIT clause.
        String limitString = uri.getQueryParameter("limit");
        String tableName = tableNames.valueAt(match >> 12);

        try {
            switch (match) {
                case 0:
                    c = database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, limitString);
                    break;
                case 1:
                    String id = uri.getPathSegments().get(1);
                    c = database.query(tableName, projection, whereWithId(id, selection), selectionArgs, null, null, sortOrder, limitString);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Unknown URI " + uri);
        } finally {
            if (c == null) {
                Logger2.trace("CalDAVProvider", "Query returning null for uri: %s, selection: %s", uri, selection);
            } else {
                // The lock keeps the START/END framing of concurrent queries from interleaving;
                // the cursor is only dumped when debug logging (level 3) is enabled for this tag.
                synchronized (queryLock) {
                    Logger2.d("CalDAVProvider", "START *******************************");
                    Logger2.d("CalDAVProvider", "********* query() uri =%s", uri);
                    if (Logger2.isLoggable("CalDAVProvider", 3))
                        DatabaseUtils.dumpCursor(c);
                    Logger2.d("CalDAVProvider", "END *******************************");
                }
            }
        }

        // Registering the query URI lets the notifyChange calls from insert, update and delete
        // refresh open cursors.
        if (c != null && !isTemporary()) {
            // Ensure the cursor does get the notifcations we registered for
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public void pimShutdown() {
        // Closing before nulling the helper; any database access after this throws until
        // initializeDatabaseHelpers runs again.
        closeAllDatabases();
        this.databaseHelper = null;
    }

    @Override
    public int pimUpdate(Uri uri, ContentValues values, String selection,
                         String[] selectionArgs) {
        Logger2.d("CalDAVProvider", "Update: %s", uri);

        // Requesting backup.
        if (backupUri.equals(uri)) {
            // Returns the backup row count (or -1) directly and sends no change notifications.
            return backupAccounts(getContext(), getWritableDatabase());
        }

        Uri authorityUri = ProviderRecord.AUTHORITY_URI;
        int match = getUriMatch(uri, "update");
        getContext();
        SQLiteDatabase database = getWritableDatabase();
        String id = "0";
        String tableName = tableNames.valueAt(match >> 12);
        int result = 0;

        try {
            switch (match) {
                // A bulk update changes rows only; sync interval and lookback are applied just for
                // single-row updates.
                case 0:
                    // Handle the new account exceptions
                    if (values.containsKey("password")) {
                        values.put("password", "");
                        values.put("secretKey", "");
                    }

                    result = database.update(tableName, values, selection, selectionArgs);
                    break;
                case 1:
                    // Handle the new account exceptions
                    if (values.containsKey("password")) {
                        values.put("password", "");
                        values.put("secretKey", "");
                    }

                    id = uri.getPathSegments().get(1);
                    result = database.update(tableName, values, whereWithId(id, selection), selectionArgs);

                    // These run whatever the updated row count is, re-reading the account by id to
                    // reach the platform account.
                    updateSyncInterval(Long.parseLong(id), values);
                    updateSyncLookback(Long.parseLong(id), values);
                    break;
                // Returns, without writing or notifying, how many parent keys of the account in
                // the last path segment hold more than one calendar.
                case 4:
                    String parameter = uri.getLastPathSegment();

                    // Counts parents with more than one calendar; the account key is bound as an argument
                    String sql = "select count(*) from (select count(*) as dupes from CalDAVCalendar where accountKey=? group by parentKey) where dupes > 1";
                    Cursor cursor = null;
                    try {
                        cursor = database.rawQuery(sql, new String[]{parameter});
                        if (cursor.moveToFirst()) {
                            result = cursor.getInt(0);
                        } else {
                            // Used only if the count query returns no row.
                            result = 1;
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    return result;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            throw ex;
        }


        // Notify the notifier that the account has been updated
        sendNotifierChange(getAccountUri(match), "update", id);
        // Notify all listeners for changes to this content provider
        notifyChange(authorityUri, null);

        return result;
    }

    @Override
    protected Uri sendNotifierChange(Uri notifierChangeUri, String method, String id) {

        if (notifierChangeUri == null) {
            return notifierChangeUri;
        }

        if (method != null) {
            notifierChangeUri = notifierChangeUri.buildUpon().appendEncodedPath(method).build();
        }

        long appendedId = 0;

        try {
            // Add the record id to notifierChangeUri if it is a valid record
            appendedId = Long.valueOf(id);
        } catch (NumberFormatException ex) {
            Logger2.e("CalDAVProvider", ex, "Ignoring NFE");
        }

        if (appendedId > 0) {
            notifyChange(ContentUris.withAppendedId(notifierChangeUri, appendedId), null);
        } else {
            notifyChange(notifierChangeUri, null);
        }

        return notifierChangeUri;
    }

    /**
     * Kept separate from the backup database name so a backup never writes to the main file.
     */
    protected String getDatabaseName() {
        return "CalDAVProvider.db";
    }

    /**
     * Accepts every insert; a subclass override decides whether pimInsert proceeds.
     */
    protected boolean validateInsert(int match, ContentValues values) {
        return true;
    }
}
