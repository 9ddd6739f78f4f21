/*
 * Exposes an SQLite analytics database through content URIs under the com.garrobex.analytics
 * authority, sending each query, insert, update and delete to a table name or a specialised helper
 * by its UriMatcher code. pimOnCreate registers the URI patterns, initializeDatabaseHelpers
 * creates the one helper that every database accessor shares, and pimShutdown closes and drops
 * that helper. Plain tables go through deleteRows, insertRow, updateRows and queryTable, which
 * wrap writes in a transaction and send change notifications. Contact searches join or
 * full-text-filter tables and then pass the cursor to merger classes. pimCall starts a background
 * reset of priority rules.
 */
package com.garrobex.analytics.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garrobex.pimbase.provider.PimContentProvider;

import common.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import analytics.provider.BlacklistTable;
import analytics.provider.ComponentUseTable;
import analytics.provider.ContactPhotoMerger;
import analytics.provider.ContactsTable;
import analytics.provider.CustomNotificationTable;
import analytics.provider.MeetingHistoryTable;
import analytics.provider.UserCreatedRuleTable;
import dorrorel.ComponentUseSet;
import dorrorel.RecentContactSet;
import mail.queue.MessageQueueInserter;
import app.contacts.RecentContactsMerger;

public class AnalyticsContentProvider extends PimContentProvider {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String logTag = "AnalyticsCP";

    /**
     * Match codes returned by uriMatcher. They only need to be distinct; the codes for contact
     * URIs sit below 100, and the others are spaced by hundreds.
     */
    private static final int CONTACTS_TABLE = 0;
    private static final int CONTACT = 1;
    private static final int CONTACTS_RECENTS_TABLE = 2;
    private static final int RECENTS_FILTER_BY_NAME = 3;
    private static final int RECENTS_LOOKUP_BY_ADDRESS = 4;
    private static final int COMPONENT_USE_TABLE = 100;
    private static final int USER_CREATED_RULE_TABLE = 200;
    private static final int MESSAGES_TO_PROCESS_TABLE = 300;
    private static final int EMAIL_BLACKLIST_TABLE = 400;
    private static final int CUSTOM_NOTIFICATION_TABLE = 500;
    private static final int SUGGESTED_CONTACTS = 600;
    private static final int MEETING_HISTORY_TABLE = 700;

    /**
     * Static, so every provider instance shares it. registerUris fills it during pimOnCreate, and
     * until then every URI yields NO_MATCH, which falls into each dispatcher's default branch.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Fixed columns read from RecentContactView by the name and address searches. The caller's
     * projection is not used in that SQL; it is passed to the merger instead.
     */
    private static final String[] contactColumns = new String[] {
            "display_name", "address", "address_category",
            "dorrorel_score", "blacklisted" };

    /**
     * Used by queryContacts to translate public column names into SQL expressions over the joined
     * tables. For example, contact_name becomes "display_name AS contact_name".
     */
    private static HashMap<String, String> projectionMap = new HashMap<String, String>();

    /**
     * Volatile so that a helper set by initializeDatabaseHelpers, or cleared by pimShutdown, is
     * seen by threads that later call the database accessors.
     */
    private volatile AnalyticsDatabase.DatabaseHelper databaseHelper;

    static {
        projectionMap.put("action", "action");
        projectionMap.put("mime_type", "mime_type");
        projectionMap.put("component", "component");
        projectionMap.put("account_id", "account_id");
        projectionMap.put("contact_id", "contact_id");
        projectionMap.put("account_mime_type", "account_mime_type");

        // map to contact table names
        projectionMap.put("contact_name", "display_name AS contact_name");
        projectionMap.put("contact_address", "address AS contact_address");
        projectionMap.put("contact_category", "address_category AS contact_category");
        // Selects a literal NULL so the column exists in the result even though no joined table
        // has it.
        projectionMap.put("photo_thumbnail_uri", "NULL AS photo_thumbnail_uri");
        projectionMap.put("dorrorel_score", "dorrorel_score");
    }

    /**
     * Runs the delete in a transaction. When recordId is set, whereWithId combines it with the
     * caller's where clause. A null tableName, as from an unmatched URI, deletes nothing and
     * returns 0. notifierUri fires only when the delete statement completes, but every URI in uris
     * is notified in all cases, even when nothing was deleted or the delete failed.
     */
    private int deleteRows(String tableName, String recordId, String where, String[] whereValues,
                           Uri notifierUri, ArrayList<Uri> uris) {
        int rowCount = 0;
        if (tableName != null) {
            SQLiteDatabase reconDB = this.getWritableDatabase();

            try {
                reconDB.beginTransaction();
                // do the delete but dont yet commit
                rowCount = reconDB.delete(tableName, recordId == null ? where
                        : PimContentProvider.whereWithId(recordId, where), whereValues);

                // we can commit the change to disk
                reconDB.setTransactionSuccessful();

                if(notifierUri != null) {
                    getContext().getContentResolver().notifyChange(notifierUri, null);
                }
            } catch (SQLException e) {
                // The exception is logged and not rethrown, so the caller gets a count of 0.
                AppLogger.info(logTag, "delete failed %s", e);
            } finally {
                reconDB.endTransaction();
            }
        }

        for(Uri uri_ : uris) {
            getContext().getContentResolver().notifyChange(uri_, null);
        }

        return rowCount;
    }

    /**
     * Runs the insert in a transaction and returns contentUri with the new row id appended, so id
     * 42 gives contentUri/42. insert reports failure as -1, which makes the result null. A null
     * tableName or contentUri skips the insert and returns contentUri unchanged, which is null for
     * unmatched URIs. The "foo" argument is the column SQLite sets to NULL when values is empty.
     */
    private Uri insertRow(String tableName, Uri contentUri, ContentValues values,
                          Uri notifierUri, ArrayList<Uri> uris) {

        if(tableName != null && contentUri != null) {
            SQLiteDatabase reconDB = this.getWritableDatabase();

            try {
                reconDB.beginTransaction();
                // do the insert but dont yet commit
                long rowId = reconDB.insert(tableName, "foo", values);

                // we can commit the change to disk
                reconDB.setTransactionSuccessful();

                if (rowId != -1) {
                    contentUri = ContentUris.withAppendedId(contentUri, rowId);

                    if(notifierUri != null) {
                        getContext().getContentResolver().notifyChange(notifierUri, null);
                    }
                } else {
                    contentUri = null;
                }
            } catch (SQLException e) {
                // If insert throws, contentUri is never replaced, so the caller gets the base
                // table URI with no id rather than null.
                AppLogger.info(logTag, "insert failed %s", e);
            } finally {
                reconDB.endTransaction();
            }
        }

        for(Uri uri_ : uris) {
            getContext().getContentResolver().notifyChange(uri_, null);
        }

        return contentUri;
    }

    /**
     * Returns null when tableName is null or the query throws. The notification URI is attached
     * only when there is both a cursor and a URI, so the cursor is told when that URI changes.
     */
    private Cursor queryTable(String tableName, String[] projection, String selection, String[] selectionArgs,
                              String sortOrder, Uri notifyUri) {
        Cursor cursor = null;

        if(tableName != null) {
            SQLiteDatabase db = getWritableDatabase();

            try {
                cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            } catch (SQLException e) {
                AppLogger.info(logTag, "query failed %s", e);
            }
        }

        if(notifyUri != null && cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }

        return cursor;
    }

    /**
     * Same transaction pattern as deleteRows, but with a single notifyUri and no extra list. It
     * returns 0 for a null table or when the update throws.
     */
    private int updateRows(String tableName, String recordId, ContentValues values, String where, String[] whereValues, Uri notifyUri) {
        int rowCount = 0;

        if(tableName != null) {
            SQLiteDatabase reconDB = this.getWritableDatabase();

            try {
                reconDB.beginTransaction();

                // do the udpate but dont yet commit
                rowCount = reconDB.update(tableName, values, recordId == null ? where
                        : PimContentProvider.whereWithId(recordId, where), whereValues);

                // data is now available, we can commit the change
                // to disk
                reconDB.setTransactionSuccessful();

                if(notifyUri != null) {
                    getContext().getContentResolver().notifyChange(notifyUri, null);
                }
            } catch (SQLException e) {
                AppLogger.info(logTag, "update failed %s", e);
            } finally {
                reconDB.endTransaction();
            }
        }

        return rowCount;
    }

    /**
     * Returns -1 when the name is null, the parameter is absent or the value is not an integer.
     * For example, "?blacklistFilter=3" gives 3 and "?blacklistFilter=x" gives -1, so an explicit
     * -1 looks the same as a missing value.
     */
    private int getIntParam(Uri uri, String parameterName) {
        if (parameterName == null) {
            return -1;
        }

        String value = null;
        int result = -1;
        try {
            value = uri.getQueryParameter(parameterName);
            if (value != null) {
                result = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            AppLogger.warn(logTag, "Invalid query parameter value set");
        }
        return result;
    }

    /**
     * Same contract as getIntParam, parsed as a long; callers get -1 for a missing account_id.
     */
    private long getLongParam(Uri uri, String parameterName) {
        if (parameterName == null) {
            return -1;
        }

        String value = null;
        long result = -1L;
        try {
            value = uri.getQueryParameter(parameterName);
            if (value != null) {
                result = Long.parseLong(value);
            }
        } catch (NumberFormatException e) {
            AppLogger.warn(logTag, "Invalid query parameter value set");
        }
        return result;
    }

    /**
     * Returns every value of a repeated parameter, so "?addresses=a&addresses=b" gives [a, b].
     * Android returns an empty list when the parameter is absent.
     */
    private List<String> getListParam(Uri uri, String parameterName) {
        if (parameterName == null) {
            return null;
        }

        return uri.getQueryParameters(parameterName);
    }

    private void registerUris() {
        // Synchronized on the shared static matcher. "#" matches only digits and "*" matches any
        // single segment, so contact/recent reaches CONTACTS_RECENTS_TABLE, not CONTACT. Both
        // message/unprocessed forms map to the same code.
        synchronized (uriMatcher) {
            uriMatcher.addURI("com.garrobex.analytics", "contact", CONTACTS_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "contact/#", CONTACT);
            uriMatcher.addURI("com.garrobex.analytics", "contact/recent", CONTACTS_RECENTS_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "contact/recent/filter/email/*", RECENTS_FILTER_BY_NAME);
            uriMatcher.addURI("com.garrobex.analytics", "contact/recent/lookup/email/*", RECENTS_LOOKUP_BY_ADDRESS);
            uriMatcher.addURI("com.garrobex.analytics", "componentuse", COMPONENT_USE_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "usercreatedrule", USER_CREATED_RULE_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "message/unprocessed", MESSAGES_TO_PROCESS_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "message/unprocessed/*", MESSAGES_TO_PROCESS_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "blacklist", EMAIL_BLACKLIST_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "customnotification", CUSTOM_NOTIFICATION_TABLE);
            uriMatcher.addURI("com.garrobex.analytics", "suggest", SUGGESTED_CONTACTS);
            uriMatcher.addURI("com.garrobex.analytics", "meetinghistory", MEETING_HISTORY_TABLE);
        }
    }

    /**
     * Left-joins ComponentUse to AnalyticsContact on contact_id = _id, so ComponentUse rows with
     * no contact still appear. A filter value of 3 adds a second left join to EmailBlacklist on
     * address = email and keeps only rows with no blacklist entry. Any other value, including -1
     * for an absent parameter, applies no blacklist filtering.
     */
    private Cursor queryContacts(String[] projection, String selection, String[] selectionArgs,
                                 String sortOrder, int isBlacklisted) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String tableView = null;

        // a filter value of 3 excludes blacklisted addresses
        if (isBlacklisted == 3) {
            tableView = String.format("(%s t1 LEFT OUTER JOIN %s t2 ON t1.%s = t2.%s)" +
                            " as t3 LEFT OUTER JOIN %s t4 On t3.%s = t4.%s",
                    "ComponentUse",
                    "AnalyticsContact",
                    "contact_id",
                    "_id",
                    "EmailBlacklist",
                    "address",
                    "email");
        } else {
            tableView = String.format("%s t1 LEFT OUTER JOIN %s t2 ON t1.%s = t2.%s",
                    "ComponentUse",
                    "AnalyticsContact",
                    "contact_id",
                    "_id");
        }

        qb.setTables(tableView);
        qb.setProjectionMap(projectionMap);
        SQLiteDatabase db = getWritableDatabase();

        // normalize query values to match table schema, if querying the component use table and will need to normalize the selection args
        if((ComponentUseTable.selection.equals(selection)) && (selectionArgs != null) && (selectionArgs.length == 2)) {
            // Rewrites the caller's array in place. This happens only when the selection is
            // exactly ComponentUseTable.selection with two arguments, so action and MIME type are
            // compared in their normalised form.
            selectionArgs[0] = ComponentUseSet.normalizeAction(selectionArgs[0]);
            selectionArgs[1] = ComponentUseSet.normalizeMimeType(selectionArgs[1]);
        }

        if (isBlacklisted == 3) {
            String blacklistClause = String.format("t4.%s IS NULL", "email");
            // For example, selection "a = ? OR b = ?" becomes "t4.email IS NULL AND (a = ? OR b =
            // ?)". The parentheses keep the OR from bypassing the blacklist condition.
            selection = selection != null ? blacklistClause + " AND (" + selection + ")" : blacklistClause;
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The photo merger wraps the query cursor; the logged count is that of the merged cursor.
        Cursor mc = ContactPhotoMerger.withContactPhotos(getContext(), c, projection);
        AppLogger.verbose(logTag, "query result row count=%d", mc.getCount());
        return mc;
    }

    /**
     * DISTINCT query over message_id and account_id only. The caller's projection and sort order
     * are not used, and no notification URI is attached.
     */
    private Cursor queryMessagesToProcess(String where, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        return db.query(true, "MessageToProcess", new String[] {
                        "message_id",
                        "account_id" },
                where, whereArgs, null, null, null, null, null);
    }

    /**
     * Builds an FTS MATCH expression in which each whitespace-separated token is a prefix term
     * joined by NEAR, so "ann lee" becomes "ann* NEAR lee*". Only the first 100 tokens are used.
     * Matches are restricted to the given address category, taken distinct and grouped by _id from
     * RecentContactView, then passed with the key to RecentContactsMerger.
     */
    private Cursor queryContactsByName(String addressCategory, String key,
                                       String[] projection, String limit, String sortOrder, boolean ignoreAndroidContacts, int isBlacklisted) {
        StringBuilder selection = new StringBuilder();
        StringBuilder term = new StringBuilder();
        String[] tokens = key.split("\\s+");
        int len = Math.min(tokens.length, 100);
        for (int i = 0; i < len; i++) {
            if (selection.length() > 0) {
                selection.append(" NEAR ");
            }
            selection.append(tokens[i]);
            selection.append('*');
            term.append(tokens[i]);
            term.append(' ');
        }

        // With 150 tokens, the merger gets only the first 100, each followed by a space. With 3
        // tokens, it gets the original key unchanged.
        String realKey = tokens.length >= 100 ? term.toString() : key;
        if (sortOrder == null || sortOrder.isEmpty()) {
            // Without a caller order, the highest dorrorel_score comes first.
            sortOrder = "dorrorel_score" + " DESC";
        }

        // The clause reads "address_category = ? AND _id IN (SELECT docid FROM AnalyticsContactFts
        // WHERE AnalyticsContactFts MATCH ?)". The arguments bind in that order: the category
        // first, then the MATCH expression.
        StringBuilder matchQuery = new StringBuilder();
        matchQuery.append("address_category");
        matchQuery.append(" = ? AND ");
        matchQuery.append("_id");
        matchQuery.append(" IN (SELECT docid FROM ");
        matchQuery.append("AnalyticsContactFts");
        matchQuery.append(" WHERE ");
        matchQuery.append("AnalyticsContactFts");
        matchQuery.append(" MATCH ?)");

        String cols = "_id";
        String table = "RecentContactView";
        SQLiteDatabase db = getWritableDatabase();
        Cursor r = db.query(true, table, contactColumns, matchQuery.toString(),
                new String[] {addressCategory, selection.toString()}, cols, null,
                sortOrder, limit);

        // The merger takes an int, so a null or non-numeric limit becomes -1. The raw string is
        // still what the SQL query receives.
        int limitInt = -1;
        if(limit != null) {
            try {
                limitInt = Integer.parseInt(limit);
            } catch (NumberFormatException e) { }
        }

        return RecentContactsMerger.mergeByEmailFilter(getContext(), r, realKey, projection, limitInt, ignoreAndroidContacts, isBlacklisted);
    }

    /**
     * Exact match on address and category, distinct and grouped by _id, with no sort or limit. The
     * argument order here is address first, then category.
     */
    private Cursor queryContactsByAddress(String addressCategory, String address, String[] projection, boolean ignoreAndroidContacts, int isBlacklisted) {
        String cols = "_id";
        String table = "RecentContactView";
        String selection = "address" + " = ? AND " + "address_category" +
                " = ?";
        String[] selectionArgs = new String[] {address, addressCategory};
        SQLiteDatabase db = getWritableDatabase();
        Cursor r = db.query(true, table, contactColumns, selection, selectionArgs, cols, null, null, null);
        return RecentContactsMerger.mergeByEmailData(getContext(), r, address, projection, ignoreAndroidContacts, isBlacklisted);
    }

    @Override
    protected void closeAllDatabases() {
        if(databaseHelper != null) {
            databaseHelper.close();
        }
    }

    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(boolean writable) {
        // The same single helper is returned whether a writable or readable helper is requested.
        return new SQLiteOpenHelper[] { databaseHelper };
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        // Throws NullPointerException if called after pimShutdown and before
        // initializeDatabaseHelpers runs again; the same holds for getWritableDatabase.
        return databaseHelper.getReadableDatabase();
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    @Override
    protected void initializeDatabaseHelpers() {
        databaseHelper = new AnalyticsDatabase.DatabaseHelper(getContext(),
                "Analytics.db");
    }

    /**
     * Delegates to FpDatabaseSearcher on the writable database. The URI-derived arguments arrive
     * as -1 or an empty list when their parameters are missing.
     */
    protected Cursor querySuggestions(int suggestType, long accountId,
                                      List<String> addresses, String[] projection) {
        FpDatabaseSearcher searcher = new FpDatabaseSearcher(getContext());
        SQLiteDatabase db = getWritableDatabase();
        return searcher.querySuggestedValues(db, suggestType, accountId, addresses, projection);
    }

    /**
     * Clears treat_as_priority on every rule that has it set to 1, on an AsyncTask worker thread.
     * It receives the database as its first parameter and notifies the rule URI only when the
     * update completes.
     */
    private class ResetRulesTask extends AsyncTask<SQLiteDatabase, Void, Void> {

        @Override
        protected Void doInBackground(SQLiteDatabase... params) {
            SQLiteDatabase rwdb = params[0];
            ContentValues cv = new ContentValues();
            // false is stored as 0, which is why the where clause tests for 1.
            cv.put("treat_as_priority", false);

            try {
                rwdb.beginTransaction();
                rwdb.update("UserCreatedRule", cv, "treat_as_priority" + "=1", null);
                rwdb.setTransactionSuccessful();

                // notify changes
                getContext().getContentResolver().notifyChange(UserCreatedRuleTable.notifierUri, null);

            } catch(SQLException e) {
                AppLogger.info(logTag, "ResetRulesTask failed %s", e);
            } finally {
                rwdb.endTransaction();
            }

            return null;
        }
    }

    @Override
    protected Bundle pimCall(String method, String arg, Bundle extras) {
        if("resetRules".equals(method)) {
            (new ResetRulesTask()).execute(getWritableDatabase());
        }

        return null;
    }

    /**
     * Maps the URI to a table. CONTACT also narrows the delete to the id in the last path segment.
     * URIs not listed here, such as contact/recent or suggest, reach deleteRows with a null table
     * and return 0.
     */
    @Override
    public int pimDelete(Uri uri, String where, String[] whereValues) {
        String tableName = null;
        String recordId = null;
        Uri notifierUri = null;
        ArrayList<Uri> notifierUris = new ArrayList<Uri>();
        int match = uriMatcher.match(uri);

        switch(match)
        {
            case CONTACT: {
                tableName = "AnalyticsContact";
                recordId = uri.getLastPathSegment();
                break;
            }

            case CONTACTS_TABLE: {
                tableName = "AnalyticsContact";
                break;
            }

            case COMPONENT_USE_TABLE: {
                tableName = "ComponentUse";
                break;
            }

            case USER_CREATED_RULE_TABLE: {
                tableName = "UserCreatedRule";
                notifierUri = UserCreatedRuleTable.notifierUri;
                break;
            }

            case MESSAGES_TO_PROCESS_TABLE: {
                tableName = "MessageToProcess";
                break;
            }

            case EMAIL_BLACKLIST_TABLE: {
                tableName = "EmailBlacklist";
                notifierUri = BlacklistTable.notifierUri;
                // Contact queries with blacklistFilter 3 exclude blacklisted addresses, so a
                // blacklist change also changes contact results.
                notifierUris.add(ContactsTable.notifierUri);
                break;
            }

            case CUSTOM_NOTIFICATION_TABLE: {
                tableName = "CustomNotifications";
                notifierUri = CustomNotificationTable.notifierUri;
                break;
            }

            case MEETING_HISTORY_TABLE: {
                tableName = "AnalyticsMeetingHistory";
                notifierUri = MeetingHistoryTable.notifierUri;
                break;
            }

            default: {
                AppLogger.info(logTag, "delete uri not supported");
            }
        }

        return deleteRows(tableName, recordId, where, whereValues, notifierUri, notifierUris);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Recents, component use, unprocessed messages and suggestions go to their own writers and
     * return the request URI unchanged, whatever the outcome, without sending notifications from
     * here. The other matched tables go through insertRow, which returns a row URI or null.
     */
    @Override
    public Uri pimInsert(Uri uri, ContentValues values) {
        String tableName= null;
        Uri notifierUri= null;
        Uri contentUri= null;
        ArrayList<Uri> notifierUris = new ArrayList<Uri>();

        switch(uriMatcher.match(uri))
        {
            // No notifier URI is set, so contact inserts notify nobody.
            case CONTACTS_TABLE: {
                tableName = "AnalyticsContact";
                contentUri = ContactsTable.contentUri;
                break;
            }

            case CONTACTS_RECENTS_TABLE: {
                RecentContactSet.insert(this.getWritableDatabase(), values);
                return uri;
            }

            case COMPONENT_USE_TABLE: {
                ComponentUseSet.insert(this.getWritableDatabase(), null, values);
                return uri;
            }

            case USER_CREATED_RULE_TABLE: {
                tableName= "UserCreatedRule";
                contentUri = UserCreatedRuleTable.contentUri;
                notifierUri = UserCreatedRuleTable.notifierUri;
                break;
            }

            case MESSAGES_TO_PROCESS_TABLE: {
                MessageQueueInserter.insertMessage(this.getWritableDatabase(), values);
                return uri;
            }

            case EMAIL_BLACKLIST_TABLE: {
                tableName= "EmailBlacklist";
                contentUri = BlacklistTable.contentUri;
                notifierUri = BlacklistTable.notifierUri;
                notifierUris.add(ContactsTable.notifierUri);
                break;
            }

            case CUSTOM_NOTIFICATION_TABLE: {
                tableName= "CustomNotifications";
                contentUri = CustomNotificationTable.contentUri;
                notifierUri = CustomNotificationTable.notifierUri;
                break;
            }

            case SUGGESTED_CONTACTS: {
                SuggestedContactsWriter.writeFromValues(this.getWritableDatabase(), values);
                return uri;
            }

            case MEETING_HISTORY_TABLE: {
                tableName = "AnalyticsMeetingHistory";
                contentUri = MeetingHistoryTable.contentUri;
                notifierUri = MeetingHistoryTable.notifierUri;
                break;
            }

            default: {
                AppLogger.info(logTag, "insert uri not supported");
            }
        }

        return insertRow(tableName, contentUri, values, notifierUri, notifierUris);
    }

    @Override
    public boolean pimOnCreate() {
        // Only registers the URI patterns; the database helper is created separately in
        // initializeDatabaseHelpers.
        AppLogger.info(logTag, "AnalyticsContentProvider created");
        registerUris();
        return true;
    }

    /**
     * Match codes either build a cursor directly or only set tableName, and the table case falls
     * through to queryTable. The limit parameter is used only by the name filter.
     */
    @Override
    public Cursor pimQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder) {
        Uri notifierUri= null;
        String tableName= null;
        Cursor cursor = null;

        // A null projection returns null before the URI is even matched, so callers must list
        // their columns.
        if (projection == null) {
            return cursor;
        }

        int match = uriMatcher.match(uri);
        String limit = uri.getQueryParameter("limit");

        switch(match)
        {
            case CONTACTS_TABLE: {
                tableName= "AnalyticsContact";
                break;
            }

            // Reads the view directly, with no notification URI, so the cursor is not told of
            // changes.
            case CONTACTS_RECENTS_TABLE: {
                tableName= "RecentContactView";
                break;
            }

            case COMPONENT_USE_TABLE: {
                cursor = queryContacts(projection, selection, selectionArgs, sortOrder,
                        getIntParam(uri, "blacklistFilter"));
                break;
            }

            case USER_CREATED_RULE_TABLE: {
                tableName = "UserCreatedRule";
                notifierUri = UserCreatedRuleTable.notifierUri;
                break;
            }

            case MESSAGES_TO_PROCESS_TABLE: {
                AppLogger.info(logTag, "Retreive message to process");
                cursor = queryMessagesToProcess(selection, selectionArgs);
                break;
            }

            case EMAIL_BLACKLIST_TABLE: {
                tableName = "EmailBlacklist";
                notifierUri = BlacklistTable.notifierUri;
                break;
            }

            case CUSTOM_NOTIFICATION_TABLE: {
                tableName= "CustomNotifications";
                notifierUri = CustomNotificationTable.notifierUri;
                break;
            }

            case SUGGESTED_CONTACTS: {
                cursor = querySuggestions(getIntParam(uri, "suggest_type"),
                        getLongParam(uri, "account_id"),
                        getListParam(uri, "addresses"), projection);
                break;
            }

            case MEETING_HISTORY_TABLE: {
                tableName = "AnalyticsMeetingHistory";
                notifierUri = MeetingHistoryTable.notifierUri;
                break;
            }

            case RECENTS_FILTER_BY_NAME: {
                // Only a noAndroidContacts value of 1 sets the flag; a missing or non-numeric
                // value gives -1, which is false. The last path segment, already decoded, is the
                // search key.
                boolean ignoreAndroidContacts = (getIntParam(uri, "noAndroidContacts") == 1);
                int isBlacklisted = getIntParam(uri, "blacklistFilter");
                cursor = queryContactsByName("email", uri.getLastPathSegment(),
                        projection, limit, sortOrder, ignoreAndroidContacts, isBlacklisted);
                break;
            }

            case RECENTS_LOOKUP_BY_ADDRESS: {
                boolean ignoreAndroidContacts = (getIntParam(uri, "noAndroidContacts") == 1);
                int isBlacklisted = getIntParam(uri, "blacklistFilter");
                cursor = queryContactsByAddress("email", uri.getLastPathSegment(),
                        projection, ignoreAndroidContacts, isBlacklisted);
                break;
            }

            default: {
                AppLogger.info(logTag, "query uri not supported");
            }
        }

        // Reached for table-only cases, and also for unmatched URIs or helpers that returned null.
        // With a null tableName, queryTable returns null.
        if(cursor == null) {
            cursor = queryTable(tableName, projection, selection, selectionArgs, sortOrder,
                    notifierUri);
        }

        return cursor;
    }

    @Override
    public void pimShutdown() {
        // After this, the database accessors throw until initializeDatabaseHelpers runs again.
        closeAllDatabases();
        databaseHelper = null;
    }

    @Override
    public int pimUpdate(Uri uri, ContentValues values, String where, String[] whereValues) {
        // Blacklist, recents, unprocessed messages and suggestions are not updatable here. Like
        // unmatched URIs, they reach updateRows with a null table and return 0. Contact and
        // component-use updates send no notification, and CONTACT restricts the update to the id
        // in the last path segment.
        int rowCount = 0;
        String tableName = null;
        String recordId = null;
        Uri notifierUri= null;

        switch(uriMatcher.match(uri))
        {
            case CONTACTS_TABLE: {
                tableName = "AnalyticsContact";
                break;
            }

            case CONTACT: {
                recordId = uri.getLastPathSegment();
                tableName = "AnalyticsContact";
                break;
            }

            case COMPONENT_USE_TABLE: {
                tableName = "ComponentUse";
                break;
            }

            case CUSTOM_NOTIFICATION_TABLE: {
                tableName= "CustomNotifications";
                notifierUri = CustomNotificationTable.notifierUri;
                break;
            }

            case USER_CREATED_RULE_TABLE: {
                tableName = "UserCreatedRule";
                notifierUri = UserCreatedRuleTable.notifierUri;
                break;
            }

            case MEETING_HISTORY_TABLE: {
                tableName = "AnalyticsMeetingHistory";
                notifierUri = MeetingHistoryTable.notifierUri;
                break;
            }

            default: {
                AppLogger.info(logTag, "update uri not supported");
            }
        }

        rowCount = updateRows(tableName, recordId, values, where, whereValues, notifierUri);
        return rowCount;
    }
}
