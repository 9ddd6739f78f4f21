/*
 * Keeps static per-account caches over the message database and the account and attribute
 * providers, and maintains the local Account table. Trash (type 5) and search (type 22) folder ids
 * live in lazily created maps that the ensure methods fill from Folder rows, each guarded by its
 * own lock; a null map means not yet loaded. isIMAPAccount fills the inbox and All-mail id maps
 * from the account subtype and the account's type 1 and type 4 folders. getInboxFolderId and
 * labelGmailMessagesForAllAccounts then read those maps, the latter to mark duplicate Gmail
 * messages in batched transactions. A per-account social flag is read from the attribute provider,
 * cached, and dropped when accounts are deleted.
 */
package com.garrobex.message.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.LongSparseArray;

import app.calllog.AccountUtilities;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.common.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountCache {

    private static final String TAG = "MessageProvider";

    /**
     * Per-account inbox folder id. A key that is present means the account was already checked; -1
     * marks an account not handled as Gmail IMAP, so isIMAPAccount can answer from here without a
     * provider lookup.
     */
    private static HashMap<Long,Integer> inboxFolderIds =
            new HashMap<Long,Integer>();
    /**
     * Per-account id of the type 4 folder, set only when a Gmail account was detected, -1 when the
     * two-row check ran without finding Gmail, and left unset when the row count was not two or
     * the query failed.
     */
    private static HashMap<Long,Integer> allMailFolderIds =
            new HashMap<Long,Integer>();
    /**
     * Account id to search folder ids. Null until getSearchFolders first creates it;
     * isSearchFoldersLoaded treats any non-null map as loaded, even an empty one.
     */
    static ConcurrentHashMap<Long, ArrayList<Long>> searchFolders;
    /**
     * Same scheme as searchFolders, for trash folders.
     */
    static ConcurrentHashMap<Long, ArrayList<Long>> trashFolders;
    /**
     * Each lock guards one cache: trashLock the trash map and its lists, searchLock the search map
     * and its lists, socialLock the social cache. The per-account lists are plain ArrayLists and
     * are only read or changed while the matching lock is held.
     */
    private static final Object trashLock = new Object();
    private static final Object searchLock = new Object();
    private static final Object socialLock = new Object();
    /**
     * Account id to whether the account has a social setting; read and written only under
     * socialLock.
     */
    static LongSparseArray<Boolean> socialAccountCache = new LongSparseArray<Boolean>();

    /**
     * Column 0 is the folder _id and column 1 its account_id; both loaders read them by these
     * positions.
     */
    private static final String FOLDER_ID_ACCOUNT_PROJECTION[] = new String[] {"_id",
            "account_id"};

    /**
     * Adds every type 5 folder row to the trash cache. ensureTrashFoldersLoaded runs this under
     * trashLock, and addTrashFolder takes the same lock again, which Java monitors allow because
     * they are reentrant.
     */
    static void loadTrashFolders(SQLiteDatabase db) {
        try(Cursor folderCursor = db.query("Folder",
                FOLDER_ID_ACCOUNT_PROJECTION, "type = 5", null, null, null, null)) {
            if (folderCursor != null) {
                while (folderCursor.moveToNext()) {
                    long accountid = folderCursor.getLong(1);
                    long folderid = folderCursor.getLong(0);
                    addTrashFolder(accountid, folderid);
                }
            }
        }
        Logger2.info(TAG, "TFC loadTrashFoldersForAllAccounts complete");
    }

    /**
     * Requires a cursor with at least one row, since the do-while reads the first row without
     * checking moveToFirst; loadGmailFolderIds only calls it with exactly two rows. Only the type
     * 4 row decides Gmail, by its remote id prefix. Example: rows (_id 7, type 1) and (_id 9, type
     * 4, remote id "[Gmail]/All Mail") store inbox 7 and All mail 9 and return true; a type 4 row
     * with any other remote id stores -1 in both maps and returns false. The cursor is closed
     * here.
     */
    private static boolean cacheGmailFolderIds(Long accId, Cursor cursor) {
        // set these to -1 until actual value found
        int inboxId = -1;
        int trashId = -1;

        int returnValue = 0;
        int noValue = -1;

        int indexId = cursor.getColumnIndex("_id");
        int indexRemoteId = cursor.getColumnIndex("remote_id");
        int indexType = cursor.getColumnIndex("type");

        //specially handle Gmail
        // Gmail accounts have 2 folder rows, one for the inbox
        // and another for the "All mail" folder whose remote id
        // starts with "[Gmail]/". Using the remote id here to detect
        // a gmail account.
        cursor.moveToFirst();
        boolean isGmailAccount = false;
        do {
            final int folderId = cursor.getInt(indexId);
            final int folderType = cursor.getInt(indexType);
            final String remoteId = cursor.getString(indexRemoteId);
            if (folderType == 1) {
                inboxId = folderId;
            } else if (folderType == 4) {
                trashId = folderId;
                isGmailAccount = remoteId != null && remoteId.startsWith("[Gmail]/");
            }
        } while (cursor.moveToNext());

        try {
            cursor.close();
        } catch (Exception e) {
            Logger2.errorWithThrowable(TAG, e, "Failed to close folder cursor");
        }

        if (isGmailAccount) {
            returnValue = 1;
            inboxFolderIds.put(accId, inboxId);
            allMailFolderIds.put(accId, trashId);
        } else {
            returnValue = 0;
            inboxFolderIds.put(accId, noValue);
            allMailFolderIds.put(accId, noValue);
        }

        return (returnValue == 1);
    }

    /**
     * Queries the account's type 1 and type 4 folders and hands a two-row result to
     * cacheGmailFolderIds. Every path, including an exception, leaves an inboxFolderIds entry, so
     * isIMAPAccount does not repeat this query for the account.
     */
    private static boolean loadGmailFolderIds(Long accountId,
                                              SQLiteDatabase db) {
        Cursor cursor = null;
        boolean returnValue = false;
        int noValue = -1;
        try {
            cursor = db.query("Folder",
                    AccountCache.FOLDER_DETAIL_PROJECTION,
                    AccountCache.FOLDER_PROJECTION_WHERE,
                    AccountCache.buildFolderQueryArgs(accountId), null, null, null,
                    null);

            // Only an account with exactly two inbox-or-All-mail rows can be Gmail. Any other
            // count, or a failed query, stores -1 for the inbox, which isIMAPAccount then reads
            // as a cached false. allMailFolderIds stays unset in these cases.
            if (cursor.getCount() != 2) {
                cursor.close();
                inboxFolderIds.put(accountId, noValue);

                returnValue = false;
            } else {
                //this may be a gmail account
                returnValue = cacheGmailFolderIds(accountId, cursor);
            }
        } catch (Exception iae) {
            Logger2.errorWithThrowable(TAG, iae, "Folder query exception for Gmail special handling");
            inboxFolderIds.put(accountId, noValue);
            returnValue = false;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger2.errorWithThrowable(TAG, e, "Failed to close folder cursor");
            }
        }
        return returnValue;
    }

    /**
     * Only the social flag is dropped; the account's trash, search, inbox and All-mail entries
     * stay in their caches.
     */
    static void removeAccountCaches(Long accountId) {
        removeSocialCacheEntry(accountId);
        Logger2.info(TAG, "removeAccountCacheItems invoked for %d", accountId);
    }

    private static void removeSocialCacheEntry(long accountId) {
        synchronized (socialLock) {
            socialAccountCache.remove(accountId);
        }
    }

    /**
     * Does nothing while the search cache is unloaded. A null folderId drops the account's whole
     * list with a single map removal outside the lock; removing one id changes the list itself and
     * so runs under searchLock.
     */
    public static void removeSearchFolder(Long accountId, Long folderId) {
        if (accountId == null || !isSearchFoldersLoaded()) {
            return; // NOP
        }
        if (folderId == null) { // purge whole Account cache
            searchFolders.remove(accountId);
        } else { // purge specific folder in Account cache
            synchronized(searchLock) {
                ArrayList<Long> searchFolderIds = searchFolders.get(accountId);
                if (searchFolderIds!= null){
                    searchFolderIds.remove(folderId);
                }
            }
        }
    }

    /*
     * Labels duplicate Gmail messages of an account.
     *
     * Messages with the same conversation id and sync5 value are duplicates.
     * For each such group one master message is kept: preferably the one in
     * the inbox folder, else the one in the 'All mail' folder, else the one
     * with the lowest id. All other messages of the group get the duplicate
     * state bit (16777216). Updates are committed in batches of about 100
     * messages.
     */
    static void labelDuplicateGmailMessages(SQLiteDatabase db, MessageProvider2 messageProvider, String accountId, String inboxId,
            String trashId) {
        // The COALESCE picks the master per group: an unmarked row in the inbox folder (first
        // placeholder), else one in the All-mail folder (second), else the unmarked row with the
        // lowest _id. The outer query counts only the account's unmarked rows (third placeholder)
        // that have a sync5 value and keeps groups of two or more, so each result row yields one
        // UPDATE.
        String sql = "SELECT m1.conversation_id, m1.sync5, COALESCE("
                + "(SELECT m2._id FROM Message m2 WHERE m2.conversation_id = m1.conversation_id"
                + " AND m2.sync5 = m1.sync5 AND m2.state & 16777216 = 0  AND m2.folder_id = ?),"
                + "(SELECT m2._id FROM Message m2 WHERE m2.conversation_id = m1.conversation_id"
                + " AND m2.sync5 = m1.sync5 AND m2.state & 16777216 = 0  AND m2.folder_id = ?),"
                + "(SELECT m2._id FROM Message m2 WHERE m2.conversation_id = m1.conversation_id"
                + " AND m2.sync5 = m1.sync5 AND m2.state & 16777216 = 0  ORDER BY m2._id LIMIT 1))"
                + " masterMessageId, COUNT(*) messageCount FROM Message m1 WHERE sync5 IS NOT NULL"
                + " AND account_id = ? AND state & 16777216 = 0"
                + " GROUP BY conversation_id, sync5 HAVING COUNT(*) > 1";

        int BATCH_SIZE = 100, fileCount = 0, toalCount = 0;
        long batchInstanceID = 0;
        String conversation_id, selectDuplicateMessages, convID[];

        Cursor duplicateMessages = null;

        // Order must match the three placeholders in sql: inbox id, All-mail id, account id.
        String[] searchArgs = { inboxId, trashId, accountId };
        try {
            duplicateMessages = db.rawQuery(sql, searchArgs);
            // This return happens before any transaction is opened, so the finally block only
            // closes the cursor.
            if (duplicateMessages == null || duplicateMessages.getCount() == 0) {
                Logger2.verbose(TAG, "No duplicate messages found for account id %", accountId);
                return;
            }
            // Each batch is one transaction paired with one batch id from createBatch;
            // commitAndRestartBatch closes both and opens the next pair.
            MessageProvider2.beginTransactionCompat(db);
            batchInstanceID = messageProvider.createBatch(db, 0L);
            while (duplicateMessages.moveToNext()) {
                conversation_id = duplicateMessages.getString(0);
                String sync5 = duplicateMessages.getString(1);
                // Need master message id (retrieved from query)
                String master_message_id = duplicateMessages.getString(2);
                // Need message count of the group
                int message_count = duplicateMessages.getInt(3);
                // Rows marked per group are its size minus the master. Example: fileCount 95 and a
                // group of 8 give countToAdd 7; 102 exceeds 100, so the current batch is committed
                // first and this group starts the new one with fileCount 7. A group of more than
                // 101 rows still goes into one batch on its own.
                int countToAdd = message_count - 1;
                if (fileCount + countToAdd > BATCH_SIZE) {
                    batchInstanceID = commitAndRestartBatch(db, messageProvider,
                            batchInstanceID);
                    Logger2.verbose(TAG, "updateGmailLabeledMessages: New batch submited size = %d",
                            fileCount);
                    toalCount += fileCount;
                    fileCount = 0;
                }
                selectDuplicateMessages = "UPDATE Message SET state = state | 16777216"
                        + " WHERE conversation_id = ? AND sync5 = ? AND _id != ? ";
                convID = new String[] { conversation_id, sync5, master_message_id };
                db.execSQL(selectDuplicateMessages, convID);
                fileCount += countToAdd;
            }
            // The last batch is committed by the endTransaction in finally; markBatchReady still
            // runs inside that open transaction.
            db.setTransactionSuccessful();
            messageProvider.markBatchReady(db, batchInstanceID);
            toalCount += fileCount;
            Logger2.info(TAG, "%d messages have been labeled for account %s",
                    toalCount, accountId);
            return;
        } finally {
            if (duplicateMessages != null) {
                duplicateMessages.close();
            }
            // If an exception escapes before setTransactionSuccessful, this ends the transaction
            // without success, so only the current batch is rolled back; batches already committed
            // by commitAndRestartBatch stay.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /*
     * Labels duplicate Gmail messages for every IMAP account that has
     * Gmail inbox and 'All mail' folders.
     */
    static boolean labelGmailMessagesForAllAccounts(Context context, SQLiteDatabase db, MessageProvider2 messageProvider) {

        // Iterates the local Account table, not the account provider.
        List<Long> accounts = AccountCache.getAccountIds(db);

        String accountId;
        for (Long accId : accounts) {
            if (accId == null) {
                continue;
            }
            // isIMAPAccount runs first because it is what fills both folder-id maps for Gmail
            // accounts. A missing entry is passed as "-1".
            if (AccountCache.isIMAPAccount(context, accId, db)) {
                accountId = accId.toString();
                Integer inboxFolderId = inboxFolderIds.get(accId);
                String inboxId = (inboxFolderId == null) ? "-1" : inboxFolderId.toString();
                Integer allMailFolderId = allMailFolderIds.get(accId);
                String allMailId = (allMailFolderId == null) ? "-1" : allMailFolderId.toString();

                AccountCache.labelDuplicateGmailMessages(db, messageProvider, accountId, inboxId, allMailId);
            }
        }
        // Always returns true; an exception from labelDuplicateGmailMessages propagates to the
        // caller instead.
        return true;
    }

    /**
     * Makes sure the account has a row in the local Account table: an id already there is left
     * alone, one known to the account provider is inserted with its social flag, and an id missing
     * from both is only logged.
     */
    public static void validateAccountId(Context context, SQLiteDatabase db, Long accountId) {
        if (existsInAccountTable(db, accountId)) {
            return;
        }
        Logger2.info(TAG, "validateAccountId: %d not in MCP - checking AP", accountId);
        if (existsInAccountProvider(context, accountId)) {
            Logger2.info(TAG, "validateAccountId: %d is in AP - adding to MCP", accountId);
            insertAccount(context, db, accountId);
        } else {
            Logger2.error(TAG, "validateAccountId: %d is invalid", accountId);
        }
    }

    /**
     * Creates the map on first use via getSearchFolders, so a call before
     * ensureSearchFoldersLoaded leaves a map that counts as loaded and the later ensure call skips
     * the database load. Each folder id is kept at most once per account.
     */
    public static void addSearchFolder(Long accountId, Long folderId) {
        synchronized(searchLock) {
            ConcurrentHashMap<Long, ArrayList<Long>> searchFolderCache = getSearchFolders();
            // searchFolders is the same map that getSearchFolders just returned.
            ArrayList<Long> searchFolderIds = searchFolders.get(accountId);
            if (searchFolderIds == null) {
                searchFolderIds = new ArrayList<Long>();
                searchFolderCache.put(accountId, searchFolderIds);
            }
            if (!searchFolderIds.contains(folderId)) {
                searchFolderIds.add(folderId);
            }
        }
        Logger2.info(TAG, "SFC added for account id %d SearchFolder id %d ", accountId, folderId);
    }

    /**
     * Same rules as addSearchFolder, for the trash cache under trashLock.
     */
    public static void addTrashFolder(Long accountId, Long folderId) {
        synchronized(trashLock) {
            ConcurrentHashMap<Long, ArrayList<Long>> trashFolderCache = getTrashFolders();
            ArrayList<Long> trashFolderIds = trashFolders.get(accountId);
            if (trashFolderIds == null) {
                trashFolderIds = new ArrayList<Long>();
                trashFolderCache.put(accountId, trashFolderIds);
            }
            if (!trashFolderIds.contains(folderId)) {
                trashFolderIds.add(folderId);
            }
        }
        Logger2.info(TAG, "TFC added for account id %d TrashFolder id %d ", accountId, folderId);
    }

    /**
     * Clears only the social cache; the folder-id caches keep their entries.
     */
    private static void clearAccountCaches() {
        clearSocialAccountCache();
        Logger2.info(TAG, "clearAccountCaches invoked");
    }

    private static void clearSocialAccountCache() {
        synchronized (socialLock) {
            socialAccountCache.clear();
        }

    }

    /**
     * Marks the finished batch ready before committing so both land in the same transaction, then
     * opens a new transaction and a new batch id that the caller must use from here on.
     */
    private static Long commitAndRestartBatch(SQLiteDatabase db, MessageProvider2 messageProvider,
            long batchId) {
        messageProvider.markBatchReady(db, batchId);
        db.setTransactionSuccessful();
        db.endTransaction();
        MessageProvider2.beginTransactionCompat(db);
        batchId = messageProvider.createBatch(db, 0L);
        return batchId;
    }

    /**
     * Removes the account's rows from ChangeLogV2, CalendarAttachment, Category and Account, in
     * that order, then drops its social cache entry. Returns true only when exactly one Account
     * row was deleted.
     */
    private static boolean deleteAccount(SQLiteDatabase db, Long accountId) {
        Logger2.info(TAG, "deleteAccount: %d", accountId);
        String[] args = {Long.toString(accountId)};
        db.delete("ChangeLogV2", "account_id=?", args);
        db.delete("CalendarAttachment", "account_id=?", args );
        db.delete("Category", "account_id=?", args);
        int rows = db.delete("Account", "account_id=?", args);
        removeAccountCaches(accountId);
        return (rows == 1);
        }

    /**
     * -1 selects the sweep of all accounts unknown to the account provider; any other id deletes
     * that one account. accountId must not be null, because the comparison unboxes it.
     */
    static boolean deleteAccountOrUnused(Context context, SQLiteDatabase db, Long accountId) {
        Logger2.info(TAG, "deleteAccounts: %d", accountId);
        return (accountId != -1) ?
                deleteAccount(db, accountId) : deleteUnusedAccounts(context, db);
    }

    /**
     * Deletes Account rows whose id is not in the account provider and returns true if any were
     * deleted; only the Account table is touched. The social cache is cleared in finally even when
     * the query throws or returns null, and a null cursor deletes nothing and returns false.
     */
    private static boolean deleteUnusedAccounts(Context context, SQLiteDatabase db) {
        Cursor cursor = null;
        int count;
        boolean rv = false;
        Logger2.info(TAG, "deleteUnusedAccounts");
        try {
            cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI,
                    new String[] {"_id"}, null, null, null);
            if (cursor != null) {
                // Builds one placeholder per provider row. Example: provider ids 3 and 8 give
                // "account_id NOT IN (?,?) " with args {"3", "8"}; no comma follows the last
                // position.
                StringBuilder query = new StringBuilder(25);
                query.append("account_id");
                query.append(" NOT IN (");
                count = cursor.getCount();
                String[] args = new String[count];
                while (cursor.moveToNext()) {
                    args[cursor.getPosition()] = "" + cursor.getLong(0);
                    query.append("?");
                    if ((cursor.getPosition() + 1) < cursor.getCount()) {
                        query.append(",");
                    }
                }
                query.append(") ");
                if (count > 0) {
                    rv = db.delete("Account", query.toString(), args) > 0;
                } else {
                    rv = db.delete("Account", null, null) > 0;
                }
            }
        } finally  {
            if (cursor != null) {
                cursor.close();
            }
            clearAccountCaches();
        }
        return rv;
    }

    /**
     * Loads only while the map is still null, under searchLock. A null db still creates the empty
     * map, which counts as loaded, so later calls with a database do not fill it.
     */
    static void ensureSearchFoldersLoaded(SQLiteDatabase db) {
        synchronized (searchLock) {
            if (!isSearchFoldersLoaded()) {
                getSearchFolders();
                if (db != null) {
                    loadSearchFolders(db);
                }
            }
        }
    }

    /**
     * Same as ensureSearchFoldersLoaded, for trash folders under trashLock.
     */
    static void ensureTrashFoldersLoaded(SQLiteDatabase db) {
        synchronized (trashLock) {
            if (!isTrashFoldersLoaded()) {
                getTrashFolders();
                if (db != null) {
                    loadTrashFolders(db);
                }
            }
        }
    }

    /**
     * Reads one named setting of an account from the attribute provider. Returns the first row's
     * value only when its name column equals name; returns null when there is no cursor, either
     * column is missing, there is no row, the name differs or the query throws, the exception
     * being logged.
     */
    public static String getAccountSettingValue(Context context, final long accountId, final String name) {
        final Uri uri = AttributeContract.attributeUri;
        final String[] projection = new String[] {
                "name", "value"
        };
        StringBuilder selection = new StringBuilder();
        selection.append("account_key");
        selection.append(" =? AND ");
        selection.append("name");
        selection.append(" =?");
        final String[] selectionArgs = new String[] {
                String.valueOf(accountId), name
        };

        String value = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection.toString(),
                    selectionArgs, null);
            if (cursor != null) {
                final int nameColumnIndex = cursor.getColumnIndex("name");
                final int valueColumnIndex = cursor.getColumnIndex("value");
                if (nameColumnIndex != -1 && valueColumnIndex != -1) {
                    if (cursor.moveToFirst()) {
                        // sanity check query value
                        String strName = cursor.getString(nameColumnIndex);
                        if (name.equals(strName)) {
                            value = cursor.getString(valueColumnIndex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Returns every account_id of the local Account table in query order; an empty table gives an
     * empty list.
     */
    static List<Long> getAccountIds(SQLiteDatabase db) {
        List<Long> ids = new ArrayList<Long>();
        try (Cursor cursor = db.query("Account", new String[]{"account_id"},
                null, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                    ids.add(accountId);
                }
            }
        }
        return ids;
    }

    /**
     * Fills the three placeholders of FOLDER_PROJECTION_WHERE in order.
     */
    private static String[] buildFolderQueryArgs(long accountId) {
        // account id, then the INBOX (1) and ALL MAIL (4) folder types
        return new String[] {"" + accountId, "1", "4"};
    }

    /**
     * Returns the cached id, which is -1 for accounts not treated as Gmail IMAP. The else branch
     * reads the map only after isIMAPAccount returned true, which always leaves an entry other
     * than -1, so the unboxing cannot hit null.
     */
    static int getInboxFolderId(Context context, Long accWithInbox, SQLiteDatabase db) {
        int id = -1;
        if(inboxFolderIds.containsKey(accWithInbox)){
            id = inboxFolderIds.get(accWithInbox);
        } else if(AccountCache.isIMAPAccount(context, accWithInbox, db)) {
            // check imap here to prevent inserting non-imap accounts and return inbox.
            id = inboxFolderIds.get(accWithInbox);
        }
        return id;
    }

    /**
     * Creates the map if it is null and returns it. It takes no lock itself; each caller here
     * holds searchLock.
     */
    private static ConcurrentHashMap<Long, ArrayList<Long>> getSearchFolders() {
        if (!isSearchFoldersLoaded()) {
            searchFolders = new ConcurrentHashMap<Long, ArrayList<Long>>();
        }
        return searchFolders;
    }

    /**
     * Same as getSearchFolders; each caller here holds trashLock.
     */
    private static ConcurrentHashMap<Long, ArrayList<Long>> getTrashFolders() {
        if (!isTrashFoldersLoaded()) {
            trashFolders = new ConcurrentHashMap<Long, ArrayList<Long>>();
        }
        return trashFolders;
    }

    private static boolean isSearchFoldersLoaded() {
        return searchFolders != null;
    }

    private static boolean isTrashFoldersLoaded() {
        return trashFolders != null;
    }

    /**
     * Inserts the account with is_social 1 when the social setting exists with any value, else 0.
     * Returns false when the insert fails, since SQLiteDatabase.insert then returns -1.
     */
    static boolean insertAccount(Context context, SQLiteDatabase db, Long accountId){
        Logger2.info(TAG, "insertAccount: %d", accountId);
        ContentValues values = new ContentValues();
        String isSocial = AccountCache.getAccountSettingValue(context, accountId,
                "social");
        values.put("account_id", accountId);
        values.put("is_social", isSocial == null ? 0 : 1);
        return (db.insert("Account", null, values) != -1);
    }

    /**
     * True when the account provider has a row with this _id; a null cursor counts as absent.
     */
    private static boolean existsInAccountProvider(Context context, Long accountId) {
        boolean rv = false;
        String[] projection = new String[] {"_id"};
        String selection = "_id=?";
        String selectionArg[] = new String[] {Long.toString(accountId)};
        Cursor cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI, projection,
                selection, selectionArg, null);
        if (cursor != null) {
            rv = (cursor.getCount() > 0);
            cursor.close();
        }
        return rv;
    }

    /**
     * True when the local Account table already holds this account_id; a null cursor counts as
     * absent.
     */
    private static boolean existsInAccountTable(SQLiteDatabase db, Long accountId) {
        boolean rv = false;
        String[] projection = new String[] {"account_id"};
        String selection = "account_id=?";
        String selectionArg[] = new String[] {Long.toString(accountId)};
        Cursor cursor = db.query("Account", projection, selection, selectionArg,
                null, null, null);
        if (cursor != null) {
            rv = (cursor.getCount() > 0);
            cursor.close();
        }
        return rv;
    }

    /**
     * Null ids are never search folders. Calling this before ensureSearchFoldersLoaded leaves an
     * empty cache that the later ensure call treats as loaded.
     */
    public static boolean isSearchFolder(Long accountId, Long folderId) {
        if (accountId == null || folderId == null) return false;

        synchronized(searchLock) {
            ConcurrentHashMap<Long, ArrayList<Long>> searchFolderCache = getSearchFolders();
            ArrayList<Long> searchFolderIds = searchFolderCache.get(accountId);
            return (searchFolderIds!= null && searchFolderIds.contains(folderId));
        }
    }

    /**
     * Same rules as isSearchFolder, for the trash cache.
     */
    public static boolean isTrashFolder(Long accountId, Long folderId) {
        if (accountId == null || folderId == null) return false;

        synchronized(trashLock) {
            ConcurrentHashMap<Long, ArrayList<Long>> trashFolderCache = getTrashFolders();
            ArrayList<Long> trashFolderIds = trashFolderCache.get(accountId);
            return (trashFolderIds!= null && trashFolderIds.contains(folderId));
        }
    }

    /**
     * Returns true only for accounts with the IMAP subtype whose folders pass the Gmail check in
     * cacheGmailFolderIds, or whose cached inbox id is not -1. Non-IMAP accounts are cached as -1
     * at once, so the subtype lookup is not repeated for them.
     */
    public static boolean isIMAPAccount(Context context, Long accountId, SQLiteDatabase db) {
        if (accountId == null) {
            Logger2.warn(TAG, "isIMAPAccount() - Null account ID");
            return false;
        }

        if (inboxFolderIds.containsKey(accountId)) {
            return inboxFolderIds.get(accountId) != -1;
        } else {
            String accountSubType = AccountUtilities.getAccountSubType(context,
                    accountId);
            boolean isIMAP = (accountSubType != null) &&
                    accountSubType.equals("com.garrobex.email.imap");
            if (!isIMAP) {
                inboxFolderIds.put(accountId, -1);
                return false;
            }
            return loadGmailFolderIds(accountId, db);
        }
    }

    /**
     * Check if an account is a social account
     * @return true if account social
     */
    public static boolean isSocialAccount (Context context, long accountId){
        // The provider lookup runs while socialLock is held, so concurrent callers wait for it,
        // and the result stays cached until removeAccountCaches or clearAccountCaches drops it.
        // Any non-null setting value counts as social.
        boolean returnValue = false;
        synchronized (socialLock) {
            Boolean cacheValue = socialAccountCache.get(accountId);
            if (cacheValue == null) {
                String isSocial = AccountCache.getAccountSettingValue(context, accountId,
                        "social");
                cacheValue = isSocial != null;
                socialAccountCache.put(accountId, cacheValue);
                Logger2.info(TAG, "added to AccountIsSocialCache account id %d isSocial %b", accountId, cacheValue);
            }
            returnValue = cacheValue;
        }
        Logger2.debug(TAG, "isSocialAccount account id %d isSocial %b", accountId, returnValue);
        return returnValue;
    }

    /**
     * Adds every type 22 folder row to the search cache; ensureSearchFoldersLoaded calls it under
     * searchLock.
     */
    static void loadSearchFolders(SQLiteDatabase db) {
        try (Cursor folderCursor = db.query("Folder",
                FOLDER_ID_ACCOUNT_PROJECTION, "type = 22", null, null, null, null)) {
            if (folderCursor != null) {
                while (folderCursor.moveToNext()) {
                    long accountid = folderCursor.getLong(1);
                    long folderid = folderCursor.getLong(0);
                    addSearchFolder(accountid, folderid);
                }
            }
        }
        Logger2.info(TAG, "SFC loadSearchFoldersForAllAccounts complete");
    }

    /**
     * cacheGmailFolderIds looks these columns up by name, so their order does not matter there.
     */
    private static final String FOLDER_DETAIL_PROJECTION[] = new String[] {
            "_id",
            "remote_id",
            "type" };
    /**
     * Matches one account and two folder types; buildFolderQueryArgs supplies the three values.
     */
    private static final String FOLDER_PROJECTION_WHERE = "account_id=? AND ( type=? OR type=? )";
}
