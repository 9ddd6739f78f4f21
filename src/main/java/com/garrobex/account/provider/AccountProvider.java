/*
 * Serves four SQLite tables (accounts, per-account attributes, global attributes and delegates)
 * through one content-provider authority and handles add/update account requests sent through the
 * provider call method. Each operation matches the URI to a code, derives the table name from that
 * code's upper bits, and runs the SQL, appending the id path segment to the selection for
 * single-item URIs. When rows change, observers are notified; deletes also broadcast a
 * provider-changed intent to holders of the internal permission. On create, the provider builds
 * the URI matcher once per process, registers restriction and pause/resume receivers in a managed
 * profile, and registers a sync-settings observer.
 */
package com.garrobex.account.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.common.BitmaskUtils;
import app.common.Logger2;

import app.device2.BuildFlags;

import app.dordarex.DordaRexReceiver;

import app.autosync.MasterSyncObserver;

import app.accounts.DordaRex;

import accounts.AccountOperations;

import app.galsarel.provider.AccountsContract;

import com.garrobex.common.utils.MatrixCursorWithCachedColumns;
import com.garrobex.message.service.AccountValue;
import com.garrobex.pimbase.provider.PimContentProvider;
import com.garrobex.pimbase.service.CPMaintenanceReceiver;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * <code>AccountProvider</code> is a content provider for accounts, account attributes, global account attributes
 * and delegates. It also handles the add and update account calls.
 */
public class AccountProvider extends PimContentProvider {

    private static final String TAG = "AccountProvider";

    /**
     * Shared by every instance in the process and filled only once by initUriMatcher, so
     * pimOnCreate must run before any match.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes encode the table in bits 12 and up (code >> 12 is the tableNames index) and use
     * the lowest bit for a single row: 0 or 1 gives index 0, 4097 gives 1, 12288 gives 3.
     */
    private static final int ACCOUNT_ITEMS = 0;
    private static final int ACCOUNT_ITEM = 1;

    private static final int ACCOUNT_ATTRIBUTE_ITEMS = 4096;
    private static final int ACCOUNT_ATTRIBUTE_ITEM = 4097;

    private static final int ACCOUNT_GLOBAL_ATTRIBUTE_ITEMS = 8192;
    private static final int ACCOUNT_GLOBAL_ATTRIBUTE_ITEM = 8193;

    private static final int ACCOUNT_DELEGATES_ITEMS = 12288;
    private static final int ACCOUNT_DELEGATES_ITEM = 12289;

    /**
     * Keys 0 to 3 are inserted in ascending order, so the index used with valueAt equals the key
     * and points to the matching table name.
     */
    private static final SparseArray<String> tableNames;

    /**
     * Set together with the URI matcher patterns; it being non-null is the flag showing the
     * matcher has already been filled.
     */
    private static Uri integrityCheckUri;

    /**
     * Created in initializeDatabaseHelpers and set back to null in pimShutdown; volatile so a
     * thread reading it sees the latest assignment.
     */
    private volatile AccountSchema.AccountDatabaseHelper databaseHelper;

    static {
        tableNames = new SparseArray<String>(11);
        tableNames.put(0, "Accounts");
        tableNames.put(1, "AccountAttributes");
        tableNames.put(2, "GlobalAccountAttributes");
        tableNames.put(3, "Delegates");
    }

    private static final Object initLock = new Object();

    /**
     * Static so the receiver is registered at most once per process, even if startUp runs again.
     */
    private static DordaRexReceiver restrictionsReceiver;

    /**
     * Handle show splat value in the content values which is a bitwise field
     * in the database. A bit set/unset command is used in update in the form
     * of an intermediate string representation, which has to be handled
     * before any modifications can be sent through to the database layer as
     * a simple integer update.
     *
     * @param cv Initial content values presented from client
     * @param selection Selection provided to SQL, for retrieving the current
     *            stored value
     */
    private void mergeShowSplat(ContentValues cv, String selection, String[] selectionArgs,
            SQLiteDatabase database) {
        // Are we requesting to update this field
        final Object value = cv.get("show_splat");
        // A null value means the client is not changing show_splat, so the stored value is not
        // read at all.
        if(value != null) {
            // We might need to know the existing value
            Cursor c =
                    database
                            .query("Accounts", new String[] {
                                    "show_splat"
                            }, selection, selectionArgs, null, null, null);
            // Only the first matching row is read, so with a single-item selection the existing
            // bits of that one account are merged.
            if(c != null) {
                try {
                    if(c.moveToFirst()) {
                        final long existingValue = c.getLong(0);
                        final long newValue;
                        // A String is a set/clear request: with existing 5 (0101), addMask 2
                        // (0010) and removeMask 1 (0001), the result is (5 | 2) & ~1 = 6 (0110). A
                        // Number replaces the stored value outright.
                        if(value instanceof String) {
                            final BitmaskUtils.MaskPair pair =
                                    BitmaskUtils.parseMask("show_splat", (String) value);
                            newValue = (existingValue | pair.addMask) & ~pair.removeMask;
                        } else {
                            newValue = ((Number) value).longValue();
                        }
                        // Dropping an unchanged value can leave cv empty; the ACCOUNT_ITEM branch
                        // of pimUpdate then skips the update call because of its size check.
                        if(existingValue == newValue) {
                            Logger2.verbose(TAG, "show_splat value %d is the same in db, remove from content values for update ",
                                    existingValue);
                            cv.remove("show_splat");
                        } else {
                            // Replaces the intermediate String with the resolved long, so the
                            // database layer only receives a plain integer.
                            cv.put("show_splat", newValue);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * Validate a URI using the current UriMatcher. Will throw a runtime
     * exception if the URI doesn't exist, otherwise will return the URI
     * match code.
     *
     * @param uri URI for operation in progress
     * @param operation Name of the operation in progress, for logging
     * @return UriMatcher match code
     */
    protected static int matchUri(Uri uri, String operation) {
        final int match = uriMatcher.match(uri);
        // UriMatcher.NO_MATCH is -1, so any URI with no registered pattern throws here before a
        // table is picked.
        if(match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        if(BuildFlags.DEBUG_ENABLED) {
            Logger2.verbose(TAG, operation + ": uri=" + uri + ", match is " + match);
        }

        return match;
    }

    /**
     * Returns ACCOUNT_NAME, or falls back to EMAIL when the name is empty; the fallback is written
     * back into extras so later readers of the same bundle see a name. Null extras give null.
     */
    private String getAccountName(Bundle extras) {
        String accName = null;

        if(extras != null) {
            accName = extras.getString("ACCOUNT_NAME");
            if(TextUtils.isEmpty(accName)) {
                String email = extras.getString("EMAIL");
                if(!TextUtils.isEmpty(email)) {
                    extras.putString("ACCOUNT_NAME", email);
                    accName = email;
                }
            }
        }

        return accName;
    }

    private static void initUriMatcher() {
        // Locking on the matcher and checking integrityCheckUri makes the patterns get added only
        // once, even when several provider instances start at the same time.
        synchronized(uriMatcher) {
            if(integrityCheckUri == null) {
                integrityCheckUri =
                        Uri.parse("content://com.garrobex.account.provider/integrityCheck");
                // Each table gets a collection pattern and an "/#" pattern that only matches a
                // numeric id; that id is segment 1, which the item branches below pass to
                // whereWithId.
                uriMatcher.addURI("com.garrobex.account.provider",
                        "account", ACCOUNT_ITEMS);
                uriMatcher.addURI("com.garrobex.account.provider",
                        "account/#",
                        ACCOUNT_ITEM);

                uriMatcher.addURI("com.garrobex.account.provider",
                        "attribute", ACCOUNT_ATTRIBUTE_ITEMS);
                uriMatcher.addURI("com.garrobex.account.provider",
                        "attribute/#",
                        ACCOUNT_ATTRIBUTE_ITEM);

                uriMatcher.addURI("com.garrobex.account.provider",
                        "globalattribute", ACCOUNT_GLOBAL_ATTRIBUTE_ITEMS);
                uriMatcher.addURI("com.garrobex.account.provider",
                        "globalattribute/#",
                        ACCOUNT_GLOBAL_ATTRIBUTE_ITEM);

                uriMatcher.addURI("com.garrobex.account.provider",
                        "delegates", ACCOUNT_DELEGATES_ITEMS);
                uriMatcher.addURI("com.garrobex.account.provider",
                        "delegates/#",
                        ACCOUNT_DELEGATES_ITEM);
            }
        }
    }

    /**
     * Everything below runs only for a managed profile whose receiver has not been registered yet;
     * other profiles only log the profile state.
     */
    private void startUp(Context context) {
        ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
        boolean isManagedProfile = ProfileManager.isManagedProfile(context, currentProfile);
        Logger2.info(TAG, "AccountProvider starting up. Current profile=%s; isManagedProfile=%b", currentProfile,
                isManagedProfile);

        if(isManagedProfile && restrictionsReceiver == null) {
            restrictionsReceiver = new DordaRexReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            // Restriction changes come from the system, so this registration has no sender
            // permission; the pause/resume registration below requires senders to hold the
            // internal permission.
            context.getApplicationContext().registerReceiver(restrictionsReceiver, filter, Context.RECEIVER_EXPORTED);

            filter = new IntentFilter();
            filter.addAction("com.garrobex.infrastructure.PIM_PAUSE");
            filter.addAction("com.garrobex.infrastructure.PIM_RESUME");
            context.getApplicationContext().registerReceiver(
                    restrictionsReceiver,
                    filter,
                    "com.garrobex.pim.permission.INTERNAL",
                    null,
                    Context.RECEIVER_EXPORTED);

            // While the provider is locked, restriction processing is blocked instead of started;
            // otherwise restrictions are processed asynchronously so that onCreate does not wait
            // on them.
            if(isLocked()) {
                Logger2.info(TAG, "AccountProvider is locked, block account restriction processing");
                DordaRex.setProcessingBlocked(true);
            } else {
                Logger2.info(TAG, "AccountProvider starting, process account restrictions");
                DordaRex.processRestrictionsAsync(context);
            }
        }
    }

    /**
     * Add ourselves as a listener for sync settings changes.
     */
    private void registerAccountSyncListener(Context context) {
        // The observer is registered for settings changes only, such as the master auto-sync
        // switch, not for sync progress.
        ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS,
                new MasterSyncObserver(context));
    }

    /**
     * Extract a <code>AccountValue</code> from the bundle and set the name if it is not there
     *
     * @param context the context
     * @param extras bundle extracted
     * @return the <code>AccountValue</code>
     */
    private AccountValue resolveAccountValue(Context context, Bundle extras) {
        // A parcelled AccountValue takes priority and keeps its own extras; only its empty name is
        // filled from the bundle. Without one, an existing account is looked up by name and type,
        // or a new value is built, and the bundle becomes its extras.
        AccountValue accountValue = extras.getParcelable("ACCOUNT_VALUE_PARCEL");
        if(accountValue == null) {
            final String accountName = getAccountName(extras);
            final String accountType = extras.getString("ACCOUNT_TYPE");
            accountValue = AccountValue.findByNameAndType(context, accountName, accountType);
            if(accountValue == null) {
                accountValue = new AccountValue();
                accountValue.name = accountName;
                accountValue.type = accountType;
            }
            accountValue.extras = extras;
        } else if(TextUtils.isEmpty(accountValue.name)) {
            accountValue.name = getAccountName(extras);
        }
        return accountValue;
    }

    /**
     * The MIME type comes from getType, so the account URI given here must be one that getType can
     * match or it will throw.
     */
    private void sendProviderChangedBroadcast(Uri accountUri) {
        Intent intent = new Intent("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED");
        intent.setDataAndType(accountUri, getType(accountUri));
        getContext().sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    @Override
    protected void closeAllDatabases() {
        if(databaseHelper != null) {
            databaseHelper.close();
        }
    }

    /**
     * A SecurityException is logged as a warning and other exceptions as errors; each case puts
     * its own fixed code under EXTRA_RETURN_RESULT so callers can tell a denied permission from a
     * failure.
     */
    protected Bundle buildErrorBundle(String method, Exception e) {
        Bundle result = new Bundle(1);
        if(e instanceof SecurityException) {
            Logger2.warn(TAG, e, "Permission denied for %s", method);
            result.putInt(Intent.EXTRA_RETURN_RESULT, 49);
        } else {
            Logger2.error(TAG, e, "Exception handling pimCall for %s", method);
            result.putInt(Intent.EXTRA_RETURN_RESULT, 48);
        }
        return result;
    }

    /**
     * A single helper serves both read and write requests, so the flag does not change the result.
     */
    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(boolean isForWriteOperation) {
        return new SQLiteOpenHelper[] {
                databaseHelper
        };
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return databaseHelper.getReadableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        // Choose the MIME based on the incoming URI pattern
        String type = null;
        // Only account, attribute and global attribute URIs get a MIME type; delegate URIs match
        // but fall through, so null is returned for them.
        switch(matchUri(uri, "getType")) {
            case ACCOUNT_ITEMS:
                type = AccountsContract.CONTENT_TYPE;
                break;
            case ACCOUNT_ITEM:
                type = AccountsContract.CONTENT_ITEM_TYPE;
                break;
            case ACCOUNT_ATTRIBUTE_ITEMS:
                type = "vnd.android.cursor.dir/vnd.blackberry.account.attr";
                break;
            case ACCOUNT_ATTRIBUTE_ITEM:
                type = "vnd.android.cursor.item/vnd.blackberry.account.attr";
                break;
            case ACCOUNT_GLOBAL_ATTRIBUTE_ITEMS:
                type = "vnd.android.cursor.dir/vnd.blackberry.account.globalattr";
                break;
            case ACCOUNT_GLOBAL_ATTRIBUTE_ITEM:
                type = "vnd.android.cursor.item/vnd.blackberry.account.globalattr";
                break;
        }
        return type;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    @Override
    protected void initializeDatabaseHelpers() {
        databaseHelper = new AccountSchema.AccountDatabaseHelper(getContext(), "AccountProvider.db");
    }

    /**
     * Restores the calling identity if a cleared identity value is given.
     */
    protected void restoreIdentity(Long identityValue) {
        if (identityValue != null)
            Binder.restoreCallingIdentity(identityValue);
    }

    /**
     * Only the add and update account methods are handled; any other method name returns null.
     */
    @Override
    protected Bundle pimCall(String method, String arg, Bundle extras) {
        if (TextUtils.equals(method, "com.garrobex.account.ACTION_ADD_ACCOUNT") ||
                TextUtils.equals(method, "com.garrobex.account.ACTION_UPDATE_ACCOUNT")){
            Bundle result = null;
            try {
                Logger2.info(TAG, "Provider call request to add/update account");
                // The class loader must be set before getParcelable can rebuild an AccountValue
                // from the bundle, since the bundle's default loader cannot resolve app classes.
                extras.setClassLoader(getContext().getClassLoader());
                AccountValue accountValue = resolveAccountValue(getContext(), extras);
                result = AccountOperations.handleAccountRequest(getContext(), method, accountValue);
            } catch(Exception ex) {
                result = buildErrorBundle(method, ex);
            } finally {
                restoreIdentity(null);
            }

            if (result != null) {
                // A result bundle missing EXTRA_RETURN_RESULT logs 0, the default of getInt.
                Logger2.debug(TAG, "%s returned %d", method, result.getInt(Intent.EXTRA_RETURN_RESULT));
            } else {
                Logger2.debug(TAG, "%s returned null", method);
            }

            return result;
        } else {
            return null;
        }
    }

    @Override
    public int pimDelete(Uri uri, String selection, String[] selectionArgs) {
        if(Logger2.isLoggable(TAG, Log.VERBOSE)) {
            Logger2.verbose(TAG, "pimDelete(uri=[%s], selection=[%s], selectionArgs=[%s]", uri, selection, selectionArgs);
        }

        SQLiteDatabase db = getWritableDatabase();
        // Unknown URIs throw in matchUri, so the default branch below is only reached by a code
        // that has a pattern but no case here.
        int match = matchUri(uri, "delete");

        // Get the correct table name based on the URI match
        String table = tableNames.valueAt(match >> 12);
        int rows = 0;
        switch(match) {
            case ACCOUNT_ITEMS:
                rows = db.delete(table, selection, selectionArgs);
                // Only account deletes trigger the account-deletion follow-up, and only when at
                // least one row was removed.
                if(rows > 0) {
                    AccountOperations.onAccountsDeleted(getContext());
                }
                break;
            case ACCOUNT_ITEM:
                rows = db.delete(table, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
                if (rows > 0) {
                    AccountOperations.onAccountsDeleted(getContext());
                }
                break;
            case ACCOUNT_ATTRIBUTE_ITEMS:
                rows = db.delete(table, selection, selectionArgs);
                break;
            case ACCOUNT_ATTRIBUTE_ITEM:
                rows = db.delete(table, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
                break;
            case ACCOUNT_GLOBAL_ATTRIBUTE_ITEMS:
                rows = db.delete(table, selection, selectionArgs);
                break;
            case ACCOUNT_GLOBAL_ATTRIBUTE_ITEM:
                rows = db.delete(table, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
                break;
            case ACCOUNT_DELEGATES_ITEMS:
                rows = db.delete(table, selection, selectionArgs);
                break;
            case ACCOUNT_DELEGATES_ITEM:
                rows = db.delete(table, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
                break;
            default:
                Logger2.error(TAG, "INVALID DELETE URI");
                break;
        }

        // Notifying, logging and the config-change processing happen only when a row was really
        // removed; since the logTag is "delete", the provider-changed broadcast is sent too.
        if(rows > 0) {
            sendNotifierChange(uri, "delete");
            Logger2.info(TAG, "pimDelete %s", uri.toString());
            CPMaintenanceReceiver.processUserConfigChange(getContext());
        }
        return rows;
    }

    @Override
    public Uri pimInsert(Uri uri, ContentValues values) {
        int match = matchUri(uri, "insert");

        SQLiteDatabase db = getWritableDatabase();
        long rowId = -1;
        switch(match) {
            case ACCOUNT_ITEMS:
                // The provider generates the account id and stamps the calling package and current
                // profile serial, replacing any values the client sent under those keys.
                final String callingPackage = getCallingPackage();
                final ProfileValue currentProfile = ProfileManager.getCurrentProfile(getContext());
                values.put("_id", AccountOperations.generateAccountId());
                values.put("package_name", callingPackage);
                values.put("profile_id", currentProfile.serialNumber);
                // "foo" is only the null-column hack used when values is empty; insert returns -1
                // on failure.
                rowId = db.insert("Accounts", "foo", values);
                CPMaintenanceReceiver.processUserConfigChange(getContext());
                break;
            case ACCOUNT_ATTRIBUTE_ITEMS:
                rowId = db.insert("AccountAttributes", "foo", values);
                break;
            case ACCOUNT_GLOBAL_ATTRIBUTE_ITEMS:
                // With CONFLICT_REPLACE, a row that conflicts on a unique constraint is deleted
                // and the new one is inserted, so the returned id may differ from the old row's
                // id.
                rowId = db.insertWithOnConflict("GlobalAccountAttributes", "foo", values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case ACCOUNT_DELEGATES_ITEMS:
                rowId = db.insertWithOnConflict("Delegates", "foo", values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                break;
            // Single-item URIs cannot be inserted into and return null without writing anything.
            default:
                return null;
        }

        Uri insertUri = null;
        // The new row id is appended to the collection URI (e.g. account plus id 42 gives
        // account/42), and observers are notified only on success.
        if(rowId != -1) {
            insertUri = ContentUris.withAppendedId(uri, rowId);
            sendNotifierChange(insertUri, "insert");
        }
        return insertUri;
    }

    @Override
    public boolean pimOnCreate() {
        initUriMatcher();
        startUp(getContext());
        registerAccountSyncListener(getContext());
        return true;
    }

    @Override
    public Cursor pimQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String signatureOrder) {
        // A query without an explicit projection returns null instead of selecting every column.
        if (projection == null) {
            return null;
        }

        int match;
        try {
            match = matchUri(uri, "query");
        } catch (IllegalArgumentException iae) {
            // An unknown URI gives an empty cursor with the requested columns instead of an
            // exception, so callers can still iterate safely.
            return new MatrixCursorWithCachedColumns(projection, 0);
        }

        SQLiteDatabase db = getWritableDatabase();

        // Get the correct table name based on the URI match
        String table = tableNames.valueAt(match >> 12);
        Cursor c = null;
        switch(match) {
            case ACCOUNT_ITEMS:
                c = db.query(table, projection, selection, selectionArgs, null, null, signatureOrder);
                break;
            case ACCOUNT_ITEM:
                c =
                        db.query(table, projection, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs,
                                null, null, signatureOrder);
                break;
            case ACCOUNT_ATTRIBUTE_ITEMS:
                c = db.query(table, projection, selection, selectionArgs, null, null, signatureOrder);
                break;
            case ACCOUNT_ATTRIBUTE_ITEM:
                c =
                        db.query(table, projection, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs,
                                null, null, signatureOrder);
                break;
            case ACCOUNT_GLOBAL_ATTRIBUTE_ITEM:
                c =
                        db.query(table, projection, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs,
                                null, null, signatureOrder);
                break;
            case ACCOUNT_GLOBAL_ATTRIBUTE_ITEMS:
                c = db.query(table, projection, selection, selectionArgs, null, null, signatureOrder);
                break;
            case ACCOUNT_DELEGATES_ITEM:
                c =
                        db.query(table, projection, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs,
                                null, null, signatureOrder);
                break;
            case ACCOUNT_DELEGATES_ITEMS:
                c = db.query(table, projection, selection, selectionArgs, null, null, signatureOrder);
                break;
        }

        if(c != null) {
            // Watching the query URI lets the cursor be refreshed by the notifications sent from
            // insert, update and delete.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public void pimShutdown() {
        closeAllDatabases();

        // After shutdown the helper is gone; any later database call would fail until
        // initializeDatabaseHelpers runs again.
        databaseHelper = null;

    }

    @Override
    public int pimUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if(Logger2.isLoggable(TAG, Log.VERBOSE)) {
            Logger2.verbose(TAG, "pimUpdate(uri=[%s], values=[%s], selection=[%s], selectionArgs=[%s]", uri, values, selection,
                    selectionArgs);
        }

        // Match and database lookup happen before the transaction, so an unknown URI throws
        // without opening one.
        int match = matchUri(uri, "update");

        SQLiteDatabase db = getWritableDatabase();

        // Get the correct table name based on the URI match
        String table = tableNames.valueAt(match >> 12);
        int rows = 0;
        try {
            // All branches run in one transaction; if any call throws, setTransactionSuccessful is
            // skipped and endTransaction in the finally block rolls the work back.
            db.beginTransaction();
            switch(match) {
                case ACCOUNT_ITEMS:
                    Object value = values.get("show_splat");

                    // A string value is a bit set/unset request rather than an absolute value
                    if(value instanceof String) {
                        // The helper applies the bit request across the selection itself, and the
                        // count is set to 1 so the change notification below is still sent.
                        updateHandlingBitwiseAndCase(db, table, values, selection, selectionArgs);
                        rows = 1;
                    } else {
                        rows = db.update(table, values, selection, selectionArgs);
                    }
                    break;
                case ACCOUNT_ITEM:
                    // Package and profile of an account are never changed by an update
                    values.remove("package_name");
                    values.remove("profile_id");

                    final String id;
                    String swhere = null;

                    id = uri.getPathSegments().get(1);
                    swhere = whereWithId(id, selection);
                    // Merging runs inside the transaction, so the read of the current show_splat
                    // bits and the write of the new value see the same row state.
                    mergeShowSplat(values, swhere, selectionArgs, db);
                    // Android's SQLiteDatabase.update rejects empty values, and mergeShowSplat may
                    // have removed the only key, so the update is skipped and 0 rows are reported.
                    if(values.size() > 0) {
                        rows = db.update(table, values, swhere != null ? swhere : whereWithId(id, selection), selectionArgs);
                    }
                    break;
                case ACCOUNT_ATTRIBUTE_ITEMS:
                    rows = db.update(table, values, selection, selectionArgs);
                    break;
                case ACCOUNT_ATTRIBUTE_ITEM:
                    if(values.size() > 0) {
                        rows = db.update(table, values, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
                    }
                    break;
                case ACCOUNT_GLOBAL_ATTRIBUTE_ITEMS:
                    rows = db.update(table, values, selection, selectionArgs);
                    break;
                case ACCOUNT_GLOBAL_ATTRIBUTE_ITEM:
                    if(values.size() > 0) {
                        rows = db.update(table, values, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
                    }
                    break;
                case ACCOUNT_DELEGATES_ITEMS:
                    rows = db.update(table, values, selection, selectionArgs);
                    break;
                case ACCOUNT_DELEGATES_ITEM:
                    if(values.size() > 0) {
                        rows = db.update(table, values, whereWithId(uri.getPathSegments().get(1), selection), selectionArgs);
                    }
                    break;
                default:
                    Logger2.error(TAG, "INVALID UPDATE URI");
                    break;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if(rows > 0) {
            sendNotifierChange(uri, "update");
        }
        return rows;
    }

    @Override
    protected Uri sendNotifierChange(Uri insertUri, String logTag) {
        // The parent builds and notifies the URI; only deletes add the broadcast, which carries
        // that URI and its MIME type.
        Uri accountUri = super.sendNotifierChange(insertUri, logTag);
        if ("delete".equals(logTag)) {
            sendProviderChangedBroadcast(accountUri);
        }
        return accountUri;
    }
}
