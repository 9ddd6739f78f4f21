/*
 * Reacts to lifecycle callbacks from its base class by calling content providers through the
 * ContentResolver. Resume and account start both ask the message provider to process its change
 * log. An account-provider change reaching onUnknownAction becomes one of two account-deletion
 * calls. Upgrade completion runs a fixed chain of one-off repairs on folder, datagraph, accounts
 * and contacts data. Several of those repairs are gated by a flag and a schema version kept in one
 * SharedPreferences file. Most repairs query folder rows, build one ContentProviderOperation per
 * row and apply them as one batch.
 */
package com.garrobex.message.service;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.message.provider.AccountCache;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import app.common.BitmaskUtils;
import app.common.Logger2;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import folder.util.FolderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Handles PIM broadcast events for the message service.
 * <ul>
 * <li>When accounts are starting or the PIM resumes, it asks the message provider to process its
 * change log.</li>
 * <li>When the account provider reports a change, deleted accounts are passed on to the message
 * provider.</li>
 * <li>When the PIM upgrade completes, it runs the one-off data upgrade steps.</li>
 * </ul>
 */
public class MessageReceiverProcessorWorker extends PimBroadcastProcessorBase {


    /**
     * The Gmail upgrade flag and the message schema version are both stored in this one
     * preferences file.
     */
    private static final String PREF_NAME_MESSAGE_RECEIVER_SHARED_PREFS="message_receiver_shared_prefs";
    /**
     * Holds the last schema level the upgrade chain ran against; it reads as 0 until
     * upgradeMessageDbSchema first writes it.
     */
    private static final String PREF_NAME_MESSAGE_DB_SCHEMA_VERSION="message_db_schema_version";

    private static final String TAG = "MessageReceiverService";

    /**
     * Once this flag is true, upgradeGmailLabeledMessages skips its provider call; it is written
     * only after that call returns a bundle.
     */
    private static final String PREF_NAME_GMAIL_LABELED_UPGRADE = "gmail_labeled_upgraded2";

    public MessageReceiverProcessorWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Returns true only for a "delete" operation whose provider call returned a non-null Bundle;
     * every other case returns false.
     */
    boolean handleAccountProviderChanged(Context context, Uri uri, String type) {
        boolean handledOK = false;

        if (uri != null) {
            Logger2.debug(TAG, "URI= " + uri.toString());

            // The operation comes from the URI query string, for example operation=delete; a URI
            // without it is ignored and returns false.
            String operation = uri.getQueryParameter("operation");
            if (operation != null) {
                if (operation.equals("delete")) {
                    // An account has been deleted
                    String acctIdStr = uri.getLastPathSegment();

                    Bundle returnVal = null;
                    // A single account is reported only when the type matches the accounts
                    // contract and the last path segment parses as a long. For example, a last
                    // segment of "17" sends "17" as the argument to mcp_account_deleted. A
                    // non-numeric segment, or any other type, falls back to the no-argument
                    // multi-account call.
                    if (type != null && type.equals(AccountsContract.ACCOUNT_TYPE) && isNumericId(acctIdStr)) {
                        returnVal = context.getContentResolver().call(MessageContract.Messages.CONTENT_URI, "mcp_account_deleted",
                                acctIdStr, null);
                    } else {
                        returnVal = context.getContentResolver().call(MessageContract.Messages.CONTENT_URI, "mcp_multiple_accounts_deleted",
                                null, null);
                    }

                    // Only the presence of a returned Bundle is taken as success; its contents are
                    // not read.
                    handledOK = (returnVal != null);
                } else {
                    Logger2.info(TAG, "handleAccountProviderChanged::[UNSUPPORTED OPERATION]::%s", operation);
                }
            }
        } else {
            Logger2.error(TAG, "handleAccountProviderChanged::[INVALID DATA]");
        }

        return handledOK;
    }

    @SuppressWarnings("unused")
    boolean isNumericId(String idStr) {

        boolean isNumeric  = false;

        try {
            long ignore = Long.parseLong(idStr);
            isNumeric = true;
        } catch (NumberFormatException e) {
            isNumeric  = false;
        }

        return isNumeric;
    }

    @Override
    protected void onUnknownAction(Data data) {
        Logger2.debug(TAG, data.toString());
        final Context context = getApplicationContext();
        String action = data.getString("com.garrobex.pimbase.extra.ACTION");

        if ("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED".equals(action)) {
            // The DATA extra is parsed as a URI string and handed on to
            // handleAccountProviderChanged.
            Uri uri = Uri.parse(data.getString("com.garrobex.pimbase.extra.DATA"));
            String type = data.getString("com.garrobex.pimbase.extra.TYPE");
            boolean handled = handleAccountProviderChanged(context, uri, type);

            if (!handled) {
                    Logger2.info(TAG, "Account changed was not handled with success");
            }
        }
    }

    /**
     * Read by index, so the order matters: column 0 is the local folder id and column 1 is the
     * remote id.
     */
    private static final String[] PROJECTION = new String[]{"_id", "remote_id"};

    /**
     * Sets the state bit on the datagraph entries of email folders that have a remote id.
     *
     * @param context Calling context.
     */
    private void upgradeEmailFolderMimeTypes(Context context) {

        // search for folders whose mimetype ends with email-folder
        String selection = "mime_type LIKE ?";
        // The leading % makes the LIKE match any prefix, so only the suffix has to match.
        String[] selectionArgs = {"%email-folder"};
        final String state = "state";


        Cursor results = context.getContentResolver().query(FolderContract.Folders.CONTENT_URI,
                PROJECTION, selection, selectionArgs, null);
        if (results != null) {
            try {
                // The update values are built once, outside the loop, and reused for every
                // matching row.
                ContentValues updateValues = new ContentValues();
                // The value is produced by BitmaskUtils from the column name, a mask with bit 30
                // set and a value of 0.
                updateValues.put(state, BitmaskUtils.formatMask(state, 1L << 30, 0L));

                while (results.moveToNext()) {
                    long localId = results.getLong(0);
                    String remoteId = results.getString(1);

                    // Folders with no remote id, or a remote id of "-1", get no datagraph update.
                    if ((remoteId != null) && !remoteId.equalsIgnoreCase("-1")) {
                        String[] datagraphSelection = {Long.toString(localId)};

                        context.getContentResolver().update(DatagraphContract.entityUri, updateValues,
                                "duid=?", datagraphSelection);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if an update throws partway through
                // the rows.
                results.close();
            }
        }
    }

    @Override
    protected void onResume() {
        Logger2.info(TAG, "MessageReceiverProcessorService - onHandlePimResume()");
        // Resume and account start share processChangelog, so both trigger the same provider call.
        processChangelog(getApplicationContext());
    }

    @Override
    protected void onUpgradeComplete() {
        Logger2.info(TAG, "MessageReceiverProcessorService - onHandlePimUpgradeComplete()");

        final Context context = getApplicationContext();
        // Runs the folder mime-type repair, the Gmail label upgrade, the contacts-folder
        // enablement and then the versioned schema chain. Of these, only the Gmail upgrade and the
        // schema chain consult stored preferences; the other two run again on every upgrade
        // completion.
        upgradeEmailFolderMimeTypes(context);
        upgradeGmailLabeledMessages(context);
        enableUserContactsFolders(context);
        upgradeMessageDbSchema(context);
    }

    @Override
    protected void onAccountsStarting() {
        Logger2.info(TAG, "MessageReceiverProcessorService - ACTION_STARTING_ACCOUNTS");
        processChangelog(getApplicationContext());
    }

    @Override
    protected void onPause() {

    }

    /**
     * Asks the message provider to process its change log; the result is only logged, with a
     * non-null Bundle counted as success.
     */
    private void processChangelog(Context context){
        // Ask the message provider to process its change log
        Bundle result = context.getContentResolver().call(MessageContract.Messages.CONTENT_URI, "mcp_process_changelog", null, null);
        boolean success = (result != null);

        Logger2.info(TAG, "startBackgroundProcessing: result=%b", success);
    }

    @Override
    protected void onMyPackageReplaced() {

    }

    /**
     * Execute the Gmail label messages upgrade only once.
     *
     * @param context Calling context.
     */
    private void upgradeGmailLabeledMessages(Context context) {
        // Mode 0 opens the preferences file privately to the app.
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_MESSAGE_RECEIVER_SHARED_PREFS, 0);
        // A missing flag reads as false, so the upgrade runs the first time and on every later run
        // until a call succeeds.
        boolean upgrade = (prefs == null || !prefs.getBoolean(PREF_NAME_GMAIL_LABELED_UPGRADE, false));

        if (upgrade) {
            boolean result = context.getContentResolver().call(MessageContract.Messages.CONTENT_URI,
                    "mcp_update_gmail_labeled_messages", null, null) != null;
            // The flag is set only after the provider returns a Bundle, so a failed call is
            // retried on the next upgrade completion.
            if (result) {
                prefs.edit().putBoolean(PREF_NAME_GMAIL_LABELED_UPGRADE, true).apply();
            }
            Logger2.info(TAG,"updateGmailLabeledMessages: result=%b", result);
        } else {
            Logger2.verbose(TAG,"updateGmailLabeledMessages: already performed");
        }

    }

    /**
     * Runs every step whose threshold is above the stored version, then always reconciles sending
     * messages, then stores 51. A stored 0 runs all four gated steps. A stored 46 runs only the
     * <48 and <50 steps. A stored 51 runs only the reconcile step.
     */
    private void upgradeMessageDbSchema(Context context) {
        // Get current saved message schema version
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_MESSAGE_RECEIVER_SHARED_PREFS, 0);

        // Without preferences there is no stored version to compare against, so no step runs.
        if (prefs == null) {
            return;
        }

        int messageDbSchemaVersion = prefs.getInt(PREF_NAME_MESSAGE_DB_SCHEMA_VERSION, 0);

        if (messageDbSchemaVersion < 45) {
            enableSyncForEws(context);
        }

        if (messageDbSchemaVersion < 46) {
            HashMap<Long, String> ewsAccounts = getEwsAccounts(context);

            // The reset, dirty-marking and sync request run only when at least one EWS account
            // exists. This also keeps the folder query below from receiving an empty IN list.
            if (ewsAccounts.size() > 0) {
                // Clears sync keys first; the folder ids it collects per account drive which
                // accounts get a sync request.
                LongSparseArray<ArrayList<Long>> changedFolders = resetEwsContactSyncKeys(context, ewsAccounts);
                markEwsGroupsDirty(context);
                requestContactSyncs(ewsAccounts, changedFolders);
            }
        }

        if (messageDbSchemaVersion < 48) {
            updateEasTaskNotes(context);
        }

        if (messageDbSchemaVersion < 50) {
            convertEwsJunkFolders(context);
        }

        // Runs on every upgrade completion, whatever the stored version.
        reconcileFailedSentMessages(context);

        // Update the saved value to latest
        prefs.edit().putInt(PREF_NAME_MESSAGE_DB_SCHEMA_VERSION, 51).apply();
    }

    private static final String FOLDER_ID = "_id";
    private static final String FOLDER_TYPE = "type";
    private static final String FOLDER_ACCT = "account_id";
    private static final String FOLDER_CAPABILITIES = "capabilities";

    /**
     * Marks existing user contacts folders of EAS accounts as syncable if they aren't already.
     */
    private void enableUserContactsFolders(Context context) {

        // The selection is built by concatenating the column name and the folder type value, for
        // example type=51.
        final String selection = FOLDER_TYPE + "=" + FOLDER_TYPE_CONTACTS;

        try (Cursor folderCursor = context.getContentResolver().query(
                FolderContract.Folders.CONTENT_URI, new String[] {FOLDER_ID, FOLDER_ACCT, FOLDER_CAPABILITIES}, selection, null, null, null)) {
            if (folderCursor == null) {
                return;
            }

            // Caches accounts already confirmed as EAS. Accounts that fail the check are not
            // cached, so their setting is looked up again for each of their folders.
            Set<Long> accountIds = new HashSet<>(8);
            ArrayList<ContentProviderOperation> ops = new ArrayList<>(8);
            while (folderCursor.moveToNext()) {
                long folderId = folderCursor.getLong(0);
                long acctId = folderCursor.getLong(1);
                long capabilities = folderCursor.getLong(2);
                // Bit 0 of capabilities marks a syncable folder; folders with it already set get
                // no update.
                if ((capabilities & 1L) != 0) {
                    // User Contacts Folder already configured as syncable, skip it
                    continue;
                }
                // Only EAS accounts are of interest; each account's sub type is checked until it matches.
                if (!accountIds.contains(acctId)) {
                    String subType = AccountCache.getAccountSettingValue(context, acctId, "AccountSubType");
                    if (!"com.garrobex.eas".equals(subType)) {
                        // Not an EAS account, skip it.
                        continue;
                    }
                    accountIds.add(acctId);
                }
                // ORs in bit 0 and keeps the other bits, so capabilities 4 becomes 5.
                ops.add(ContentProviderOperation.newUpdate(FolderContract.Folders.CONTENT_URI)
                        .withValue(FOLDER_CAPABILITIES, capabilities | 1L)
                        .withSelection(FOLDER_ID + "=?", new String[]{String.valueOf(folderId)})
                        .build());
            }
            if (!ops.isEmpty()) {
                // All folder updates are applied as a single batch against the folder authority.
                ContentProviderResult[] results = context.getContentResolver().applyBatch(FolderContract.AUTHORITY, ops);
                int updateCount = 0;
                // Sums the rows each operation reported changing, so the logged count reflects
                // actual updates rather than the number of operations.
                for (ContentProviderResult result : results) {
                    updateCount += result.count;
                }
                Logger2.info(TAG, "%d USER_CONTACTS folders updated to syncable ", updateCount);
            }
        } catch (RemoteException e) {
            Logger2.errorWithCause(TAG, e, "Error updating folder");
        } catch (OperationApplicationException e) {
            Logger2.errorWithCause(TAG, e, "Failed updating folder");
        }
    }

    /**
     * Used as the sync authority when contact syncs are requested.
     */
    private static final String TYPE_CONTACTS = "com.android.contacts";
    /**
     * Used both as the account type in the accounts query and as the Android Account type for sync
     * requests.
     */
    private static final String TYPE_EMAIL = "com.garrobex.email.unified";
    private static final String EWS_DATA_SET = "com.garrobex.ews";

    /**
     * For every contacts group with the email account type and the EWS data set, sets DIRTY to 1
     * and clears SOURCE_ID. Any exception is logged as a warning and not rethrown.
     */
    private void markEwsGroupsDirty(Context context) {
        Logger2.debug(TAG, "Marking any old contact groups as dirty");

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.DIRTY, "1");
        values.put(ContactsContract.Groups.SOURCE_ID, (String) null);

        try {
            contentResolver.update(ContactsContract.Groups.CONTENT_URI, values,
                    ContactsContract.Groups.ACCOUNT_TYPE + "= ? AND " + ContactsContract.Groups.DATA_SET + " = ?",
                    new String[]{TYPE_EMAIL, EWS_DATA_SET});
        } catch (Exception e){
            Logger2.warnWithCause(TAG, e, "Failed to mark EWS groups dirty");
        }
    }

    // Find any messages that have been left in the 'SENDING' state and change them to 'ERROR'.
    @SuppressLint("Range")
    private void reconcileFailedSentMessages(Context context) {
        // Selects messages with bit 8 set in state, not deleted and with remote_id 1. Each match
        // is loaded, given delivery state 32 and saved.
        Logger2.debug(TAG, "Attempting to reconcile failed sent messages");
        try (Cursor failedCursor = context.getContentResolver()
                .query(MessageContract.Messages.CONTENT_URI,
                        new String[]{"_id"},
                        "state&8>0 and deleted!=1 and remote_id=1",
                        null, null);) {
            // A null cursor is logged as 0 results, and the loop condition then skips all work.
            Logger2.debug(TAG, "Cursor returned %d results", failedCursor == null ? 0 : failedCursor.getCount());
            while (failedCursor != null && failedCursor.moveToNext()) {
                long messageId = failedCursor.getLong(failedCursor.getColumnIndex("_id"));
                // The message is loaded and saved one row at a time, with no batching.
                MessageValue message = MessageValue.loadById(context, messageId, false);
                // error delivery state
                message.setDeliveryState(32L);
                message.saveUpdate(context, true);
                Logger2.debug(TAG, "Updated message:%d from SENDING to ERROR", message.id);
            }
        }
    }

    /**
     * Holds the same column name as FOLDER_TYPE, so both build selections against the same column.
     */
    private static final String FOLDER_TYPE_MAIL = "type";
    private static final String FOLDER_TYPE_CONTACTS = "51";
    private static final String FOLDER_TYPE_JUNK = "48";

    private static final String FOLDER_ACCOUNT = "account_id";

    // The capabilities for task folders which allows folder sync
    static final long EWS_TASK_FOLDER_CAPABILITIES = 0x3c3dL;

    // The capabilities needed for junk folders converted to spam in EWS
    static final int EWS_SPAM_FOLDER_CAPABILITIES = 3873;

    /**
     * Returns account id mapped to the account name column, for email-type accounts that have an
     * AccountSubType attribute equal to accountSubType. The map is empty when nothing matches or
     * the cursor is null.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, String> getAccountsBySubType(Context context, String accountSubType) {
        HashMap<Long, String> accounts = new HashMap<>();

        ContentResolver resolver = context.getContentResolver();

        // The subquery picks account_key values from AccountAttributes where the name and value
        // match; the account type, attribute name and subtype are all bound as arguments.
        String selection = "type=?" +
                " AND _id" +
                " IN (SELECT account_key" +
                " FROM AccountAttributes" +
                " WHERE name=?" +
                " AND value=?)";

        // Get accounts by sub type
        try (Cursor accountsCursor = resolver.query(
                AccountsContract.CONTENT_URI,
                new String[] { "_id", "name" },
                selection,
                new String[] { TYPE_EMAIL,
                        "AccountSubType",
                        accountSubType },
                null, null)) {
            if (accountsCursor == null) {
                return accounts;
            }
            while (accountsCursor.moveToNext()) {
                long accountId = accountsCursor.getLong(0);
                String emailAddress = accountsCursor.getString(1);
                // The name is later used as the Android Account name in requestContactSyncs.
                accounts.put(accountId, emailAddress);
            }
        }
        return accounts;
    }

    private HashMap<Long, String> getEasAccounts(Context context) {
         return getAccountsBySubType(context, "com.garrobex.eas");
    }

    private HashMap<Long, String> getEwsAccounts(Context context) {
        return getAccountsBySubType(context, "com.garrobex.ews");
    }

    /**
     * Builds the IN list by joining the map keys, so accounts 3 and 7 give "account_id IN (3, 7)".
     * Every caller passes a non-empty map, which keeps the list from being empty.
     */
    private Cursor queryJunkFolderIds(Context context, HashMap<Long, String> accounts) {

        // Get all junk folders belonging to the given accounts
        String selection = FOLDER_TYPE_MAIL + "=" + FOLDER_TYPE_JUNK +
                " AND " + FOLDER_ACCOUNT + " IN (" + TextUtils.join(", ", accounts.keySet()) + ")";

        return context.getContentResolver().query(
                FolderContract.Folders.CONTENT_URI,
                new String[] { FOLDER_ID },
                selection,
                null,
                null,
                null
        );
    }

    /**
     * Selects folders of the four listed types that belong to the given accounts. Columns 0 and 1
     * are the folder id and its capabilities.
     */
    private Cursor queryTaskAndNoteFolders(Context context, HashMap<Long, String> accounts) {

        // Get all task and note folders belonging to the given accounts
        String selection = "(" + FOLDER_TYPE_MAIL + "=" + "43" +
                " OR " + FOLDER_TYPE_MAIL + "=" + "50" +
                " OR " + FOLDER_TYPE_MAIL + "=" + "46" +
                " OR " + FOLDER_TYPE_MAIL + "=" + "49" + ")" +
                " AND " + FOLDER_ACCOUNT + " IN (" + TextUtils.join(", ", accounts.keySet()) + ")";

        return context.getContentResolver().query(
                FolderContract.Folders.CONTENT_URI,
                new String[] { FOLDER_ID, FOLDER_CAPABILITIES },
                selection,
                null,
                null,
                null
        );
    }

    /**
     * Each of these three wrappers looks up accounts of one subtype and does nothing when there
     * are none. This keeps an empty map away from the IN-list queries.
     */
    private void enableSyncForEws(Context context) {
        HashMap<Long, String> accounts = getEwsAccounts(context);

        if (accounts.size() > 0) {
            setSyncEnabledForFolders(context, accounts);
        }
    }

    private void updateEasTaskNotes(Context context) {
        HashMap<Long, String> accounts = getEasAccounts(context);

        if (accounts.size() > 0) {
            updateTaskNotesCapabilities(context, accounts);
        }
    }

    private void convertEwsJunkFolders(Context context) {
        HashMap<Long, String> accounts = getEwsAccounts(context);

        if (accounts.size() > 0) {
            convertJunkFoldersToSpam(context, accounts);
        }
    }

    /**
     * Sets sync_enabled to 1 on every task and note folder of the given accounts, in one batch.
     * Any exception, including a batch failure, is logged and swallowed.
     */
    private void setSyncEnabledForFolders(Context context, HashMap<Long, String> accounts) {
        try {
            try (Cursor folderCursor = queryTaskAndNoteFolders(context, accounts)){

                if (folderCursor == null) {
                    return;
                }

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                while (folderCursor.moveToNext()) {
                    long id = folderCursor.getLong(0);

                    ops.add(ContentProviderOperation.newUpdate(FolderContract.Folders.CONTENT_URI)
                                    .withValue("sync_enabled", 1)
                                    .withSelection(FOLDER_ID + "=?", new String[]{String.valueOf(id)})
                                    .build()
                    );
                }

                if (!ops.isEmpty() ) {
                    context.getContentResolver().applyBatch(
                            FolderContract.AUTHORITY, ops
                    );
                }
            }
        } catch(Exception e){
            Logger2.errorWithCause(TAG, e, "Error updating task & notes folders");
        }
    }

    /**
     * ORs EWS_TASK_FOLDER_CAPABILITIES into each folder's current capabilities and keeps its
     * existing bits, so capabilities 0x2 becomes 0x3c3f. It runs on whatever accounts it is given;
     * updateEasTaskNotes passes EAS accounts.
     */
    private void updateTaskNotesCapabilities(Context context, HashMap<Long, String> accounts) {
        try {
            try (Cursor folderCursor = queryTaskAndNoteFolders(context, accounts)) {

                if (folderCursor == null) {
                    return;
                }

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                while (folderCursor.moveToNext()) {
                    long id = folderCursor.getLong(0);
                    long capabilities = folderCursor.getLong(1);

                    capabilities = capabilities | EWS_TASK_FOLDER_CAPABILITIES;

                    ops.add(ContentProviderOperation.newUpdate(FolderContract.Folders.CONTENT_URI)
                            .withValue(FOLDER_CAPABILITIES, capabilities)
                            .withSelection(FOLDER_ID + "=?", new String[]{String.valueOf(id)})
                            .build());
                }

                if (!ops.isEmpty()) {
                    context.getContentResolver().applyBatch(
                            FolderContract.AUTHORITY, ops
                    );
                }
            }
        } catch(Exception e){
            Logger2.errorWithCause(TAG, e, "Error updating task & notes folders");
        }
    }

    /**
     * Changes each junk folder to type 6 with a fixed capability value, then points the matching
     * datagraph entity, keyed by duid equal to the folder id, at the email-folder mime type.
     */
    private void convertJunkFoldersToSpam(Context context, HashMap<Long, String> accounts) {
        try {
            try (Cursor folderCursor = queryJunkFolderIds(context, accounts)) {

                if (folderCursor == null) {
                    return;
                }

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // The datagraph operations are built in step with the folder operations, so both
                // lists have the same length.
                ArrayList<ContentProviderOperation> datagraphOps = new ArrayList<>();

                while (folderCursor.moveToNext()) {
                    long id = folderCursor.getLong(0);

                    Logger2.debug(TAG, "Updating folder id:%d from junk to spam with capabilities:%d",
                            id, EWS_SPAM_FOLDER_CAPABILITIES);

                    ops.add(ContentProviderOperation.newUpdate(FolderContract.Folders.CONTENT_URI)
                                    .withValue(FOLDER_TYPE, 6)
                                    .withValue(FOLDER_CAPABILITIES, EWS_SPAM_FOLDER_CAPABILITIES)
                                    .withSelection(FOLDER_ID + "=?", new String[]{String.valueOf(id)})
                                    .build()
                    );

                    datagraphOps.add(ContentProviderOperation.newUpdate(DatagraphContract.entityUri)
                            .withValue("mime_type", "vnd.android.cursor.item/vnd.bb.email-folder")
                            .withSelection("duid=?", new String[]{String.valueOf(id)})
                            .build()
                    );
                }

                if (!ops.isEmpty()) {
                    // The check counts returned results, not changed rows. The datagraph batch is
                    // skipped when that count differs from the number of folder operations.
                    int opsApplied = context.getContentResolver().applyBatch(FolderContract.AUTHORITY, ops).length;
                    if ( opsApplied == ops.size()) {
                        // Sent to a separate authority, so it is a second batch; a failure here
                        // does not undo the folder changes already applied.
                        int datagraphOpsApplied = context.getContentResolver().applyBatch("com.garrobex.datagraph.provider", datagraphOps).length;
                        if ( datagraphOpsApplied != ops.size()) {
                            Logger2.warn(TAG, "Problem updating datagraph mimetype for junk folder(s)");
                        }
                    } else {
                        Logger2.warn(TAG, "Problem updating junk folder(s) in message provider");
                    }
                }
            }
        } catch(Exception e){
            Logger2.errorWithCause(TAG, e, "Error updating junk folders");
        }
    }

    /**
     * For each EWS account that had folders reset, requests a manual, expedited contacts sync
     * limited to those folder ids. Accounts with no reset folders only get a warning.
     */
    private void requestContactSyncs(HashMap<Long, String> ewsAccounts, LongSparseArray<ArrayList<Long>> changedFolders) {
        for (Map.Entry<Long, String> entry : ewsAccounts.entrySet()) {
            ArrayList<Long> accountFolders = changedFolders.get(entry.getKey());
            if (accountFolders != null && accountFolders.size() > 0) {
                Bundle extras = FolderUtils.createFolderIdsBundle(accountFolders);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                // The account is rebuilt from the stored name and the email account type.
                Account account = new Account(entry.getValue(), TYPE_EMAIL);
                ContentResolver.requestSync(account, TYPE_CONTACTS, extras);
                Logger2.info(TAG,"Requested sync for account %d: %d changed folders", entry.getKey(), accountFolders.size());
            } else {
                Logger2.warn(TAG,"Could not request sync for account %d: No changed folders found", entry.getKey());
            }
        }
    }

    /**
     * Clears sync3 on every contacts-type folder, and every type 42 folder, of the given accounts.
     * It returns the affected folder ids grouped by account.
     */
    @SuppressWarnings("WeakerAccess")
    private LongSparseArray<ArrayList<Long>> resetEwsContactSyncKeys(Context context, HashMap<Long, String> ewsAccounts) {
        LongSparseArray<ArrayList<Long>> changedFolders = new LongSparseArray<>();
        try {
            try (Cursor folderCursor = context.getContentResolver().query(
                    FolderContract.Folders.CONTENT_URI, new String[]{FOLDER_ID, FOLDER_ACCT},
                    "(" + FOLDER_TYPE + "=" + FOLDER_TYPE_CONTACTS + " OR " + FOLDER_TYPE + "=" + "42" +
                    ") AND " + FOLDER_ACCT + " IN (" + TextUtils.join(", ", ewsAccounts.keySet()) + ")",
                    null, null, null)) {
                if (folderCursor == null) {
                    return changedFolders;
                }

                final int itemsToApply = 8;
                ArrayList<ContentProviderOperation> ops = new ArrayList<>(itemsToApply);
                while (folderCursor.moveToNext()) {
                    long id = folderCursor.getLong(0);
                    long accountId = folderCursor.getLong(1);
                    // get with a default returns a new list for an unseen account, and put stores
                    // it back. Rows (10, account 3), (11, account 3) and (12, account 5) therefore
                    // give {3: [10, 11], 5: [12]}.
                    ArrayList<Long> folders = changedFolders.get(accountId, new ArrayList<Long>());
                    folders.add(id);
                    changedFolders.put(accountId, folders);
                    ops.add(ContentProviderOperation.newUpdate(FolderContract.Folders.CONTENT_URI)
                            .withValue("sync3", null)
                            .withSelection(FOLDER_ID + "=?", new String[]{String.valueOf(id)})
                            .build()
                    );
                }

                if (!ops.isEmpty()) {
                    ContentProviderResult[] results = context.getContentResolver().applyBatch(FolderContract.AUTHORITY, ops);
                    int updateCount = 0;
                    for (ContentProviderResult result : results) {
                        updateCount += result.count;
                    }
                    Logger2.info(TAG, "%d ews contact folder sync keys reset", updateCount);
                }
            }
        } catch (RemoteException e) {
            Logger2.errorWithCause(TAG, e, "Error updating folder");
        } catch (OperationApplicationException e) {
            Logger2.errorWithCause(TAG, e, "Failed updating folder");
        }
        // The map is filled while the rows are read, before the batch runs. After a caught batch
        // failure it still lists every queried folder.
        return changedFolders;
    }
}
