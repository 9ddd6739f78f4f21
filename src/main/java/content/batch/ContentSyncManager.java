package content.batch;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.OperationCanceledException;

import app.common.Logger2;

import com.garrobex.message.service.AccountAttributeValue;

import crypto.BatchExecutor;
import crypto.BatchOperation;
import crypto.OperationBatch;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ContentSyncManager {
    protected Uri authorityUri;
    protected Context context;
    protected String accountType;
    protected SQLiteOpenHelper dbHelper;
    protected HashMap<String, UriOperations> sourceHandlers = new HashMap<String, UriOperations>();
    protected LinkedHashMap<String, ArrayList<ContentValues>> pendingOperations = new LinkedHashMap<String, ArrayList<ContentValues>>();
    protected String relationshipData;
    protected ContentSyncAnchorTable secondaryAnchorTable;
    protected ContentSyncAnchorTable primaryAnchorTable;
    /**
     * Static and shared by all managers. Ids are only ever added, so each account is inserted
     * once per process.
     */
    private static ArrayList<Long> ensuredAccountIds = new ArrayList<Long>();

    protected final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    public ContentSyncManager(Context context, String accountType, String relationshipName, ContentSyncAnchorTable secondaryTable, ContentSyncAnchorTable primaryTable,
                              SQLiteOpenHelper dbHelper) {
        this.context = context;
        this.accountType = accountType;
        this.relationshipData = relationshipName;
        this.dbHelper = dbHelper;
        this.secondaryAnchorTable = secondaryTable;
        this.primaryAnchorTable = primaryTable;
    }

    public ContentSyncManager(Context context, String tableName, String columnName, String anchorName, String dataType, SQLiteOpenHelper dbHelper, boolean isHighLevel) {
        if (isHighLevel) {
            this.relationshipData = tableName;
        }
        else {
            this.accountType = tableName;
        }
        this.context = context;
        this.dbHelper = dbHelper;

        // The arguments shift by position: columnName becomes the table name, anchorName the
        // account column, and dataType the anchor column. The timestamp column is null, so
        // deleteStaleAnchors does nothing on this table.
        configureAnchorTable(columnName, anchorName, dataType, null, isHighLevel);
    }

    /*
     * Makes sure the account has a ContentSyncRelationship attribute; each
     * account is only handled once.
     */
    public static boolean ensureRelationship(Context context, long accountId, String accountType, String relationshipName) {

        boolean hasRelationship = ensuredAccountIds.contains(accountId);
        if(!hasRelationship) {
            AccountAttributeValue accountAttributeValue = new AccountAttributeValue();
            accountAttributeValue.accountKey = accountId;
            accountAttributeValue.pimType = "ContentSyncRelationship";
            accountAttributeValue.name = accountType;
            // getBytes() uses the platform charset, and getRelationshipData decodes with the same
            // default.
            accountAttributeValue.valueBytes = relationshipName.getBytes();

            try {
                hasRelationship = (accountAttributeValue.insert(context) != null);
                // The id is recorded only when the insert returned a result, so a null result is
                // attempted again on a later call for the same account.
                if (hasRelationship) {
                    ensuredAccountIds.add(accountId);
                }
            } catch(Exception ex) {
                Logger2.error("ContentSyncManager", "ensureAccountHasContentSyncAuthority", ex);
            }
        }

        return hasRelationship;
    }

    private SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;
        if(dbHelper != null) {
            // Returns null when no helper is set, and callers must allow for that.
            db = dbHelper.getWritableDatabase();
        }

        return db;
    }

    private String getRelationshipData(long accountId) {
        String retVal = null;
        AccountAttributeValue attributeValue = AccountAttributeValue.findByAccountKeyAndName(context, accountId, getAccountType());
        if(attributeValue != null) {
            retVal = new String(attributeValue.valueBytes);
        }

        return retVal;
    }

    private boolean hasPendingFor(long accountId) {

        if(this.pendingOperations.size() > 0) {
            Iterator<ArrayList<ContentValues>> operationsIterator = pendingOperations.values().iterator();
            while (operationsIterator.hasNext()) {
                ArrayList<ContentValues> operations = operationsIterator.next();
                Iterator<ContentValues> valuesIterator = operations.iterator();
                while (valuesIterator.hasNext()) {
                    ContentValues values = valuesIterator.next();
                    if (values.containsKey("csm.accountId") && accountId == values.getAsLong("csm.accountId")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private Bundle callProvider(String relationship, Long accountId, String anchor, String action) {
        Bundle retVal = new Bundle();
        retVal.putLong("account_id", accountId);
        if(anchor != null) {
            retVal.putString("anchor_id", anchor);
        }

        String uri = "content://" + relationship;
        // The anchor is passed both as the call argument and in the extras. call() may return
        // null.
        retVal = context.getContentResolver().call(Uri.parse(uri), action, anchor, retVal);

        return retVal;
    }

    /*
    * Adds an insert of the anchor row for the account to the batch.
    */
    public void addAnchorOperation(OperationBatch batch, Uri cpUri, long accountId, String anchor) {
        ContentProviderOperation operation = ContentProviderOperation
                .newInsert(cpUri)
                .withValue("account_id", accountId)
                .withValue("anchor_id", anchor).build();

        BatchOperation batchOperation = new BatchOperation(operation);
        batch.add(batchOperation);
    }

    /*
    * Queue a change to be applied to the provider on the next publish of the anchor.
    */
    public synchronized boolean enqueue(String sourceKey, int operation, long accountId, String anchor, ContentValues syncData) {
        return enqueueWithPriority(sourceKey, operation, accountId, anchor, syncData, false);
    }

    public synchronized boolean enqueueWithPriority(String sourceKey, int operation, long accountId, String anchor, ContentValues syncData, boolean prioritize) {
        boolean enqueued = false;
        // The source key, operation and account are stored with the values so that
        // each queued entry for an anchor can be handed to the handler of its source.
        syncData.put("csm.sourceKey", sourceKey);
        syncData.put("csm.operation", operation);
        syncData.put("csm.accountId", accountId);
        // Anchors keep their first-enqueue order, because pendingOperations is a LinkedHashMap. A
        // prioritized entry goes to the front of its anchor's list.
        if(pendingOperations.containsKey(anchor)) {
            if(prioritize) {
                pendingOperations.get(anchor).add(0, syncData);
                enqueued = true;
            }
            else {
                // ArrayList.add always returns true, so enqueueing never reports false.
                enqueued = pendingOperations.get(anchor).add(syncData);
            }
        }
        else {
            ArrayList<ContentValues> anchorPending = new ArrayList<ContentValues>();
            anchorPending.add(syncData);
            pendingOperations.put(anchor, anchorPending);
            enqueued = true;
        }

        return enqueued;
    }

    // Registers the handler that turns queued values of a source into provider operations.
    public void registerHandler(String sourceKey, UriOperations uriOperations)
    {
        sourceHandlers.put(sourceKey, uriOperations);
    }

    /*
    * Turns the queued values for an anchor into operations in the passed batch,
    * followed by an anchor operation for each account involved.
    */
    boolean buildProviderOperations(ArrayList<ContentValues> values, String anchor, ArrayList<Long> accountIds, OperationBatch batch) {
        // Without an authority URI nothing is built and publish fails.
        if(authorityUri == null)
            return false;

        // Parse values object and create appropriate ContentProviderOperation
        // based on values operation value
        for (int valIdx = 0; valIdx < values.size(); valIdx++) {
            ContentValues currentVal = new ContentValues(values.get(valIdx));
            String sourceKey = currentVal.getAsString("csm.sourceKey");
            UriOperations uriOperation = sourceHandlers.get(sourceKey);

            if (uriOperation != null) {
                // Values without a handler for their source are skipped
                int operation = currentVal.getAsInteger("csm.operation");
                Long accountId = currentVal.getAsLong("csm.accountId");
                // Collect the account IDs the anchors are written for
                if (!accountIds.contains(accountId)) {
                    accountIds.add(accountId);
                }
                currentVal.remove("csm.operation"); // remove operation key
                currentVal.remove("csm.sourceKey"); // Remove source key
                currentVal.remove("csm.accountId"); // Remove account ID key
                boolean success = false;
                // Operation codes: -1 delete, 0 update, 1 insert. Any other code fails the whole
                // build.
                switch (operation) {
                    case -1:
                        // Add a delete operation to the map
                        success = uriOperation.deleteWithValues(currentVal, batch);
                        break;
                    case 0:
                        // Add an Update operation to the map
                        success = uriOperation.updateValues(context, currentVal, batch);
                        break;
                    case 1:
                        // Add a Create operation to the map
                        success = uriOperation.insertNewContent(context, currentVal, batch);
                        break;
                    default:
                        return false;
                }
                if (success) {
                    // Added once for each operation the handler accepted.
                    batch.addDeleteUriNoCheck(authorityUri);
                }
            }
        }

        // A null or "0" anchor is replaced by the current epoch milliseconds as text.
        if(anchor == null || anchor.equals("0")) {
            anchor = System.currentTimeMillis() + "";
        }
        boolean success = true;

        // After one account fails, success stays false. Later accounts still get anchor operations
        // in the batch but no local anchor rows.
        for(Long accountId : accountIds) {
            // Add the anchor to the queue
            addAnchorOperation(batch, authorityUri, accountId, anchor);

            // ensure account has ContentSyncRelationship set.
            if (!ensureRelationship(context, accountId, accountType, relationshipData)) {
                success = false;
            }

            // register in local anchor DB
            if (success) {
                // An insert row id below 1 counts as failure, since insert() returns -1 on error.
                long rowId = primaryAnchorTable.insertAnchor(accountId, anchor, openDatabase());
                if (rowId < 1L) {
                    success = false;
                }
            }
        }
        return success;
    }


    /*
    * remove uncommitted changes for the given anchor
    */
    public void clearPending(String anchor)
    {
        if(pendingOperations != null)
        {
            pendingOperations.remove(anchor);
        }
    }

    /*
    * Debug dump our DB tables
    */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if(primaryAnchorTable != null) {
            primaryAnchorTable.dump(fd, writer, args, openDatabase());
        }

        if(secondaryAnchorTable != null) {
            secondaryAnchorTable.dump(fd, writer, args, openDatabase());
        }
    }

    /*
    * Load our store for current anchor id
    */
    public String getAnchor(long accountId)
    {
        // Reads the secondary table, while checkConsistency checks the primary one.
        return readAnchor(accountId, this.secondaryAnchorTable);
    }

    protected String readAnchor(long accountId, ContentSyncAnchorTable storage) {
        String anchor = null;
        if (openDatabase() == null || storage == null) {
            Logger2.warn("ContentSyncManager", "Can't load anchor ID - database is NULL");
        } else {
            anchor = storage.getAnchor(accountId, openDatabase());
        }

        return anchor;
    }

    public String getAccountType()
    {
        return accountType;
    }
    /*
    * Get the array of shared accounts for this authority.
    */
    public ArrayList<AccountAttributeValue> getAccountAttributes()
    {
        return AccountAttributeValue.findAllByName(context, accountType);
    }

    /*
    * Checks the anchor against the primary table: 0 when clean, 1 when operations
    * are still pending for the account, 2 when the anchor is unknown.
    */
    public int checkConsistency(long accountId, String anchor)
    {
        int consistencyCheckStatus = 0;
        Logger2.info("ContentSyncManager", "CC requested with anchor " + anchor);
        // A null anchor is treated as empty, which leads to the lookup of the account's last
        // anchor.
        if(anchor == null)
        {
            anchor = "";
        }

        Cursor checkAnchor = null;
        SQLiteDatabase db = openDatabase();
        try
        {
            checkAnchor = primaryAnchorTable.queryAnchorTimestamp(accountId, anchor, db);
            if (checkAnchor != null && checkAnchor.moveToFirst())
            {
                /*anchor row exists*/
                if (checkAnchor.isNull(0))
                {
                    /*exists but not yet published, commit correct anchor*/
                    Logger2.warn("ContentSyncManager", "CC found the anchor '" + anchor + "', marking it as synced");
                    long now = System.currentTimeMillis();
                    primaryAnchorTable.updateAnchorTimestamp(accountId, anchor, now, db);
                }
                else
                {
                    long stamp = checkAnchor.getLong(0);
                    Logger2.info("ContentSyncManager", "CC - found the anchor, published @ " + new Date(stamp));
                }

                // Status 1 is only possible when the anchor row was found.
                if(hasPendingFor(accountId)) {
                    consistencyCheckStatus = 1;
                }

                // Nulled after closing, so the finally block does not close it again.
                checkAnchor.close();
                checkAnchor = null;
            }
            else
            {
                if(anchor.isEmpty())
                {
                    //was told there was some update but there is no latest anchor
                    String lastEntry = primaryAnchorTable.getAnchor(accountId, db);
                    if (lastEntry == null)
                    {
                        //no anchors and told we should do a CC, nothing to do
                        consistencyCheckStatus = 0;
                    }
                    else if (lastEntry.isEmpty())
                    {
                        //we were told here was an anchor, but found an empty anchor.
                        consistencyCheckStatus = 0;
                    }
                    else
                    {
                        //we were told here was an anchor, but found no anchor. serious branch
                        consistencyCheckStatus = 2;
                    }
                }
                else
                {
                    // A non-empty anchor with no matching row is unknown.
                    consistencyCheckStatus = 2;
                }
            }
        }
        finally
        {
            if(checkAnchor != null)
            {
                checkAnchor.close();
            }
        }

        return consistencyCheckStatus;
    }
    /*
    * Publishes all queued operations for an anchor as one batch.
    */
    public synchronized boolean publish(String anchor, boolean isUnique)
    {
        // get all the batch updates for that anchor
        ArrayList<ContentValues> values = pendingOperations.get(anchor);
        // An empty queue counts as success; only a missing queue is logged.
        if(values == null || values.size() < 1) {
            if (values == null) {
                Logger2.warn("ContentSyncManager", "No Data For Anchor: %s", anchor);
            }
            return true;
        }
        boolean success = true;
        OperationBatch batch = new OperationBatch();

        ArrayList<Long> accountIds = new ArrayList<Long>();
        // A unique publish appends "_" and the time, so each publish writes its own anchor, while
        // the queue stays keyed by the plain anchor.
        String currentAnchor = isUnique ? (anchor + "_" + System.currentTimeMillis()) : anchor;

        // Build content provider ops out of given values
        if(buildProviderOperations(values, currentAnchor, accountIds, batch)) {
            try {
                // Only apply when the batch has operations
                if(batch.size() > 0) {
                    Logger2.info("ContentSyncManager", "publishContentForAnchor:begin anchor %s size %d", currentAnchor, batch.size());
                    ContentProviderResult[] result = BatchExecutor.executeBatch(context.getContentResolver(), accountType, batch.getOperations());
                    Logger2.info("ContentSyncManager", "publishContentForAnchor:end anchor %s size %d", currentAnchor, ((result != null) ? result.length : -1));
                    // Stale cleanup only runs after the batch executed without an exception.
                    primaryAnchorTable.deleteStaleAnchors(accountIds, currentAnchor, openDatabase());
                }
            }
            catch(OperationCanceledException cancelled)
            {
                // cancelled: not logged
                success = false;
            }
            catch(Exception ex)
            {
                Logger2.errorWithException("ContentSyncManager", ex, "publishContentForAnchor");
                success = false;
            }
            if(!success)
            {
                // Removes the local rows for this anchor across all accounts.
                primaryAnchorTable.deleteAnchor(currentAnchor, openDatabase());
            }

            // Once the build succeeds, the queue is cleared whether or not applying it worked. A
            // failed build keeps the queue.
            clearPending(anchor);
        } else {
            Logger2.error("ContentSyncManager", "publishContentForAnchor buildContentProviderOps failed");
            success = false;
        }

        return success;
    }

    /*
     * Removes all data related to an account
     */
    public boolean removeAllAccountData(long accountId)
    {
        boolean success = true;

        Bundle remove = callProvider(accountType, accountId, null, "com.garrobex.intent.action.PIM_ACTION_REMOVE_ALL_ACCOUNT_DATA");

        // Only a result of 1 removes local anchors; a missing key reads as -1.
        if(remove != null && remove.getInt("com.garrobex.sync.PIM_REMOVE_ACCOUNT_DATA_RESULT", -1) == 1)
        {
            primaryAnchorTable.deleteAccountAnchors(accountId, openDatabase());
        }
        else
        {
            success = false;
        }

        return success;
    }

    /*
     * Triggers a FULL resynchronization for a given account ID
     */
    public int triggerFullResync(long accountId)
    {
        String relationship = getRelationshipData(accountId);
        if(relationship == null) {
            Logger2.error("ContentSyncManager", "Can't trigger full resync, no relationship for account");
            return 0;
        }

        Bundle resyncResult = callProvider(relationship, accountId, null, "com.garrobex.intent.action.PIM_ACTION_FULL_RESYNC");

        int result = 0;
        if(resyncResult != null)
        {
            // A null reply or a missing key gives 0.
            result = resyncResult.getInt("com.garrobex.sync.PIM_CONSISTENCY_CHECK_RESULT", 0);
        }

        return result;
    }

    public void configureAnchorTable(String table, String accountId, String anchorId, String timestamp, boolean isHighLevel) {
        ContentSyncAnchorTable currentTable = null;
        if(isHighLevel) {
            if(primaryAnchorTable == null) {
                primaryAnchorTable = new ContentSyncAnchorTable();
            }

            currentTable = primaryAnchorTable;
        }
        else {
            if(secondaryAnchorTable == null) {
                secondaryAnchorTable = new ContentSyncAnchorTable();
            }

            currentTable = secondaryAnchorTable;
        }

        // Existing table objects are reused, and all four fields are overwritten, null included.
        currentTable.tableName = table;
        currentTable.accountIdColumn = accountId;
        currentTable.anchorIdColumn = anchorId;
        currentTable.timestampColumn = timestamp;
    }

    public void setDatabaseHelper(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void setAuthorityUri(Uri uri) {
        this.authorityUri = uri;
    }

    public int triggerConsistencyCheck(Long accountId, String relationship) {
        if(accountId == null) {
            Logger2.error("ContentSyncManager", "Can't trigger CC Account ID is NULL");
            // 4 means the check could not be started. 3 means the provider call failed or returned
            // no status.
            return 4;
        }

        if(relationship == null || relationship.isEmpty()) {
            relationship = getRelationshipData(accountId);
            if (relationship == null || relationship.isEmpty()) {
                Logger2.error("ContentSyncManager", "Can't access accounts service to perform CC.");
                return 4;
            }
        }

        String anchor = null;
        Bundle result;
        int status = 0;
        try {
            anchor = getAnchor(accountId);
            result = callProvider(relationship, accountId, anchor, "com.garrobex.intent.action.ACTION_PERFORM_CONSISTENCY_CHECK");
            // A null reply throws here and ends up as status 3 in the catch.
            status = result.getInt("com.garrobex.sync.PIM_CONSISTENCY_CHECK_RESULT", 3);
        }
        catch(Exception ex) {
            Logger2.errorWithException("ContentSyncManager", ex, "Can't call CP through %s - Data may be inconsistent.", relationship);
            status = 3;
        }

        Logger2.info("ContentSyncManager", "CP for acct %d with anchor %s CC result %d", accountId, anchor, status);
        return status;
    }
}
