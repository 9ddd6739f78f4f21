/*
 * Serves account, HostAuth, policy, quick-response and credential rows from a SQLite database as
 * an Android content provider, plus UI account rows assembled in generated SQL. Most requests are
 * routed by a UriMatcher code: the code shifted right by 12 picks the table, and the low bits pick
 * a collection, a single row or a special action. Passwords and tokens are encrypted through
 * SecretStore on insert and update, and decrypted into MatrixCursor copies on query. Failures on
 * single rows are counted per id and escalate to an account auth-error flag and notification. The
 * database opens lazily under a lock, and each open may back up or restore accounts and purges
 * orphaned policy rows. Account changes also reschedule periodic syncs, store calendar lookback in
 * AccountManager and restart push sync.
 */
package com.garrobex.email.provider;

import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import account.reconcile.AccountReconciler;
import app.common.Logger2;
import app.common.UnifiedEmailConfig;
import app.device2.BuildFlags;
import app.notification4.AccountNotifier;
import app.resources2.ResourceIds;
import app.theme.AccountSettingsRegistry;
import app.theme.CertificateCheckResult;
import crypto.SecretStore;
import projection.ProjectionMap;
import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;

import com.garrobex.common.utils.MatrixCursorWithCachedColumns;
import com.garrobex.common.utils.MatrixCursorWithExtra;
import com.garrobex.email.account.SecurityPolicy;
import com.garrobex.email.account.activity.setup.AccountSetupHelper;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.provider.contract.QuickResponseContract;
import com.garrobex.email.service.EmailServiceInterface;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.utils.Utility;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.garrobex.pimbase.provider.PimContentProvider;
import com.google.common.collect.ImmutableSet;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Each instance holds one database helper and its cached writable database, while the URI routes,
 * notification URIs, column map and dbLock are static and shared by every instance in the process.
 */
public class EmailProvider extends PimContentProvider
{
    private static final String logTag = UnifiedEmailConfig.getAppName();

    /**
     * Recreated by initializeDatabaseHelpers under dbLock and nulled by pimShutdown; getDatabase
     * opens its writable database on first use.
     */
    private volatile EmailProviderSchema.EmailDatabaseHelper databaseHelper;
    /**
     * Cached handle; null means the next getDatabase call reopens it and reruns the restore check
     * and the orphaned Policy purge.
     */
    private SQLiteDatabase database;

    /**
     * Set once by initUriMatcher; pimUpdate answers this URI with 0 without touching the database,
     * and a non-null value marks the matcher as already set up.
     */
    protected static Uri integrityCheckUri;
    /**
     * An update to this URI copies the Account and HostAuth tables into the backup database
     * instead of updating rows.
     */
    public static Uri accountBackupUri;

    private static String uiRefresh = "uirefresh";

    /**
     * Created in initUriMatcher and used as the values for the resetNewMessageCount routes,
     * setting newMessageCount to 0.
     */
    private static ContentValues resetNewMessageCountValues;
    /**
     * Maps (match >> 12) to a table name; valueAt works as a lookup here only because the keys 0
     * to 5 are stored contiguously, so position equals key.
     */
    private static final SparseArray<String> moduleNames;

    /**
     * Loaded from resources in initUriMatcher and returned as a constant in the UI mimeType
     * column.
     */
    public static String mimeType;
    /**
     * Notification base for one UI account; notifyUri appends the account id, e.g.
     * .../uiaccount/5.
     */
    private static Uri uiAccountUri;
    /**
     * Notification URI for the UI account list; it is changed after account inserts, account id
     * updates and account id deletes.
     */
    public static Uri accountsUiUri;

    /**
     * Built lazily by getAccountListMap and then reused for every UI account query.
     */
    private static ProjectionMap defaultColumnMap;

    /**
     * Shared by all instances; its routes are added once in initUriMatcher, and a URI with no
     * route yields -1, the root code passed to the constructor.
     */
    protected static final UriMatcher uriMatcher;
    /**
     * Guards databaseHelper and the cached database in initializeDatabaseHelpers, getDatabase and
     * closeAllDatabases; it is static, so all instances serialize on it.
     */
    private static final Object dbLock;
    private static final ContentValues emptyValues;
    private static final Object helperLock;

    static {
        // Table names, indexed by (match >> 12)
        SparseArray<String> tableNames = new SparseArray<String>(4);
        tableNames.put(0, "Account");
        tableNames.put(1, "HostAuth");
        tableNames.put(2, "Policy");
        // Index 3 holds no table: the UI routes 12295, 12296 and 12300 shift to 3 and are served
        // without a table name.
        tableNames.put(3, null);
        tableNames.put(4, "QuickResponses");
        tableNames.put(5, "Credential");
        moduleNames = tableNames;
        uriMatcher = new UriMatcher(-1);
        dbLock = new Object();
        emptyValues = new ContentValues();
        helperLock = new Object();
    }

    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

    /**
     * Nine entries; the color expression below picks one by (_id - 1) % 9, e.g. _id 1 gives index
     * 0 and _id 11 gives 10 % 9 = 1. The leading @ of that expression tells buildProjection to
     * emit it as raw SQL rather than as a quoted literal.
     */
    private static final int[] capabilityBits = new int[] {
            0xff1565c0, 0xff2e7d32, 0xffc62828, 0xfff9a825, 0xff6a1b9a,
            0xff00838f, 0xff4e342e, 0xff37474f, 0xffad1457 };

    // Account color, picked by the account's _id
    private static final String colorExpression = "@CASE (_id - 1) % " + capabilityBits.length +
            " WHEN 0 THEN " + capabilityBits[0] +
            " WHEN 1 THEN " + capabilityBits[1] +
            " WHEN 2 THEN " + capabilityBits[2] +
            " WHEN 3 THEN " + capabilityBits[3] +
            " WHEN 4 THEN " + capabilityBits[4] +
            " WHEN 5 THEN " + capabilityBits[5] +
            " WHEN 6 THEN " + capabilityBits[6] +
            " WHEN 7 THEN " + capabilityBits[7] +
            " WHEN 8 THEN " + capabilityBits[8] + " END";

    /**
     * Base for the settings and setup URIs built by buildUiUriString and for uiUri.
     */
    protected static final Uri uiBaseUri = Uri.parse("content://ui.email.garrobex.com");
    protected static final Uri uiEmail2BaseUri = Uri.parse("content://ui.email2.garrobex.com");

    /**
     * Single-column projection used by deleteAccountData to read an account's email address.
     */
    private static final String[] accountEmailColumn = new String[] {"emailAddress"};

    /**
     * Cleans up residue accounts first, then initializes EmailContent and the URI matcher.
     * initUriMatcher must have run before any query, insert, update or delete, because matchUri
     * depends on its routes and the resetNewMessageCount values are created there. The database is
     * not opened here; getDatabase opens it on first use.
     */
    @Override
    public boolean pimOnCreate()
    {
        System.out.println("Initialise the EmailProvider");

        final Context context = getContext();

        Logger2.info(UnifiedEmailConfig.getAppName(), "ECP residue accounts clean up begin");
        removeDanglingAccounts(context, "EmailProvider.db", context.getString(ResourceIds.account_manager_type));
        Logger2.info(UnifiedEmailConfig.getAppName(), "ECP residue accounts clean up end");

        EmailContent.init(context);
        initUriMatcher(context);
        return true;
    }

    /**
     * Files are never served: after optional debug logging, every call ends in a
     * FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        String tag = logTag;
        if (Logger2.isLoggable(tag, 3)) {
            Logger2.debug(tag, "EmailProvider.openFile: %s",
                    Logger2.uriToString(tag, uri));
        }
        // sneakyThrow rethrows the checked exception without wrapping it; the throw keyword on its
        // return value only satisfies the compiler, since sneakyThrow never returns.
        throw sneakyThrow(new FileNotFoundException("unable to open file"));
    }

    /**
     * Dispatches on the method name: the device-model request returns Build.MODEL, add and update
     * account requests run AccountSetupHelper and return its bundle, and every other method,
     * set_current_account included, gets null.
     */
    @Override
    public Bundle pimCall(String method, String arg, Bundle extras) {
        Logger2.debug(logTag, "", method, arg);
        if (TextUtils.equals(method, EmailContent.DEVICE_MODEL)) {
            Bundle bundle = new Bundle(1);
            bundle.putString(EmailContent.DEVICE_MODEL, Build.MODEL);
            return bundle;
        }
        else if (TextUtils.equals(method, "set_current_account")) {
            Logger2.debug(logTag, "Unhandled (but expected) Content provider method: %s", method);
        } else if (TextUtils.equals(method, "com.garrobex.account.ACTION_ADD_ACCOUNT") ||
                TextUtils.equals(method, "com.garrobex.account.ACTION_UPDATE_ACCOUNT")) {
            try {
                AccountSetupHelper setupHelper = new AccountSetupHelper(getContext(), arg, extras);
                return setupHelper.runSetup();
            } catch (IllegalArgumentException ex) {
                Logger2.errorWithThrowable(logTag, ex, "Call to ACTION_ADD_ACCOUNT failed due to invalid arguments");
                Bundle bundle = new Bundle(1);
                bundle.putInt("android.intent.extra.RETURN_RESULT", 50);
                return bundle;
            } catch (Exception ex1) {
                Logger2.errorWithThrowable(logTag, ex1, "Call to ACTION_ADD_ACCOUNT failed");
                Bundle bundle = new Bundle(1);
                bundle.putInt("android.intent.extra.RETURN_RESULT", 48);
                return bundle;
            }
        }
        return null;
    }

    /**
     * Opening the database first means a batch applied before any query still runs after the
     * restore check and orphan purge in getDatabase.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        getDatabase(getContext()); // in case the db isn't setup yet
        return super.applyBatch(operations);
    }

    /**
     * Writes the installed email services and each stored account to the dump writer, with its
     * receive protocol and, when set, its protocol version; a null cursor or zero accounts prints
     * None.
     */
    @Override
    public void dump(FileDescriptor fileDescriptor, PrintWriter writer, String[] arguments) {
        Context context = getContext();
        // Dump installed services
        writer.println("Installed services:");
        Iterator<?> services = EmailServiceUtils.getAllServiceInfos(context).iterator();
        while (services.hasNext()) {
            writer.println("  " + (EmailServiceUtils.EmailServiceInfo) services.next());
        }
        writer.println();
        writer.println("Accounts: ");

        Cursor c = query(Account.accountUri, Account.accountProjection,
                null, null, null);
        if (c == null) {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallingMethod());
            writer.println("  None");
        }
        else {
            try {
                if (c.getCount() == 0) {
                    writer.println("  None");
                } else {
                    while (c.moveToNext()) {
                        Account account = new Account();
                        account.restoreFromCursor(c);
                        writer.println("  Account " + account.displayName);
                        // The receive HostAuth may not exist; then the protocol line is left out
                        // for that account.
                        HostAuth hostAuth = HostAuth.restoreHostAuthWithId(context, account.hostAuthKeyRecv);
                        if (hostAuth != null) {
                            writer.println("    Protocol = " + hostAuth.protocol + (TextUtils.isEmpty(account.protocolVersion) ? "" :
                                    " version " + account.protocolVersion));
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Returns a one-element array holding the current helper, whatever the value of forced.
     */
    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(boolean forced) {
        return new SQLiteOpenHelper[] { databaseHelper };
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return getDatabase(getContext());
    }

    /**
     * Only the account and HostAuth routes have MIME types: 0 and 4096 for collections, 1 and 4097
     * for single rows. Any other matched route returns null, and an unknown URI throws from
     * matchUri.
     */
    @Override
    public String getType(Uri uri) {
        int match = matchUri(uri, "getType");
        switch (match) {
            case 0:
                return "vnd.android.cursor.dir/vnd.bb.email-account";
            case 1:
                return "vnd.android.cursor.item/vnd.bb.email-account";
            case 4096:
                return "vnd.android.cursor.dir/vnd.bb.email-hostauth";
            case 4097:
                return "vnd.android.cursor.item/vnd.bb.email-hostauth";

        }
        return null;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return getDatabase(getContext());
    }

    /**
     * Account reconciliation runs after the base maintenance whatever its result, and the base
     * result is returned unchanged.
     */
    @Override
    protected boolean handleStartDbMaintenance(SQLiteOpenHelper[] helpers) {
        boolean needsMaintenance = super.handleStartDbMaintenance(helpers);
        AccountReconciler.reconcileAccounts(getContext());
        return needsMaintenance;
    }

    /**
     * Creates a fresh helper under dbLock; it does not reset the cached database, so
     * closeAllDatabases is what forces a reopen.
     */
    @Override
    protected void initializeDatabaseHelpers() {
        synchronized (dbLock) {
            Context context = getContext();
            databaseHelper = new EmailProviderSchema.EmailDatabaseHelper(context, getDatabaseName());
        }
    }

    /**
     * Collection and id routes query the table directly, and for HostAuth and Credential the rows
     * are then copied into a MatrixCursor with the password or tokens decrypted. The UI routes
     * build their SQL in queryUiAccount and queryUiAccounts and return early with their own
     * notification URIs. Errors leave either as an unchanged SQLiteException or as
     * IllegalArgumentException.
     */
    @Override
    public Cursor pimQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        String id;
        Context context;
        int match;
        try {
            match = matchUri(uri, "query");
        } catch (IllegalArgumentException e1) {
            String uriString = uri.toString();
            // A failed match on a URI ending in /-1 is retried with the id replaced by 0, e.g.
            // .../account/-1 becomes .../account/0, which matches 1. The caller then gets an empty
            // cursor with its projection instead of an exception. An insert whose row id is -1
            // produces exactly such a URI.
            if (uriString != null && uriString.endsWith("/-1")) {
                // A lookup of id -1 is answered with an empty cursor
                int idMatch = matchUri(Uri.parse(uriString.substring(0, uriString.length() - 2) + "0"), "query");
                switch (idMatch) {
                    case 1:
                    case 4097:
                    case 8193:
                    case 20481:
                        return new MatrixCursorWithCachedColumns(projection, 0);
                }
            }
            // Any other unmatched URI keeps the original exception.
            throw e1;
        }

        context = getContext();
        SQLiteDatabase database = getDatabase(context);
        // An optional limit query parameter is passed to SQLite as the LIMIT clause.
        String limit = uri.getQueryParameter("limit");
        // For example, 4097 >> 12 = 1 gives HostAuth and 20481 >> 12 = 5 gives Credential; the UI
        // routes give 3 and a null name they never use.
        String table = moduleNames.valueAt(match >> 12);

        try {
            switch (match) {

                case 0:
                case 4096:
                case 8192:
                case 16384:
                case 20480:
                    c = database.query(table, projection, selection, selectionArgs, null, null, sortOrder, limit);
                    // Decryption applies only when the password column is in the projection and
                    // the result has at least one row; otherwise the SQLite cursor is returned as
                    // it is.
                    if (match == 4096 && c != null && c.moveToFirst() && c.getColumnIndex("password") != -1) {
                        MatrixCursor newCursor = new MatrixCursor(c.getColumnNames());
                        do {
                            // In a collection read, a row that fails to decrypt is only logged,
                            // and the loop goes on with the next row.
                            try {
                                copyHostAuthRow(context, c, c.getColumnNames(), newCursor.newRow(),
                                        c.getString(c.getColumnIndex("password")));
                            } catch (GeneralSecurityException e) {
                                Logger2.debug(Logger2.DEFAULT_TAG, e.getMessage() + ": HostAuth query decryption error");
                            }
                        } while (c.moveToNext());

                        // The source cursor is closed once it has been copied, and the in-memory
                        // copy replaces it.
                        c.close();
                        c = newCursor;
                    } else if (match == 20480 && c != null && c.moveToFirst() && c.getColumnIndex("accessToken") != -1 && c.getColumnIndex("refreshToken") != -1) {
                        MatrixCursor newCursor = new MatrixCursor(c.getColumnNames());
                        do {
                            try {
                                copyCredentialRow(context, c, c.getColumnNames(), newCursor.newRow(),
                                        c.getString(c.getColumnIndex("accessToken")),
                                        c.getString(c.getColumnIndex("refreshToken")));
                            } catch (GeneralSecurityException e) {
                                Logger2.debug(Logger2.DEFAULT_TAG, e.getMessage() + ": Credential query decryption error");
                            }
                        } while (c.moveToNext());

                        c.close();
                        c = newCursor;
                    }
                    break;

                case 1:
                case 4097:
                case 8193:
                case 16385:
                case 20481:
                    // Segment 1 is the id, e.g. hostauth/7 gives 7; whereWithId combines it with
                    // any selection the caller passed.
                    id = uri.getPathSegments().get(1);
                    String idSelection = PimContentProvider.whereWithId(id, selection);

                    c = database.query(table, projection, idSelection, selectionArgs, null, null, sortOrder, limit);

                    if (match == 4097 && c != null && c.moveToFirst() && c.getColumnIndex("password") != -1) {
                        MatrixCursor newCursor = new MatrixCursor(c.getColumnNames());
                        try {
                            copyHostAuthRow(context, c, c.getColumnNames(), newCursor.newRow(),
                                    c.getString(c.getColumnIndex("password")));
                            // A successful decrypt clears the failure count kept for this id, so
                            // handleDecryptError starts its count over.
                            SecretStore.resetRetries("" + id);
                        } catch (GeneralSecurityException e) {
                            String errorString  = e.getMessage() + ": HostAuth id query decryption error";
                            Logger2.errorWithThrowable(Logger2.DEFAULT_TAG, e, errorString);
                            // A failed single-row decrypt updates the per-id failure count or
                            // raises the account auth error. The rethrown exception then becomes
                            // IllegalArgumentException naming an invalid password in the catch
                            // below.
                            handleDecryptError(context, database, match, uri);
                            throw new GeneralSecurityException(errorString);
                        }
                        c.close();
                        c = newCursor;
                    } else if (match == 20481 && c != null && c.moveToFirst() && c.getColumnIndex("accessToken") != -1 && c.getColumnIndex("refreshToken") != -1) {
                        MatrixCursor newCursor = new MatrixCursor(c.getColumnNames());
                        try {
                            copyCredentialRow(context, c, c.getColumnNames(), newCursor.newRow(),
                                    c.getString(c.getColumnIndex("accessToken")),
                                    c.getString(c.getColumnIndex("refreshToken")));
                            SecretStore.resetRetries("" + id);
                        } catch (GeneralSecurityException e) {
                            String errorString  = e.getMessage() + ": Credential id query decryption error";
                            Logger2.errorWithThrowable(Logger2.DEFAULT_TAG, e, errorString);
                            handleDecryptError(context, database, match, uri);
                            throw new GeneralSecurityException(errorString);
                        }
                        c.close();
                        c = newCursor;
                    }
                    break;

                case 12295:
                    // UI account rows come from generated SQL, so caller selections are rejected;
                    // the rejection reaches the caller as Unknown URI through the RuntimeException
                    // handler.
                    if (selection != null || selectionArgs != null) {
                        throw new IllegalArgumentException("UI queries can't have selection/args");
                    }
                    // Only an explicit seen=false sets the flag passed to queryUiAccount.
                    String seenParameter = uri.getQueryParameter("seen");
                    c = queryUiAccount(match, uri, projection,
                            seenParameter != null && Boolean.FALSE.toString().equals(seenParameter));
                    // Returning here skips the generic notification URI below; the UI helpers
                    // register their own.
                    return c;
                case 12296:
                    c = queryUiAccounts(projection);
                    return c;
                case 16386:
                    // Segment 2 of quickresponse/account/N is the account id, e.g.
                    // quickresponse/account/5 selects the rows with account_key 5.
                    c = database.query(table, projection, "account_key=?",
                            new String[]{uri.getPathSegments().get(2)}, null, null, sortOrder, limit);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

        }
        catch (SQLiteException e) {
            // SQLite errors pass through unchanged, before the broader RuntimeException handler
            // can wrap them.
            throw e;
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid password " + uri);
        }
        catch (RuntimeException e) {
            // Every other runtime failure, including the Unknown URI and selection rejections
            // thrown above, is logged and rethrown as Unknown URI.
            Logger2.errorWithThrowable(BuildFlags.TAG, e, e.getMessage());
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        finally {
            // Runs on normal exit and on the early UI returns alike.
            if (c == null) {
                Logger2.warn(logTag, "Query returning null for uri: " +
                        uri + ", selection: " + selection);
            }
        }

        // Cursors are registered for change notification on the request URI unless isTemporary()
        // reports true.
        if (c != null && !isTemporary()) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        // Rewinds before returning, because the decryption copy and the moveToFirst checks above
        // may have moved the cursor.
        c.moveToPosition(-1);
        return c;
    }

    /**
     * Inserts into a collection route, encrypting the password or both tokens first, and appends
     * the new row id to the request URI. New accounts also set up periodic syncs and calendar
     * lookback and notify the UI URIs. Quick responses for one account are inserted with
     * account_key taken from the path.
     */
    @Override
    public Uri pimInsert(final Uri uri, final ContentValues values) {
        Logger2.debug(logTag, "EmailProvider::insert: " + uri);
        int match = matchUri(uri, "insert");
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        Uri resultUri;
        int table = match >> 12;
        try {
            switch (match) {
                case 0:
                case 4096:
                case 8192:
                case 16384:
                case 20480:
                    try {
                        // Encryption replaces the plaintext inside the caller's ContentValues, so
                        // the caller sees the encrypted value after the call. Credential inserts
                        // are encrypted only when both tokens are present.
                        if (match == 4096 && values.containsKey("password")) {
                            encryptPassword(context, values);
                        } else if (match == 20480 && values.containsKey("accessToken") && values.containsKey("refreshToken")) {
                            encryptCredential(context, values);
                        }
                    } catch (GeneralSecurityException e) {
                        Logger2.debug(Logger2.DEFAULT_TAG, "Encryption exception in insert: %s", e.getMessage());
                        throw e;
                    }

                    // foo is the null-column hack SQLite needs when values is empty. A failed
                    // insert returns -1, which yields a URI ending in /-1 that pimQuery answers
                    // with an empty cursor.
                    long rowId = db.insert(moduleNames.valueAt(table), "foo", values);
                    resultUri = ContentUris.withAppendedId(uri, rowId);

                    // Sync interval and calendar lookback read their keys from the inserted
                    // values, so both do nothing when those keys are absent.
                    if (match == 0) {
                        updateSyncInterval(rowId, values);
                        updateCalendarSyncLookback(rowId, values);
                        // Requests marked is_uiprovider skip the per-account notification, but the
                        // account-list URI is still notified.
                        if (!uri.getBooleanQueryParameter("is_uiprovider", false)) {
                            notifyAccountChanged(rowId);
                        }

                        notifyChange(accountsUiUri, null);
                    }
                    break;

                case 16386:
                    // The route matches digits only, e.g. quickresponse/account/5 gives
                    // account_key 5; the caller's values object gains this key.
                    values.put("account_key", Long.valueOf(Long.parseLong(uri.getPathSegments().get(2))));
                    // Re-enters insert() with QuickResponseContract.contentUri and returns the URI
                    // that call produces.
                    resultUri = insert(QuickResponseContract.contentUri, values);
                    notifyChange(resultUri, null);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        }
        catch (SQLiteException e) {
            throw e;
        }
        catch (GeneralSecurityException e) {
            // Encryption failures leave as an IllegalArgumentException naming the URI.
            throw new IllegalArgumentException("Invalid password " + uri);
        }

        // Notify all notifier cursors
        sendNotifierChange(notifierUriFor(match), "insert", "0");

        // Notify all existing cursors.
        notifyChange(EmailContent.NOTIFIER_URI, null);
        return resultUri;

    }

    /**
     * Closes the helper and drops both references held by this instance.
     */
    @Override
    public void pimShutdown() {
        closeAllDatabases();
        databaseHelper = null;
        database = null;
    }

    /**
     * Updates rows by match code and returns the affected row count. Two fixed URIs bypass
     * routing: integrityCheck returns 0, and accountBackup returns the number of accounts copied
     * to the backup database, or -1. Routed updates encrypt secrets as inserts do, apply account
     * side effects on id updates, and notify the notifier URI and uiUri unless the route returns
     * early.
     */
    @Override
    public int pimUpdate(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        Logger2.debug(logTag, "Update: " + uri);
        if (uri.equals(integrityCheckUri)) {
            return 0;
        }

        if (uri.equals(accountBackupUri)) {
            return backupAccounts(getContext(), getDatabase(getContext()));
        }

        Uri uiUri = EmailContent.NOTIFIER_URI;
        int table;
        // Sent with the notifier change; it stays 0 for collection updates.
        String id = "0";
        int chan = matchUri(uri, "update");
        final Context context = getContext();
        ContentResolver resolver = context.getContentResolver();

        SQLiteDatabase db = getDatabase(context);

        // For example, resetNewMessageCount/5 matches 3, which shifts to 0, so the Account table
        // is updated.
        table = chan >> 12;
        String tablename = moduleNames.valueAt(table);
        int result = -1;
        try {
            switch (chan) {
                case 0:
                case 4096:
                case 8192:
                case 20480:
                    try {
                        // Collection updates encrypt credentials only when both tokens are
                        // present; the id branch below accepts either token alone.
                        if (chan == 4096 && values.containsKey("password")) {
                            encryptPassword(context, values);
                        } else if (chan == 20480 && values.containsKey("accessToken") && values.containsKey("refreshToken")) {
                            encryptCredential(context, values);
                        }
                    } catch (GeneralSecurityException e) {
                        Logger2.debug(Logger2.DEFAULT_TAG, "Encryption exception in update: %s", e.getMessage());
                        throw e;
                    }

                    // No side effects follow collection updates of accounts; only the id route
                    // reschedules syncs and notifies the UI URIs.
                    result = db.update(tablename, values, selection, selectionArgs);

                    break;

                case 1:
                case 4097:
                case 8193:
                case 16385:
                case 20481:
                    id = uri.getPathSegments().get(1);
                    String encryptId = "";
                    try {
                        // A successful encryption also clears the failure count kept for this id.
                        if (chan == 4097 && values.containsKey("password")) {
                            encryptPassword(context, values);
                            encryptId = "" + id;
                            SecretStore.resetRetries(encryptId);
                        } else if (chan == 20481
                                && (values.containsKey("accessToken") || values.containsKey("refreshToken"))) {
                            encryptCredential(context, values);
                            encryptId = "" + id;
                            SecretStore.resetRetries(encryptId);
                        }
                    } catch (GeneralSecurityException e) {
                        String errorString  = e.getMessage() + ": " + encryptId + " update encryption error";
                        Logger2.error(Logger2.DEFAULT_TAG, errorString);
                        // An encryption failure goes through the same per-id counting and
                        // auth-error escalation as a failed decrypt.
                        handleDecryptError(context, db, chan, uri);
                        throw new GeneralSecurityException(errorString);
                    }
                    result = db.update(tablename, values, PimContentProvider.whereWithId(id, selection), selectionArgs);
                    // Account id updates reapply sync interval and calendar lookback from the
                    // values, notify both UI URIs, and restart push sync when sync settings or
                    // flags changed.
                    if (chan == 1) {
                        updateSyncInterval(Long.parseLong(id), values);
                        updateCalendarSyncLookback(Long.parseLong(id), values);
                        notifyUri(uiAccountUri, id);
                        notifyChange(accountsUiUri, null);
                        rescheduleImapPushIfNeeded(context, db, values, id);
                    }

                    break;

                case 2:
                    // The caller's values are ignored; newMessageCount is set to 0 on every
                    // selected row.
                    result = db.update(tablename, resetNewMessageCountValues, selection, selectionArgs);
                    uiUri = Account.accountUri;
                    break;
                case 3:
                    id = uri.getPathSegments().get(1);

                    // A set value in the caller's values overrides the reset, e.g. set = 5 writes
                    // newMessageCount 5 to that account; without it the count goes to 0.
                    ContentValues resetCountValues = resetNewMessageCountValues;
                    if (values != null) {
                        Long newCount = values.getAsLong("set");
                        if (newCount != null) {
                            resetCountValues = new ContentValues();
                            resetCountValues.put("newMessageCount", newCount);
                        }
                    }
                    result =
                            db.update(tablename, resetCountValues,
                                    PimContentProvider.whereWithId(id, selection), selectionArgs);
                    uiUri = Account.accountUri;
                    break;

                // accountCheck routes report 0 without touching the database or sending
                // notifications.
                case 4:
                    return 0;
                // The quick-response collection and per-account routes and the UI routes cannot be
                // updated and end here.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        catch (SQLiteException e) {
            throw e;
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Invalid password " + uri);
        }
        // notifierUriFor returns a URI only for the account routes 0 and 1.
        sendNotifierChange(notifierUriFor(chan), "update", id);
        notifyChange(uiUri, null);

        return result;
    }

    /**
     * Deletes by match code and returns the row count, and account deletes run inside a
     * transaction. uiaccount/N removes the whole account through deleteAccount, while
     * uiaccountdata/N removes only its PIM data. Both return 1 or 0 directly and send no
     * notifications from here.
     */
    @Override
    public int pimDelete(final Uri uri, final String selection, final String[] selectionArgs) {
        Logger2.debug(logTag, "" + uri);

        // Despite its name, this holds the match code, e.g. 4097 for hostauth/7.
        int table = matchUri(uri, "delete");

        Context context = getContext();

        SQLiteDatabase db = getDatabase(context);

        ContentResolver resolver = context.getContentResolver();

        String tablename = moduleNames.valueAt(table >> 12);
        int payload;
        String id = "0";
        boolean alldata = false;

        try {
            switch (table) {
                // Account rows are deleted inside a transaction that is committed only after the
                // delete switch completes without throwing.
                case 0:
                case 1:
                    alldata = true;
                    db.beginTransaction();
                    break;
                case 12295:
                    // Returns before the transaction bookkeeping and the notifications below.
                    return deleteAccount(uri);
                case 12300:
                    return deleteAccountPimData(uri);
            }

            switch (table) {
                case 0:
                case 4096:
                case 8192:
                case 20480:
                    payload = db.delete(tablename, selection, selectionArgs);
                    break;
                case 1:
                case 4097:
                case 8193:
                case 16385:
                case 20481:
                    id = uri.getPathSegments().get(1);
                    payload = db.delete(tablename, PimContentProvider.whereWithId(id, selection), selectionArgs);
                    // Deleting one account also notifies that account's UI URI and the account
                    // list.
                    if (table == 1) {
                        notifyUri(uiAccountUri, id);
                        notifyChange(accountsUiUri, null);
                    }
                    break;
                // The quick-response collection and per-account routes, accountCheck,
                // resetNewMessageCount and uiaccts cannot be deleted and end here.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            if (alldata) {
                db.setTransactionSuccessful();
            }
        }
        catch (SQLiteException e) {
            throw e;
        }
        finally {
            // endTransaction rolls back unless setTransactionSuccessful ran, e.g. when the delete
            // threw.
            if (alldata) {
                db.endTransaction();
            }
        }

        // Notify all notifier cursors
        sendNotifierChange(notifierUriFor(table), "delete", id);

        // Notify all existing cursors
        notifyChange(EmailContent.NOTIFIER_URI, null);
        return payload;
    }

    /**
     * Erasure makes the cast to T unchecked, so a checked exception such as FileNotFoundException
     * propagates without being declared or wrapped. The declared return type lets callers write
     * throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

    /**
     * Counts failed secret reads or writes for a single HostAuth or Credential row, and finds the
     * owning account by joining through its receive or send key. When the stored retry count for
     * the id is 1, it sets flag bit 131072 on that account and raises an auth-error notification;
     * any other count is incremented instead. Collection matches 4096 and 20480 are only logged,
     * and other matches do nothing.
     */
    private void handleDecryptError(Context context, SQLiteDatabase db, int match, Uri uri) {
        if (match != 4096 && match != 20480) {
            Cursor c = null;
            try {
                if (match == 4097) {
                    String hostAuthId = uri.getPathSegments().get(1);
                    // Both halves of the OR test the same id, so the HostAuth is found whether it
                    // is an account's receive or send entry; the first matching account is used.
                    c = db.rawQuery("SELECT pimAccountId FROM Account,HostAuth WHERE (hostAuthKeyRecv=HostAuth._id AND hostAuthKeyRecv =? ) OR (hostAuthKeySend=HostAuth._id AND hostAuthKeySend =? )",
                            new String[] { hostAuthId, hostAuthId });
                    if (c != null && c.moveToFirst()) {
                        Account account = Account.restoreAccount(context,
                                Long.parseLong(c.getString(c.getColumnIndex("pimAccountId"))));
                        String retryKey = "" + hostAuthId;
                        // The count is not incremented when the notification is raised, so later
                        // failures at count 1 raise it again until a successful read or write
                        // resets the count.
                        if (SecretStore.getRetries(retryKey) == 1) {
                            db.execSQL("Update Account SET flags = flags | 131072 WHERE pimAccountId = ?",
                                    new Object[] { c.getString(c.getColumnIndex("pimAccountId")) });
                            Logger2.info(Logger2.DEFAULT_TAG, "Raising notification %s", retryKey);
                            AccountNotifier.getInstance(context).notifyAccountAuthError(account);
                        } else {
                            SecretStore.incrementRetries(retryKey);
                        }
                    }
                } else if (match == 20481) {
                    String credentialId = uri.getPathSegments().get(1);
                    // The credential is reached through credentialKey on the account's receive or
                    // send HostAuth.
                    c = db.rawQuery("SELECT pimAccountId FROM Account,HostAuth,Credential WHERE (hostAuthKeyRecv=HostAuth._id AND Credential._id = credentialKey AND Credential._id =? ) OR (hostAuthKeySend=HostAuth._id AND Credential._id = credentialKey AND Credential._id =? )",
                            new String[] { credentialId, credentialId });
                    if (c != null && c.moveToFirst()) {
                        Account account = Account.restoreAccount(context,
                                Long.parseLong(c.getString(c.getColumnIndex("pimAccountId"))));
                        String retryKey = "" + credentialId;
                        if (SecretStore.getRetries(retryKey) == 1) {
                            db.execSQL("Update Account SET flags = flags | 131072 WHERE pimAccountId = ?",
                                    new Object[] { c.getString(c.getColumnIndex("pimAccountId")) });
                            Logger2.info(Logger2.DEFAULT_TAG, "Raising notification %s", retryKey);
                            AccountNotifier.getInstance(context).notifyAccountAuthError(account);
                        } else {
                            SecretStore.incrementRetries(retryKey);
                        }
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
            // Returns here for every match other than the two collection routes, so only those
            // reach the log line below.
            return;
        }
        Logger2.debug(logTag, "Intentionally ignoring crypt error for uri %s", uri.toString());
    }

    /**
     * A null id notifies the base URI itself; otherwise the id becomes an extra path segment.
     */
    private void notifyUri(Uri uri, String id) {
        notifyChange(id != null ? uri.buildUpon().appendPath(id).build() : uri, null);
    }

    private void notifyAccountChanged(long accountId) {
        notifyUri(uiAccountUri, Long.toString(accountId));
        notifyUri(accountsUiUri, null);
    }

    /**
     * Reads the protocol, email address and sync key of the account with this id through its
     * receive HostAuth. Push sync restarts for EAS accounts whose sync key is no longer the
     * initial one, and for IMAP accounts whatever their sync key; the result tells whether a
     * restart was requested. A missing account or any other protocol returns false.
     */
    private boolean restartPushIfNeeded(Context context, SQLiteDatabase db, String accountId) {
        Cursor c = db.rawQuery(
                "SELECT h.protocol, a.emailAddress, a.syncKey"
                        + " FROM Account AS a INNER JOIN HostAuth AS h"
                        + " ON a.hostAuthKeyRecv=h._id"
                        + " WHERE a._id=?",
                new String[] { accountId });
        if (c == null)
            return false;
        try {
            if (c.moveToFirst()) {
                // Columns 0, 1 and 2 are protocol, emailAddress and syncKey, in the order of the
                // SELECT.
                String protocol = c.getString(0);
                boolean finished = context.getString(ResourceIds.protocol_eas).equals(protocol)
                        && !EmailContent.isInitialSyncKey(c.getString(2));
                if (!finished) {
                    finished = context.getString(ResourceIds.protocol_imap).equals(protocol);
                }
                if (finished) {
                    android.accounts.Account account = toAndroidAccount(context, c.getString(1), protocol);
                    restartPushSync(account);
                    return true;
                }
            }
        }
        finally {
            c.close();
        }
        return false;
    }

    /**
     * Only updates touching syncLookback, calendarSyncLookback, syncInterval or flags can restart
     * push; any other update returns false at once.
     */
    private boolean rescheduleImapPushIfNeeded(Context context, SQLiteDatabase db, ContentValues cv, String emailId) {
        if (!cv.containsKey("syncLookback") && !cv.containsKey("calendarSyncLookback")
                && !cv.containsKey("syncInterval") && !cv.containsKey("flags")) {
            return false;
        }
        return restartPushIfNeeded(context, db, emailId);
    }

    /**
     * Returns the number of accounts copied, or -1 if either database is unavailable or the copy
     * failed; the backup database is closed in every case.
     */
    private static int backupAccounts(Context context, SQLiteDatabase onDeviceDatabase) {
        Logger2.debug(logTag, "backupAccounts...");
        final SQLiteDatabase backupDatabase = openBackupDatabase(context);
        try {
            int accountCount = copyAccountTables(onDeviceDatabase, backupDatabase);
            if (accountCount < 0) {
                Logger2.error(logTag, "Account backup failed!");
            }
            return accountCount;
        }
        finally {
            if (backupDatabase != null) {
                backupDatabase.close();
            }
        }
    }

    /**
     * Replaces the destination's Account and HostAuth tables with copies from the source. Each
     * account is written with its sync key, security sync key and policy key cleared, and with its
     * HostAuth keys remapped to the ids the copied HostAuth rows get in the destination. Accounts
     * are skipped when their receive HostAuth, or the HostAuth of a positive send key, is not
     * found. Returns the number copied, or -1 when a database is null or SQLite fails, in which
     * case the destination is rolled back.
     */
    private static int copyAccountTables(SQLiteDatabase fromDatabase, SQLiteDatabase toDatabase) {
        if (fromDatabase == null || toDatabase == null)
            return -1;
        int copyCount = 0;
        // The source transaction only reads and is never marked successful, so ending it changes
        // nothing in the source.
        fromDatabase.beginTransaction();
        try {
            toDatabase.beginTransaction();
            try {
                // Delete anything hanging around here
                toDatabase.delete("Account", null, null);
                toDatabase.delete("HostAuth", null, null);

                Cursor fromCursor = fromDatabase.query("Account", Account.accountProjection, null, null, null, null, null);
                if (fromCursor == null) {
                    // Returning here skips setTransactionSuccessful, so the deletions above are
                    // rolled back by the finally.
                    return 0;
                }
                Logger2.debug(logTag, "fromDatabase accounts: " + fromCursor.getCount());
                try {
                    ContentValues cv;
                    while (fromCursor.moveToNext()) {
                        Account fromAccount = new Account();
                        fromAccount.restoreFromCursor(fromCursor);
                        fromAccount.securitySyncKey = null;
                        fromAccount.syncKey = null;

                        // Policy rows are not copied, so the copied account carries no policy key.
                        fromAccount.policyKey = 0;
                        HostAuth hostAuthRecv = loadHostAuth(fromDatabase, fromAccount.hostAuthKeyRecv);
                        if (hostAuthRecv == null)
                            continue;

                        cv = hostAuthRecv.toContentValues();
                        long hostAuthRecvIndex = toDatabase.insert("HostAuth", null, cv);

                        // For example, a source receive key 7 becomes whatever id the copy
                        // received, say 3, and the account row is written with 3.
                        fromAccount.hostAuthKeyRecv = hostAuthRecvIndex;
                        long hostAuthKeySend = fromAccount.hostAuthKeySend;
                        // A send key of 0 or less means there is no send HostAuth, and the key is
                        // copied unchanged.
                        if (hostAuthKeySend > 0) {
                            HostAuth hostAuthSend = loadHostAuth(fromDatabase, hostAuthKeySend);

                            if (hostAuthSend == null)
                                continue;

                            cv = hostAuthSend.toContentValues();
                            hostAuthKeySend = toDatabase.insert("HostAuth", null, cv);
                            fromAccount.hostAuthKeySend = hostAuthKeySend;
                        }

                        cv = fromAccount.toContentValues();

                        toDatabase.insert("Account", null, cv);
                        ++copyCount;
                    }
                }
                finally {
                    fromCursor.close();
                }

                toDatabase.setTransactionSuccessful();

            }
            finally {
                toDatabase.endTransaction();
            }
        }
        catch (SQLiteException e) {
            Logger2.warn(logTag, "Exception while copying account tables", e);
            copyCount = -1;
        }
        finally {
            fromDatabase.endTransaction();
        }

        return copyCount;
    }

    /**
     * Returns the HostAuth with this id, or null when no row matches or the query yields no
     * cursor.
     */
    private static HostAuth loadHostAuth(SQLiteDatabase db, long hostAuthId) {
        Cursor c = db.query("HostAuth", HostAuth.CONTENT_PROJECTION, "_id=?", new String[] { Long.toString(hostAuthId) }, null, null,
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    HostAuth hostAuth = new HostAuth();
                    hostAuth.restoreFromCursor(c);
                    return hostAuth;
                }
            }
            finally {
                c.close();
            }
        }
        else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallingMethod());
        }
        return null;
    }

    /**
     * Wraps any runtime failure from SecretStore in GeneralSecurityException, so callers handle
     * decryption problems as a single checked type.
     */
    private static String decryptValue(final Context context, final String encryptedValue) throws GeneralSecurityException
    {
        String result;

        try {
            result = new SecretStore(context).readValue(encryptedValue);
        }
        catch (RuntimeException ex) {
            Logger2.logWithThrowable(Logger2.DEFAULT_TAG, ex, "decrypt %s", ex.getMessage());
            throw new GeneralSecurityException("Decryption error", ex);
        }

        return result;
    }

    /**
     * Replaces the plaintext password in values with its encrypted form, changing the caller's
     * ContentValues in place; runtime failures become GeneralSecurityException.
     */
    private void encryptPassword(final Context context, final ContentValues values) throws GeneralSecurityException {
        try {
            SecretStore secretStore = new SecretStore(context);
            values.put("password", secretStore.encryptValue(values.getAsString("password")));
        }
        catch (RuntimeException ex) {
            Logger2.logWithThrowable(Logger2.DEFAULT_TAG, ex, "encryptPassword %s", ex.getMessage());
            throw new GeneralSecurityException("Password encryption error", ex);
        }
    }

    /**
     * Copies every listed column of the current row into row according to its SQLite storage type.
     * A string-typed password column is replaced by the decryption of encryptedData, the value the
     * caller read from that column; a NULL password is copied as null without decrypting. A
     * decrypt failure stops the copy by throwing, and an unsupported column type throws
     * IllegalArgumentException.
     */
    private static void copyHostAuthRow(final Context context, final Cursor fromCursor, final String[] cols, final MatrixCursor.RowBuilder row, final String encryptedData) throws GeneralSecurityException
    {
        for (String col : cols) {
            int i = fromCursor.getColumnIndex(col);

            int type = fromCursor.getType(i);

            switch (type) {
                case Cursor.FIELD_TYPE_NULL:
                    row.add(col, null);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    row.add(col, fromCursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.add(col, fromCursor.getFloat(i));
                    break;
                case Cursor.FIELD_TYPE_STRING: {
                    if (col.equals("password")) {
                        String result = decryptValue(context, encryptedData);
                        row.add(col, result);
                    }
                    else {
                        row.add(col, fromCursor.getString(i));
                    }
                    break;
                }
                case Cursor.FIELD_TYPE_BLOB:
                    row.add(col, fromCursor.getBlob(i));
                    break;
                default:
                    throw new IllegalArgumentException("Field type not supported for copy");
            }
        }
    }

    /**
     * Copies the current row as copyHostAuthRow does, but decrypts the accessToken and
     * refreshToken columns from the values the caller read; each token is decrypted only when its
     * column holds a string.
     */
    private static void copyCredentialRow(final Context context, final Cursor fromCursor, final String[] cols, final MatrixCursor.RowBuilder row, final String encryptedAccessToken, final String encryptedRefreshToken) throws GeneralSecurityException
    {
        for (String col : cols) {
            int i = fromCursor.getColumnIndex(col);
            int type = fromCursor.getType(i);

            switch (type) {
                case Cursor.FIELD_TYPE_NULL:
                    row.add(col, null);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    row.add(col, fromCursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.add(col, fromCursor.getFloat(i));
                    break;
                case Cursor.FIELD_TYPE_STRING: {
                    if (col.equals("accessToken")) {
                        String result = decryptValue(context, encryptedAccessToken);
                        row.add(col, result);
                    }
                    else if (col.equals("refreshToken")) {
                        String result = decryptValue(context, encryptedRefreshToken);
                        row.add(col, result);
                    }
                    else {
                        row.add(col, fromCursor.getString(i));
                    }
                    break;
                }
                case Cursor.FIELD_TYPE_BLOB:
                    row.add(col, fromCursor.getBlob(i));
                    break;
                default:
                    throw new IllegalArgumentException("Field type not supported for copy");
            }
        }
    }

    /**
     * Encrypts whichever of the two tokens is present in fromValues, changing the caller's
     * ContentValues in place; runtime failures become GeneralSecurityException.
     */
    private void encryptCredential(Context context, ContentValues fromValues) throws GeneralSecurityException
    {
        try {
            SecretStore secretStore = new SecretStore(context);
            if (fromValues.containsKey("accessToken")) {
                fromValues.put("accessToken", secretStore.encryptValue(fromValues.getAsString("accessToken")));
            }
            if (fromValues.containsKey("refreshToken")) {
                fromValues.put("refreshToken", secretStore.encryptValue(fromValues.getAsString("refreshToken")));
            }
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
            Logger2.info(Logger2.DEFAULT_TAG, "encryptCredential %s", ex.getMessage());
            throw new GeneralSecurityException("Credential encryption error", ex);
        }
    }

    private static void initUriMatcher(final Context context) {
        UriMatcher matcher = uriMatcher;
        synchronized (matcher) {
            if (integrityCheckUri != null) {
                return;
            }

            integrityCheckUri = Uri.parse("content://" + EmailContent.AUTHORITY + "/integrityCheck");
            accountBackupUri = Uri.parse("content://" + EmailContent.AUTHORITY + "/accountBackup");

            mimeType = context.getString(ResourceIds.account_mime_type);

            // Notification URIs live under a separate authority, the base authority with
            // .uinotifications appended.
            String notificationAuthority = EmailContent.BASE_AUTHORITY + ".uinotifications";
            uiAccountUri = Uri.parse("content://" + notificationAuthority + "/uiaccount");
            accountsUiUri = Uri.parse("content://" + notificationAuthority + "/uiaccts");

            // Match account URI
            matcher.addURI(EmailContent.AUTHORITY, "account", 0);

            // Match account using ID
            matcher.addURI(EmailContent.AUTHORITY, "account/#", 1);

            // Matches 4, which shifts to the Account table; pimUpdate answers it with 0, and
            // query, insert and delete reject it.
            matcher.addURI(EmailContent.AUTHORITY, "accountCheck/#", 4);

            // Both reset routes, 2 and 3, shift to the Account table in pimUpdate.
            matcher.addURI(EmailContent.AUTHORITY, "resetNewMessageCount", 2);

            matcher.addURI(EmailContent.AUTHORITY, "resetNewMessageCount/#", 3);

            // Match hostauth
            matcher.addURI(EmailContent.AUTHORITY, "hostauth", 4096);

            // Match hostauth using ID
            matcher.addURI(EmailContent.AUTHORITY, "hostauth/*", 4097);

            // In-line defaults to be used for resetting new message count
            (resetNewMessageCountValues = new ContentValues()).put("newMessageCount", Integer.valueOf(0));

            // All policy table queries
            matcher.addURI(EmailContent.AUTHORITY, "policy", 8192);

            // Query using the ID of the policy
            matcher.addURI(EmailContent.AUTHORITY, "policy/#", 8193);

            // The three UI routes share table index 3, which has no table name.
            matcher.addURI(EmailContent.AUTHORITY, "uiaccount/#", 12295);

            matcher.addURI(EmailContent.AUTHORITY, "uiaccts", 12296);

            matcher.addURI(EmailContent.AUTHORITY, "uiaccountdata/#", 12300);

            matcher.addURI(EmailContent.AUTHORITY, "quickresponse", 16384);
            matcher.addURI(EmailContent.AUTHORITY, "quickresponse/#", 16385);
            // The account segment is not digits, so quickresponse/account/5 matches only this
            // route and not quickresponse/#.
            matcher.addURI(EmailContent.AUTHORITY, "quickresponse/account/#", 16386);

            // Match Credential URI
            matcher.addURI(EmailContent.AUTHORITY, "credential", 20480);

            // Match credential using ID
            matcher.addURI(EmailContent.AUTHORITY, "credential/*", 20481);
        }
    }

    /**
     * Removes the certificate exemptions of the account when it exists and clears its syncKey
     * through the content resolver. When the email address and a service are both found, it asks
     * the service to delete the account's PIM data, passing isUninstall through unchanged. A
     * RemoteException is logged and not rethrown.
     */
    private static void deleteAccountData(Context context, final long accountId, boolean isUninstall) {
        final Account account = Account.restoreAccount(context, accountId);
        if (account != null) {
            account.removeCertificateExemptions(context);
        }
        final String emailAddress = Utility.getFirstRowString(context, Account.accountUri,
                accountEmailColumn, "_id=?", new String[] { Long.toString(accountId) },
                null, 0);
        if (emailAddress == null) {
            Logger2.error(logTag, "Could not find email address for account %d", accountId);
        }

        ContentValues values = new ContentValues(1);
        values.putNull("syncKey");

        ContentResolver cr = context.getContentResolver();
        // With only syncKey in the values, the push-restart check on account id updates finds none
        // of its keys and does not restart push.
        cr.update(ContentUris.withAppendedId(Account.accountUri, accountId), values, null, null);

        // Service can be null if it is not found. In this case don't want to NPE.
        if (emailAddress != null) {
            final EmailServiceInterface service = EmailServiceUtils.getServiceForAccount(context, accountId);

            if (service != null){
                // Tell the service to take care of its own housekeeping
                try {
                    Logger2.info(logTag, "Deleting account data, account:%d", accountId);
                    service.deleteAccountPimData(accountId, emailAddress, isUninstall);
                }catch (RemoteException ex) {
                    Logger2.errorWithThrowable(logTag, ex,
                            "Unable to delete account PIM data, account:%d", accountId);
                }
            }
        }
    }

    /**
     * Fully removes the account whose id is the last path segment: first its PIM data through
     * deleteAccountData with isUninstall true, then its row through the resolver, then the
     * provider touch and policy refresh. Returns 1 on success, and 0 when the account does not
     * exist or any step throws.
     */
    private int deleteAccount(Uri uri)
    {
        int result = 0;
        Context context = getContext();
        long accountId = Long.parseLong(uri.getLastPathSegment());
        try { // Need to catch an exception here as somehow the accountId passed arrives invalid
            if (Account.restoreAccount(context, accountId) != null) {
                deleteAccountData(context, accountId, true);
                Uri accountUri = ContentUris.withAppendedId(Account.accountUri, accountId);
                context.getContentResolver().delete(accountUri, null, null);
                ProviderHelper.touchProvider(context);
                SecurityPolicy securityPolicy = SecurityPolicy.getInstance(context);
                securityPolicy.policiesUpdated();

                result = 1;
            }
        }
        catch (Exception ex) {
            Logger2.warn(BuildFlags.TAG, "Exception while deleting account", ex);
            result = 0;
        }

        return result;
    }

    /**
     * Works as deleteAccount does but keeps the account row: only the PIM data is removed, with
     * isUninstall false. Returns 1 if the account exists and 0 otherwise.
     */
    private int deleteAccountPimData(Uri uri) {
        int result = 0;
        Context context = getContext();
        long accountId = Long.parseLong(uri.getLastPathSegment());

        if (Account.restoreAccount(context, accountId) != null) {
            deleteAccountData(context, accountId, false);
            result = 1;
        }
        return result;
    }

    /**
     * Builds the single-account UI query from the requested projection, binds the id from segment
     * 1, and registers the cursor on uiAccountUri with the id appended. Any match other than 12295
     * returns null.
     */
    private Cursor queryUiAccount(final int match, final Uri uri, final String[] uiUnifiedProjection, final boolean normalizedUnreadCount) {
        final Context context = getContext();
        final ContentResolver contentResolver = context.getContentResolver();
        final SQLiteDatabase db = getDatabase(context);
        final String accountIdString = uri.getPathSegments().get(1);
        Cursor c;
        Uri notifyUri = null;
        if (match != 12295) {
            c = null;
        }
        else {
            c = db.rawQuery(buildAccountQuery(uiUnifiedProjection, accountIdString), new String[] { accountIdString });
            notifyUri = uiAccountUri.buildUpon().appendPath(accountIdString).build();
        }
        if (notifyUri != null) {
            c.setNotificationUri(contentResolver, notifyUri);
        }
        return c;
    }

    /**
     * Parses the string built by buildUriString, e.g. ("account", 5) gives a URI whose path is
     * account/5.
     */
    public static Uri accountUri(String baseUri, long id) {
        final String uriString = buildUriString(baseUri, id);
        return Uri.parse(uriString);
    }

    /**
     * Appends /id unless id is -1, e.g. ("account", 5) ends in account/5 and ("account", -1) ends
     * in account.
     */
    public static String buildUriString(String baseUri, long id) {
        StringBuilder sb = new StringBuilder();
        sb.append("content://");
        sb.append(EmailContent.AUTHORITY);
        sb.append("/");
        sb.append(baseUri);
        sb.append(id == -1 ? "" : "/" + id);
        return sb.toString();
    }

    /**
     * Returns the route code and throws IllegalArgumentException when there is no match; caller
     * only names the operation in verbose debug logs.
     */
    static protected int matchUri(Uri uri, String caller) {
        final int match = uriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        else if (BuildFlags.DEBUG_ENABLED) {
            Logger2.verbose(logTag, caller + ": uri=" + uri + ", match is " + match);
        }
        return match;
    }

    /**
     * Copies accounts from the backup database into database and returns the count, which is 0
     * when there was nothing to restore or -1 on failure; the backup is closed afterwards.
     */
    private static int restoreAccounts(Context context, SQLiteDatabase database) {
        int restoredCount = 0;
        Logger2.debug(logTag, "restoreAccounts...");
        final SQLiteDatabase backupDatabase = openBackupDatabase(context);
        try {
            restoredCount = copyAccountTables(backupDatabase, database);

            if (restoredCount > 0) {
                Logger2.error(logTag, "Recovered " + restoredCount + " accounts!");
            }
            else if (restoredCount < 0) {
                Logger2.error(logTag, "Account recovery failed?");
            }

            return restoredCount;
        }
        finally {
            if (backupDatabase != null) {
                backupDatabase.close();
            }
        }
    }

    /**
     * Runs on each open of the main database. A non-empty backup marker writes a fresh backup of
     * the main accounts, marks it as created and returns. Otherwise, if the main database has no
     * Account row, accounts are restored from the backup.
     */
    private static void restoreIfNeeded(Context context, SQLiteDatabase mainDatabase) {
        Logger2.warn(logTag, "restoreIfNeeded...");
        if (!TextUtils.isEmpty(CertificateCheckResult.getBackupMarker(context))) {
            // Save a copy of the database in the backup file
            backupAccounts(context, mainDatabase);
            CertificateCheckResult.markBackupCreated(context);
            Logger2.warn(logTag, "Created new EmailProvider backup database");
            return;
        }

        // Check for existence of Account in the main database
        long accountCount = DatabaseUtils.longForQuery(mainDatabase, "SELECT EXISTS (SELECT ? FROM Account )",
                EmailContent.EXISTS_SELECTION_ARGS);
        // If so, we'll just return...
        if (accountCount > 0) {
            Logger2.warn(logTag, "restoreIfNeeded: Account exists.");
            return;
        }

        // Reached only when the EXISTS query returned 0, that is, when the Account table is empty.
        restoreAccounts(context, mainDatabase);
    }

    /**
     * File name under which initializeDatabaseHelpers opens the main database, kept separate from
     * EmailProviderBackup.db.
     */
    protected String getDatabaseName() {
        return "EmailProvider.db";
    }

    /**
     * Cursor wrapper that logs each close together with a new Error, so the log records the stack
     * of whatever code closed it.
     */
    static class CloseDetectingCursor extends CursorWrapper {
        protected CloseDetectingCursor() {
            super(null);
        }

        @Override
        public void close() {
            super.close();
            Logger2.debug(logTag, "Closing cursor", new Error());
        }
    }

    /**
     * Opens the backup file with the same schema helper as the main database; callers close it.
     */
    private static SQLiteDatabase openBackupDatabase(Context context) {
        return new EmailProviderSchema.EmailDatabaseHelper(context, "EmailProviderBackup.db").getWritableDatabase();
    }

    /**
     * Returns the cached writable database, opening it under dbLock on first use. Each open also
     * runs restoreIfNeeded and removes Policy rows that no account's policyKey refers to, so these
     * steps run again after closeAllDatabases.
     */
    protected SQLiteDatabase getDatabase(Context context) {
        synchronized (dbLock) {
            if (database != null)
                return database;

            database = databaseHelper.getWritableDatabase();

            restoreIfNeeded(context, database);

            deleteOrphanRows(database, "Policy", "_id", "policyKey", "Account");
            return database;
        }
    }

    /**
     * Deletes the rows of table whose key is absent from the key column of parentTable, e.g. a
     * Policy with _id 4 is removed when no Account has policyKey 4. Column and table names are
     * concatenated into the SQL rather than bound as arguments.
     */
    protected static void deleteOrphanRows(SQLiteDatabase db, String table, String foreignKeyColumnName, String parentKeyColumn, String parentTable) {
        int count = db.delete(table, foreignKeyColumnName + " not in (select " +
                parentKeyColumn + " from " + parentTable + ")", null);
        if (count > 0) {
            Logger2.warn(logTag, "Found " + count + " orphaned row(s) in " + table);
        }
    }

    /**
     * Clearing the cached handle under the same lock makes the next getDatabase reopen the
     * database and rerun its restore and cleanup steps.
     */
    @Override
    protected void closeAllDatabases() {
        synchronized (dbLock) {
            if (databaseHelper != null) {
                databaseHelper.close();
            }
            database = null;
        }
    }

    /**
     * Requests an immediate sync on the message authority with force, no-retry, expedited and
     * restart-idle flags, routed through DozeAccountSyncHelper to the message store's sync
     * component.
     */
    protected void restartPushSync(android.accounts.Account account) {
        Bundle extras = new Bundle(3);
        extras.putBoolean("force", true);
        extras.putBoolean("do_not_retry", true);
        extras.putBoolean("expedited", true);
        extras.putBoolean("__restart_idle__", true);
        String authority = MessageContract.AUTHORITY;
        DozeAccountSyncHelper.requestSync(account, authority, extras, MessageStore.getSyncComponentName(authority), getContext());
        Logger2.info(logTag, "requestSync EmailProvider restartPush %s, %s", Logger2.hidePii(account.name), extras.toString());
    }

    /**
     * Reads every account id, runs the per-account projection query for each and copies its values
     * as strings, so numeric columns come back as text. The result carries accounts_loaded = 1 in
     * its extras and is registered on accountsUiUri. A null id cursor returns null.
     */
    private Cursor queryUiAccounts(final String[] uiAccountsProjection) {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        MatrixCursorWithExtra c;

        final Cursor idCursor = db.rawQuery("select _id from Account", new String[0]);
        if (idCursor != null) {
            try {
                Bundle extras = new Bundle();
                extras.putInt("accounts_loaded", 1);
                c = new MatrixCursorWithExtra(uiAccountsProjection, idCursor.getCount(), extras);

                Object[] row = new Object[uiAccountsProjection.length];
                Cursor accountValuesCursor;

                while (idCursor.moveToNext()) {
                    String accountId = idCursor.getString(0);
                    accountValuesCursor = db.rawQuery(buildAccountQuery(uiAccountsProjection, accountId), new String[] { accountId });
                    // An account whose query yields no cursor or no row is left out of the list.
                    if (accountValuesCursor == null) {
                        continue;
                    }
                    try {
                        if (accountValuesCursor.moveToFirst()) {
                            for (int i = 0; i < uiAccountsProjection.length; ++i) {
                                row[i] = accountValuesCursor.getString(i);
                            }
                            c.addRow(row);
                        }
                    }
                    finally {
                        accountValuesCursor.close();
                    }
                }
            }
            finally {
                idCursor.close();
            }
        }
        else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallingMethod());
            c = null;
        }
        if (c != null) {
            c.setNotificationUri(context.getContentResolver(), accountsUiUri);
        }
        return c;
    }

    private static String buildContentUri(final String path, final String id) {
        return "content://" + EmailContent.AUTHORITY + "/" + path + "/" + id;
    }

    /**
     * For example, ("settings", "5") gives the ui base URI with path settings and the query
     * account=5.
     */
    private static String buildUiUriString(String path, String accountId) {
        return uiBaseUri.buildUpon().appendPath(path).appendQueryParameter("account", accountId).build().toString();
    }

    /**
     * Works as buildUiUriString does but on the email2 base URI; it is used for the compose URI.
     */
    private static String buildUiEmail2UriString(String path, String accountId) {
        return uiEmail2BaseUri.buildUpon().appendPath(path).appendQueryParameter("account", accountId).build().toString();
    }

    // SQL expression that builds a content uri from a column value
    private static String buildUriColumnExpression(String path, String column) {
        // The result is SQL, e.g. ("uifolders", "_id") yields a quoted prefix joined to _id with
        // ||, so each row gets its own URI ending in its id.
        return "'content://" + EmailContent.AUTHORITY + "/" + path + "/' || " + column;
    }

    /**
     * Shortcut for URIs that end in the row's _id.
     */
    private static String buildUriExpression(String path) {
        return buildUriColumnExpression(path, "_id");
    }

    // Builds the SELECT statement for one account row of the UI projection
    private String buildAccountQuery(final String[] uiProjection, final String accountIdString) {
        // values collects constants for requested columns that the table cannot provide, and
        // buildProjection prefers them over the column map. A value starting with @ is raw SQL;
        // any other value is quoted as a literal.
        ContentValues values = new ContentValues();
        long accountId = Long.parseLong(accountIdString);
        Context context = getContext();
        Set<String> columns = ImmutableSet.copyOf(uiProjection);
        // Each value is computed only when the projection asks for its column.
        if (columns.contains("capabilities")) {
            values.put("capabilities", Integer.valueOf(getCapabilities(context, accountId)));
        }
        if (columns.contains("accountSettingsIntentUri")) {
            values.put("accountSettingsIntentUri", buildUiUriString("settings", accountIdString));
        }
        if (columns.contains("composeUri")) {
            values.put("composeUri", buildUiEmail2UriString("compose", accountIdString));
        }
        if (columns.contains("mimeType")) {
            values.put("mimeType", mimeType);
        }
        if (columns.contains("color")) {
            values.put("color", colorExpression);
        }
        CertificateCheckResult preferences = CertificateCheckResult.getInstance(getContext());
        AccountSettingsRegistry settings = AccountSettingsRegistry.getInstance(getContext());
        boolean hasConfirmDelete = columns.contains("confirm_delete");
        String confirmSendValue = "1";
        if (hasConfirmDelete) {
            // Booleans become the strings 1 or 0 and are emitted as quoted literals.
            values.put("confirm_delete", preferences.getConfirmDelete() ? "1" : "0");
        }
        if (columns.contains("confirm_send")) {
            values.put("confirm_send", !preferences.getConfirmSend() ? "0" : confirmSendValue);
        }
        if (columns.contains("swipe")) {
            values.put("swipe", Integer.valueOf(settings.getSwipe(false)));
        }
        if (columns.contains("conversation_list_icon")) {
            values.put("conversation_list_icon", Integer.valueOf(getConversationListIcon(settings)));
        }
        if (columns.contains("conversation_list_attachment_previews")) {
            values.put("conversation_list_attachment_previews", "0");
        }
        if (columns.contains("auto_advance")) {
            values.put("auto_advance", Integer.valueOf(autoAdvanceValue(preferences.getAutoAdvance())));
        }
        if (columns.contains("message_text_size")) {
            values.put("message_text_size", Integer.valueOf(messageTextSizeValue(preferences.getMessageTextSize())));
        }
        if (columns.contains("priority_inbox_arrows_enabled")) {
            values.put("priority_inbox_arrows_enabled", "0");
        }
        EmailServiceUtils.EmailServiceInfo info;
        // Service info is fetched once for setup_intent_uri and reused for type when both are
        // requested. setup_intent_uri is left out unless the service offers setup, and then falls
        // back to NULL because the map has no entry for it.
        if (columns.contains("setup_intent_uri")) {
            info = EmailServiceUtils.getServiceInfoForAccount(context, accountId);
            if (info != null && info.offerSetup) {
                values.put("setup_intent_uri", buildUiUriString("setup", accountIdString));
            }
        }
        else {
            info = null;
        }
        if (columns.contains("type")) {
            if (info == null) {
                info = EmailServiceUtils.getServiceInfoForAccount(context, accountId);
            }
            // Without service info, the account type is reported as unknown.
            values.put("type", info != null ? info.accountType : "unknown");
        }
        if (columns.contains("syncAuthority")) {
            values.put("syncAuthority", EmailContent.AUTHORITY);
        }
        if (columns.contains("quickResponseUri")) {
            values.put("quickResponseUri", buildContentUri("quickresponse/account", accountIdString));
        }
        if (columns.contains("reply_behavior")) {
            values.put("reply_behavior", Integer.valueOf(settings.isReplyAll() ? 1 : 0));
        }
        // The generated statement ends in WHERE _id=?, so callers must bind the account id as its
        // only argument.
        return buildProjection(getAccountListMap(getContext()), uiProjection, values).append(" FROM Account WHERE _id=?").toString();
    }

    /**
     * Emits one SELECT item per projection column, in order: a constant from defaultValues, else
     * the map's expression, else NULL. For example, [mimeType, foo] with mimeType in defaultValues
     * and foo in neither gives SELECT 'value' AS "mimeType",NULL AS "foo". A null constant also
     * becomes NULL.
     */
    private static StringBuilder buildProjection(final ProjectionMap map, final String[] uiProjection, final ContentValues defaultValues) {
        String uiValue;
        boolean first = true;
        final StringBuilder columns = new StringBuilder("SELECT ");
        for (String column : uiProjection) {
            if (first) {
                first = false;
            }
            else {
                columns.append(',');
            }
            if (defaultValues.containsKey(column)) {
                final String columnValue = defaultValues.getAsString(column);
                if (columnValue == null) {
                    uiValue = "NULL AS " + quoteIdentifier(column);
                }
                else {
                    if (columnValue.startsWith("@")) {
                        uiValue = columnValue.substring(1) + " AS " + quoteIdentifier(column);
                    }
                    else {
                        uiValue = "'" + columnValue + "' AS " + quoteIdentifier(column);
                    }
                }
            }
            else {
                uiValue = map.get(column);
                if (uiValue == null) {
                    uiValue = "NULL AS " + quoteIdentifier(column);
                }
            }
            columns.append(uiValue);
        }
        return columns;
    }

    /**
     * Doubles any embedded double quote, e.g. a"b becomes "a""b".
     */
    private static String quoteIdentifier(final String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Built once and cached in a static field. URI columns are SQL expressions on _id, undoUri is
     * a quoted constant, and the numeric entries are literal SQL values.
     */
    private static ProjectionMap getAccountListMap(Context context) {
        if (defaultColumnMap == null) {
            AccountSettingsRegistry.getInstance(context);
            defaultColumnMap = ProjectionMap.builder()
                    .add("_id", "_id")
                    .add("folderListUri", buildUriExpression("uifolders"))
                    .add("fullFolderListUri", buildUriExpression("uifullfolders"))
                    .add("allFolderListUri", buildUriExpression("uiallfolders"))
                    .add("name", "displayName")
                    .add("accountManagerName", "emailAddress")
                    .add("senderName", "senderName")
                    .add("undoUri", "'content://" + EmailContent.AUTHORITY + "/uiundo'")
                    .add("accountUri", buildUriExpression("uiaccount"))
                    .add("searchUri", buildUriExpression("uisearch"))
                    .add("providerVersion", "1")
                    .add("syncStatus", "0")
                    .add("recentFolderListUri", buildUriExpression("uirecentfolders"))
                    .add("defaultRecentFolderListUri", buildUriExpression("uidefaultrecentfolders"))
                    .add("signature", "signature")
                    .add("hardware_signature", "hardware_signature")
                    .add("carrier_signature", "carrier_signature")
                    .add("snap_headers", Integer.toString(0))
                    .add("confirm_archive", "0")
                    .add("conversation_view_mode", Integer.toString(-1))
                    .add("veiled_address_pattern", null)
                    .add("replySignature", "replySignature")
                    .build();
        }
        return defaultColumnMap;
    }

    /**
     * Returns 1 when sender images are shown, otherwise 2.
     */
    private static int getConversationListIcon(AccountSettingsRegistry settings) {
        return settings.showsSenderImages() ? 1 : 2;
    }

    /**
     * Removes every periodic sync of the account for the given authority; iterating over a copy
     * keeps the loop independent of any change that removal makes to the system's list.
     */
    private static void cancelPeriodicSyncs(Context context, android.accounts.Account account, String type) {
        for (final PeriodicSync sync : new java.util.ArrayList<>(ContentResolver.getPeriodicSyncs(account, type))) {
            DozeAccountSyncHelper.removePeriodicSync(account, type, sync.extras, context);
        }
    }

    /**
     * Schedules a periodic job for the authority, with empty extras and the given period, for the
     * message store's sync component.
     */
    private static void addPeriodicSync(Context context, android.accounts.Account account, String authority, long period) {
        DozeAccountSyncHelper.scheduleAccountSyncJob(account, authority, Bundle.EMPTY, period,
                MessageStore.getSyncComponentName(authority), true, false, context);
    }

    /**
     * Acts only when values carries calendarSyncLookback and the account maps to an Android
     * account. The lookback code is converted to days; a positive result is stored in
     * AccountManager user data together with a changed marker, while zero or less only logs a
     * warning.
     */
    private void updateCalendarSyncLookback(long accountId, ContentValues values) {
        Integer lookback = values.getAsInteger("calendarSyncLookback");
        if (lookback == null) {
            return;
        }
        android.accounts.Account account = getAndroidAccount(accountId);
        if (account == null) {
            return;
        }
        int calendarLookback = EmailServiceUtils.getCalendarLookbackDays(lookback);
        if (calendarLookback > 0) {
            AccountManager manager = AccountManager.get(getContext());
            if (manager != null) {
                manager.setUserData(account, "calendar_sync_lookback", Integer.toString(calendarLookback));
                manager.setUserData(account, "calendar_sync_lookback_changed", "true");
                Logger2.verbose(logTag, "Setting calendar sync lookback for account %d to %d", accountId, lookback);
            }
            else {
                Logger2.warn(logTag, "could not get AccountManager instance");
            }
        }
        else {
            Logger2.warn(logTag, "invalid calendar sync lookback value %d for account %d", lookback, accountId);
        }
    }

    /**
     * Acts only when values carries syncInterval. It cancels the existing periodic syncs for mail,
     * calendar and contacts, then for an interval above 0 adds all three back with the period from
     * getSyncPeriod; 0 or less leaves them cancelled.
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
        Logger2.debug(logTag, "Setting sync interval for account " + accountId + "" + syncInterval + " minutes");
        Context context = getContext();
        cancelPeriodicSyncs(context, account, MessageContract.AUTHORITY);
        cancelPeriodicSyncs(context, account, "com.android.calendar");
        cancelPeriodicSyncs(context, account, "com.android.contacts");
        if (syncInterval.intValue() > 0) {
            long period = EmailServiceUtils.getSyncPeriod(syncInterval.intValue());
            addPeriodicSync(context, account, MessageContract.AUTHORITY, period);
            addPeriodicSync(context, account, "com.android.calendar", period);
            addPeriodicSync(context, account, "com.android.contacts", period);
        }
    }

    /** The ui uri of an item: content://ui.email.garrobex.com/PATH/ID. */
    public static Uri uiUri(String path, long id) {
        // For example, ("uiaccount", 5) gives the ui base URI with path uiaccount/5.
        return uiBaseUri.buildUpon().appendPath(path).appendPath(Long.toString(id)).build();
    }

    /**
     * Returns null when the account row does not exist or toAndroidAccount fails.
     */
    private android.accounts.Account getAndroidAccount(long accountId) {
        Context context = getContext();
        Account account = Account.restoreAccount(context, accountId);
        if (account == null) {
            return null;
        } else {
            return toAndroidAccount(context, account.emailAddress, account.getHostAddress(context));
        }
    }

    /**
     * Pairs the email address with the account type of the service for protocol; any exception,
     * including one from a service that is not found, yields null.
     */
    public static android.accounts.Account toAndroidAccount(Context context, String emailAddress, String protocol) {
        try {
            EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(context, protocol);
            return new android.accounts.Account(emailAddress, info.accountType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a fixed capability mask by protocol: IMAP, POP3, or EAS split at version 12.0, with
     * 2.5 assumed when the version is absent or cannot be parsed. For example, version 14.1 gives
     * 1066081 and version abc gives 1065985. Known protocols get 0x800000 added by OR, while an
     * absent account or an unknown protocol returns 0 without it.
     */
    private static int getCapabilities(Context context, long accountId) {
        Account account = Account.restoreAccount(context, accountId);
        if (account == null) {
            Logger2.debug(logTag, "Account %d not found during getCapabilities", accountId);
            return 0;
        }
        String protocol = account.getHostAddress(context);
        int imapProtocol = ResourceIds.protocol_imap;
        int capabilities;
        if (!TextUtils.equals(context.getString(imapProtocol), protocol) && !TextUtils.equals(context.getString(imapProtocol), protocol)) {
            if (TextUtils.equals(context.getString(ResourceIds.protocol_pop3), protocol)) {
                capabilities = 1064960;
            }
            else {
                if (!TextUtils.equals(context.getString(ResourceIds.protocol_eas), protocol)) {
                    Logger2.warn(logTag, "Unknown protocol for account %d", accountId);
                    return 0;
                }
                String protocolVersion = account.protocolVersion;
                double version = 2.5;
                if (protocolVersion != null) {
                    try {
                        version = Double.parseDouble(protocolVersion);
                    } catch (NumberFormatException e) {
                        // Keep the default version
                    }
                }
                if (version >= 12.0) {
                    capabilities = 1066081;
                }
                else {
                    capabilities = 1065985;
                }
            }
        }
        else {
            capabilities = 1065025;
        }
        Logger2.debug(logTag, "getCapabilities() for %d (protocol %s): 0x%08x %s", accountId, protocol, capabilities,
                bitsToString(capabilities));
        return capabilities | 0x800000;
    }

    /**
     * Only the account routes have a notifier URI; every other match returns null.
     */
    private static Uri notifierUriFor(int match) {
        switch (match) {
            case 0:
            case 1:
                return Account.secureAccountUri;
            default:
                return null;
        }
    }

    /**
     * Maps the stored setting to the UI value: 0 to 2, 1 to 1, and anything else to 3.
     */
    private static int autoAdvanceValue(final int autoAdvanceBehavior) {
        final int value;
        switch (autoAdvanceBehavior) {
            case 0:
                value = 2;
                break;
            case 1:
                value = 1;
                break;
            default:
                value = 3;
                break;
        }
        return value;
    }

    /**
     * Maps settings 0 to 4 onto -2 to 2, e.g. 4 gives 2; 2 and any value not listed give 0.
     */
    private static int messageTextSizeValue(final int messageTextSizeSetting) {
        final int value;
        switch (messageTextSizeSetting) {
            case 0:
                value = -2;
                break;
            case 1:
                value = -1;
                break;
            case 3:
                value = 1;
                break;
            case 4:
                value = 2;
                break;
            default:
                value = 0;
        }
        return value;
    }

    /**
     * Lists the positions of set bits for logging, e.g. 5 gives " 0 2 "; all 32 positions are
     * checked, so negative values are handled too.
     */
    private static String bitsToString(int bits) {
        StringBuilder sb = new StringBuilder(" ");
        for (int i = 0; i < 32; ++i) {
            if ((bits & 1) != 0) {
                sb.append(i);
                sb.append(" ");
            }
            bits >>= 1;
        }
        return sb.toString();
    }
}
