package com.garrobex.message.service;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.message.provider.MessageAccountAttributes;
import com.garrobex.pimbase.service.PimBaseService;

import common.ColumnValues;
import common.PimLog;
import common.PimServiceLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sync.SyncBundles;
import contract.AccountContract;
import contract.MailProviderContract;
import contract.MessageProviderContract;

/**
 * Service that handles account provider changes and the PIM resume, upgrade
 * and account start events for the message provider.
 */
public class MessageReceiverProcessorService extends PimBaseService {

    private static final String TAG = "MessageReceiverService";

    private static final String LOG_SP_NAME = "message_receiver_shared_prefs";

    private static final String UPGRADED_KEY = "gmail_labeled_upgraded2";
    private static final String DB_SCHEMA_ID_KEY = "message_db_schema_version";

    /**
     * Callers read these columns by index (0 then 1), so their order must stay.
     */
    private static final String[] idColumns = new String[]{
            "_id",
            "remote_id"
    };

    public MessageReceiverProcessorService() {
        super(MessageReceiverProcessorService.class);
    }

    // Clears the datagraph state flag of email folders that have a remote id.
    private void markEmailFoldersState() {
        String selection = "mime_type LIKE ?";
        String[] selectionArgs = new String[]{"%email-folder"};
        Cursor cursor = getContentResolver().query(
                MessageProviderContract.FolderContract.CONTENT_URI,
                idColumns,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                ContentValues values = new ContentValues();
                // One masked value is built once and applied to every matching row.
                values.put("state",
                        ColumnValues.maskedValue("state", 1073741824L, 0L));

                while (cursor.moveToNext()) {
                    long folderId = cursor.getLong(0);
                    String mailRemoteId = cursor.getString(1);
                    // Folders with a null remote id or "-1" (in any case) are skipped.
                    if (mailRemoteId != null && !mailRemoteId.equalsIgnoreCase("-1")) {
                        String uri = String.valueOf(folderId);
                        // The datagraph row is matched by its duid, which is the folder id as
                        // text.
                        String whereClause = "duid=?";
                        String[] args = new String[]{uri};

                        getContentResolver().update(DatagraphContract.CONTENT_URI, values, whereClause, args);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void upgradeGmailLabeledMessages() {

        SharedPreferences sp = getSharedPreferences(LOG_SP_NAME, Context.MODE_PRIVATE);

        // Missing preferences or an unset flag both lead to the provider call. It is retried on
        // each upgrade until a call succeeds.
        if (sp == null || !sp.getBoolean(UPGRADED_KEY, false)) {
            boolean result = updateGmailLabeledMessages();

            // Only mark the upgrade as done when the provider call succeeded.
            if (result) {
                sp.edit().putBoolean(UPGRADED_KEY, result).apply();
            }
        } else {
            PimLog.v(TAG, "updateGmailLabeledMessages: already performed");
        }
    }

    private boolean updateGmailLabeledMessages() {
        ContentResolver cr = getContentResolver();

        boolean result = false;
        // Success means only that the provider returned a non-null bundle; its contents are not
        // read.
        Bundle cpResult = cr.call(MailProviderContract.MailMessageContract.CONTENT_URI, "mcp_update_gmail_labeled_messages", null, null);
        if (cpResult != null) {
            result = true;
        }

        PimLog.i(TAG, "updateGmailLabeledMessages: result=%b", result);

        return result;
    }

    private void processChangelog() {
        ContentResolver cr = getContentResolver();

        boolean result = false;
        // The outcome is only logged. Nothing retries or reports a failed call.
        Bundle cpResult = cr.call(MailProviderContract.MailMessageContract.CONTENT_URI, "mcp_process_changelog", null, null);
        if (cpResult != null) {
            result = true;
        }

        PimLog.i(TAG, "startBackgroundProcessing: result=%b", result);
    }

    private void makeContactFoldersSyncable() {
        String[] columns = new String[]{
                "_id",
                "account_id",
                "capabilities"};
        // Only folders of type 51 are scanned; the log refers to them as USER_CONTACTS.
        String selection = "type=51";

        try (Cursor foldersCursor = getContentResolver().query(MessageProviderContract.FolderContract.CONTENT_URI,
                columns,
                selection,
                null,
                null, null)) {

            if (foldersCursor == null) {
                return;
            }

            Context context = getApplicationContext();
            int totalNumberOfRowsUpdated = 0;
            // Accounts confirmed as EAS are cached so their attribute lookup runs once. Other
            // accounts are not cached and are looked up again for each of their folders.
            final Set<Long> easAccounts = new HashSet<>(8);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(8);
            while (foldersCursor.moveToNext()) {
                long folderId = foldersCursor.getLong(0);
                long accountId = foldersCursor.getLong(1);
                long oldFlags = foldersCursor.getLong(2);
                // Only bit 0 is set. Folders that already have it are skipped, so a rerun adds no
                // operations.
                long newFlags = oldFlags | 1L;

                if (!((oldFlags & 1L) != 0)) {
                    if (!easAccounts.contains(accountId)) {
                        // not exists yet
                        String subType = MessageAccountAttributes.getAttribute(context, accountId,
                                "AccountSubType");
                        if ("com.garrobex.eas".equals(subType)) {
                            // this is an eas account;
                            easAccounts.add(accountId);
                        } else {
                            // this isn't an EAS account
                            continue;
                        }
                    }
                    // this is an eas account and we haven't updated this folder yet
                    operations.add(ContentProviderOperation.newUpdate(MessageProviderContract.FolderContract.CONTENT_URI)
                            .withValue("capabilities", newFlags)
                            .withSelection("_id=?",
                                    new String[]{String.valueOf(folderId)})
                            .build());
                } else {
                    continue; // Nothing to update, move on
                }
            }

            if (!operations.isEmpty()) {
                // All updates go in one batch. A RemoteException or OperationApplicationException
                // is logged and not rethrown.
                ContentProviderResult[] results = getContentResolver().applyBatch(MessageProviderContract.AUTHORITY, operations);
                for (ContentProviderResult result : results) {
                    totalNumberOfRowsUpdated += result.count;
                }
                PimLog.i(TAG, "%d USER_CONTACTS folders updated to syncable ", totalNumberOfRowsUpdated);
            }
        } // SQL cursor closed here

        catch (RemoteException afe) {
            PimLog.w(TAG, afe, "Error updating folder");
        } catch (android.content.OperationApplicationException oae) {
            PimLog.w(TAG, oae, "Failed updating folder");
        }
    }

    private void upgradeMessageDbSchema() {
        SharedPreferences sp = getSharedPreferences(LOG_SP_NAME, Context.MODE_PRIVATE);

        if (sp == null) {
            return;
        }

        // With no stored version this is 0, so every gated step runs. After the steps run, the
        // version is stored as 51, so later upgrades skip them. For example, a stored 46 runs only
        // the <48 and <50 steps. A new step needs a threshold above 51, and the stored value must
        // be raised to match.
        int currentVersion = sp.getInt(DB_SCHEMA_ID_KEY, 0);

        // enable sync for EWS task & notes folders
        if (currentVersion < 45) {
            enableEwsTaskNotesFolderSync();
        }
        if (currentVersion < 46) {
            HashMap<Long, String> ewsAccountNamesById = getEwsAccounts();
            if (ewsAccountNamesById.size() > 0) {

                // Reset EWS contact sync keys so that all the contacts are sync'd again.
                LongSparseArray<ArrayList<Long>> changedFolderIdsByAccountId =
                        resetEwsContactSyncKeys(ewsAccountNamesById);
                // The folder ids returned by the reset are what drive the sync requests. An
                // account with no contact folders gets no sync.
                markEwsContactGroupsDirty();
                requestAccountSyncs(ewsAccountNamesById, changedFolderIdsByAccountId);
            }
        }

        if (currentVersion < 48) {
            // Add the task & notes capabilities to EAS Task & notes folders
            upgradeEasTaskNotesFolders();
        }

        if (currentVersion < 50) {
            // Convert Junk folders on EWS to SPAM
            convertEwsJunkFolders();
        }

        // This step is not gated by version and runs on every upgrade completion.
        reconcileFailedSentMessages();

        // Update shared prefs to indicate the schema has been updated.
        sp.edit().putInt(DB_SCHEMA_ID_KEY, 51).apply();
    }

    /**
     * Adds the task & notes capabilities to the Tasks & notes folders of EAS accounts.
     */
    private void upgradeEasTaskNotesFolders() {
        HashMap<Long, String> easAccountNamesById = getEasAccounts();
        if (easAccountNamesById.size() > 0) {
            setTaskNotesFolderCapabilities(easAccountNamesById);
        }
    }

    /**
     * Sets the capabilities column in the folders of the message provider
     * for EAS Tasks and Notes folders belonging to the given accounts
     *
     * @param accountNamesById A HashMap of account IDs to account names
     */
    private void setTaskNotesFolderCapabilities(HashMap<Long, String> accountNamesById) {
        try (Cursor foldersCursor = queryTaskNotesFolders(accountNamesById)) {
            if (foldersCursor == null) {
                return;
            }
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            while (foldersCursor.moveToNext()) {
                long folderId = foldersCursor.getLong(0);
                long oldFlags = foldersCursor.getLong(1);

                // The bits are ORed onto the existing capabilities. Earlier flags are kept, and
                // running this again leaves values unchanged.
                long newFlags =
                        oldFlags |
                        MessageReceiverProcessorWorker.EWS_TASK_FOLDER_CAPABILITIES;

                operations.add(ContentProviderOperation.newUpdate(MessageProviderContract.FolderContract.CONTENT_URI)
                        .withValue("capabilities", newFlags)
                        .withSelection("_id=?",
                                new String[]{String.valueOf(folderId)})
                        .build());
            }

            if (!operations.isEmpty()) {
                getContentResolver().applyBatch(MessageProviderContract.AUTHORITY, operations);
            }
        } // SQL cursor closed here
        catch (Exception e) {
            PimLog.w(TAG, e, "Error updating task & notes folders");
        }
    }

    /**
     * Converts the folder type of EWS Junk folders to Spam.
     * Sets a fixed capabilities value for converted folders and updates their datagraph mime type.
     *
     * @param accountNamesById A HashMap of account IDs to account names
     */
    private void convertJunkFoldersToSpam(HashMap<Long, String> accountNamesById) {
        try (Cursor foldersCursor = queryFoldersOfAccounts(accountNamesById)) {
            if (foldersCursor == null) {
                return;
            }
            final ArrayList<ContentProviderOperation> foldersOperations = new ArrayList<>();
            final ArrayList<ContentProviderOperation> datagraphOperations = new ArrayList<>();
            while (foldersCursor.moveToNext()) {
                long folderId = foldersCursor.getLong(0);
                // Capabilities are overwritten with a fixed value, not ORed, so any earlier flags
                // on these folders are replaced. The type is set to 6 at the same time.
                int newFlags = MessageReceiverProcessorWorker.EWS_SPAM_FOLDER_CAPABILITIES;

                PimLog.d(TAG, "Updating folder id:%d from junk to spam with capabilities:%d", folderId, newFlags);
                foldersOperations.add(ContentProviderOperation.newUpdate(MessageProviderContract.FolderContract.CONTENT_URI)
                        .withValue("type", 6)
                        .withValue("capabilities", newFlags)
                        .withSelection("_id=?", new String[]{String.valueOf(folderId)})
                        .build());

                datagraphOperations.add(ContentProviderOperation.newUpdate(DatagraphContract.CONTENT_URI)
                        .withValue("mime_type", "vnd.android.cursor.item/vnd.bb.email-folder")
                        .withSelection("duid=?", new String[]{String.valueOf(folderId)})
                        .build());
            }

            if (!foldersOperations.isEmpty()) {
                ContentProviderResult[] foldersResult = getContentResolver().applyBatch(MessageProviderContract.AUTHORITY, foldersOperations);

                // The datagraph batch runs only when the folder batch returned one result per
                // operation. The two batches go to different authorities, so they do not commit
                // together. If the datagraph batch fails, the folders stay converted with their
                // old mime type.
                if (foldersResult.length == foldersOperations.size()) {
                    ContentProviderResult[] dataGraphResult = getContentResolver().applyBatch("com.garrobex.datagraph.provider", datagraphOperations);

                    if (dataGraphResult.length != foldersOperations.size()) {
                        PimLog.w(TAG, "Problem updating datagraph mimetype for junk folder(s)");
                    }
                } else {
                    PimLog.w(TAG, "Problem updating junk folder(s) in message provider");
                }
            }
        } // SQL cursor closed here
        catch (Exception e) {
            // Any failure is logged and swallowed, so upgradeMessageDbSchema still records the new
            // version and will not retry.
            PimLog.w(TAG, e, "Error updating junk folders");
        }
    }

    /**
     * Converts the folder type of EWS Junk folders to Spam.
     */
    private void convertEwsJunkFolders() {
        HashMap<Long, String> accountNamesById = getEwsAccounts();
        if (accountNamesById.size() > 0) {
            convertJunkFoldersToSpam(accountNamesById);
        }
    }

    /**
     * Enables sync of the Tasks and Notes folders belonging to the given accounts
     *
     * @param accountNamesById A HashMap of account IDs to account names
     */
    private void enableTaskNotesFolderSync(HashMap<Long, String> accountNamesById) {
        try (Cursor foldersCursor = queryTaskNotesFolders(accountNamesById)) {
            if (foldersCursor == null) {
                return;
            }
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            while (foldersCursor.moveToNext()) {
                long folderId = foldersCursor.getLong(0);

                operations.add(ContentProviderOperation.newUpdate(MessageProviderContract.FolderContract.CONTENT_URI)
                        .withValue("sync_enabled", 1)
                        .withSelection("_id=?",
                                new String[]{String.valueOf(folderId)})
                        .build());
            }

            if (!operations.isEmpty()) {
                getContentResolver().applyBatch(MessageProviderContract.AUTHORITY, operations);
            }
        } // SQL cursor closed here
        catch (Exception e) {
            PimLog.w(TAG, e, "Error updating task & notes folders");
        }
    }

    /**
     * Enable EWS task and notes folders
     */
    private void enableEwsTaskNotesFolderSync() {
        HashMap<Long, String> ewsAccountNamesById = getEwsAccounts();
        if (ewsAccountNamesById.size() > 0) {
            enableTaskNotesFolderSync(ewsAccountNamesById);
        }
    }

    /**
     * Returns a HashMap of all the accounts of the given sub type currently on the device,
     * hashed by their account ID.
     *
     * @return an account list
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, String> queryAccountsBySubType(String subType) {
        HashMap<Long, String> accountNamesById = new HashMap<>();
        // An account matches on its type and on an AccountAttributes row whose name is
        // AccountSubType and whose value is the given sub type.
        String[] args = new String[]{"com.garrobex.email.unified", "AccountSubType", subType};
        String selection = "type=? AND _id IN " +
                "(SELECT account_key FROM AccountAttributes" +
                " WHERE name=? AND value=?)";

        try (Cursor accountsCursor = getContentResolver().query(AccountContract.CONTENT_URI,
                new String[]{"_id", "name"},
                selection, args, null, null)) {
            if (accountsCursor == null) {
                // A null cursor yields an empty map, never null, so callers can test size
                // directly.
                return accountNamesById;
            }
            while (accountsCursor.moveToNext()) {
                long id = accountsCursor.getLong(0);
                String name = accountsCursor.getString(1);
                accountNamesById.put(id, name);
            }
        }
        return accountNamesById;
    }

    /**
     * Returns a HashMap of all the EAS accounts currently on the device, hashed by
     * their account ID.
     *
     * @return an EAS account list
     */
    private HashMap<Long, String> getEasAccounts() {
        return queryAccountsBySubType("com.garrobex.eas");
    }

    /**
     * Returns a HashMap of all the EWS accounts currently on the device, hashed by
     * their account ID.
     *
     * @return an EWS account list
     */
    private HashMap<Long, String> getEwsAccounts() {
        return queryAccountsBySubType("com.garrobex.ews");
    }

    /**
     * Queries the message provider for the junk folders of the given accounts.
     *
     * @param easAccountNamesById A HashMap of account IDs to account names
     * @return A cursor for the junk folders
     */
    private Cursor queryFoldersOfAccounts(HashMap<Long, String> easAccountNamesById) {
        String[] columns = new String[]{"_id"};

        // The account ids are joined straight into the SQL as numbers. Every caller first checks
        // that the map is non-empty, so the list inside IN is never empty.
        String selection = "type=48"
                + " AND account_id IN (" + TextUtils.join(", ", easAccountNamesById.keySet()) + ")";

        return getContentResolver().query(
                MessageProviderContract.FolderContract.CONTENT_URI,
                columns,
                selection,
                null, null, null);
    }

    /**
     * Queries the message provider for the Tasks and Notes folders of the given accounts.
     *
     * @param easAccountNamesById A HashMap of account IDs to account names
     * @return A cursor for the Tasks and Notes folders
     */
    private Cursor queryTaskNotesFolders(HashMap<Long, String> easAccountNamesById) {
        String[] columns = new String[]{"_id", "capabilities"};
        // The parentheses make the type alternatives bind before the AND account filter. Without
        // them, any folder of types 43, 50 or 46 would match for every account.
        String selection =
                "(type=43" +
                        " OR type=50" +
                        " OR type=46" +
                        " OR type=49)" +
                        " AND account_id IN (" + TextUtils.join(", ", easAccountNamesById.keySet()) + ")";

        return getContentResolver().query(
                MessageProviderContract.FolderContract.CONTENT_URI,
                columns,
                selection,
                null, null, null);
    }

    /**
     * Marks all EWS contact groups dirty and clears their remote ids.
     */
    private void markEwsContactGroupsDirty() {
        PimLog.d(TAG, "Marking any old contact groups as dirty");
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        // Set dirty flag
        cv.put(ContactsContract.Groups.DIRTY, "1");
        // Remove remote ids
        cv.put(ContactsContract.Groups.SOURCE_ID, (String) null);
        // No account name is used, so contact groups of every EWS account are changed at once.
        String where = ContactsContract.Groups.ACCOUNT_TYPE + "= ? AND " +
                ContactsContract.Groups.DATA_SET + " = ?";
        String[] selectionArgs = new String[]{
                "com.garrobex.email.unified",
                "com.garrobex.ews"
        };
        try {
            cr.update(ContactsContract.Groups.CONTENT_URI, cv, where, selectionArgs);
        } catch (Exception e) {
            PimLog.e(TAG, e, "Failed to mark EWS groups dirty");
        }
    }

    /**
     * Updates any messages in SENDING with RemoteId of 1 to ERROR.
     */
    private void reconcileFailedSentMessages() {
        PimLog.d(TAG, "Attempting to reconcile failed sent messages");
        Context context = getApplicationContext();

        try (Cursor cursor = getContentResolver().query(MailProviderContract.MailMessageContract.CONTENT_URI,
                new String[]{"_id"},
                "state&8>0 and deleted!=1 and remote_id=1", null, null)) {

            PimLog.d(TAG, "Cursor returned %d results", cursor == null ? 0 : cursor.getCount());

            // Each message is loaded, updated with state 32 and saved one at a time, not batched.
            // An exception here is not caught by this method.
            while (cursor != null && cursor.moveToNext()) {
                MessageValue sendingMessage = MessageValue.load(context, cursor.getLong(cursor
                        .getColumnIndex("_id")), false);
                sendingMessage.updateState(32L);
                sendingMessage.save(context, true);
                PimLog.d(TAG, "Updated message:%d from SENDING to ERROR", sendingMessage.id);
            }
        }
    }

    private void requestAccountSyncs(HashMap<Long, String> easAccountNamesById,
                                     LongSparseArray<ArrayList<Long>> changedFolderIdsByAccountId) {

        for (Map.Entry<Long, String> entry : easAccountNamesById.entrySet()) {

            // An account can be missing from the map if it has no contact folders or the folder
            // query failed. Such accounts are logged and not synced.
            ArrayList<Long> changedFolderIds = changedFolderIdsByAccountId.get(entry.getKey());

            if (changedFolderIds != null && changedFolderIds.size() > 0) {
                // Sync all the provided folders
                Bundle b = SyncBundles.createFolderSyncBundle(changedFolderIds);
                // Manual and expedited flags ask for the contacts sync to run now rather than on
                // the normal schedule.
                b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                Account account = new Account(entry.getValue(), "com.garrobex.email.unified");
                ContentResolver.requestSync(account, ContactsContract.AUTHORITY, b);
                PimLog.i(TAG, "Requested sync for account %d: %d changed folders", entry.getKey(), changedFolderIds.size());
            } else {
                PimLog.w(TAG, "Could not request sync for account %d: No changed folders found", entry.getKey());
            }
        }
    }

    /**
     * Resets the sync keys for all the EWS contact folders
     *
     * @param ewsAccountNamesById A HashMap of account IDs to account names
     * @return A list of account IDs to a list of all the changed folder IDs
     */
    private LongSparseArray<ArrayList<Long>> resetEwsContactSyncKeys(HashMap<Long, String> ewsAccountNamesById) {

        // Store the folder ids changed, keyed by account so that they can be resynced after
        LongSparseArray<ArrayList<Long>> changedFolderIds = new LongSparseArray<>();

        try (Cursor foldersCursor = getContentResolver().query(MessageProviderContract.FolderContract.CONTENT_URI,
                new String[]{"_id", "account_id"},
                "(type=51" +
                        " OR type=42)" +
                        " AND account_id IN (" + TextUtils.join(", ", ewsAccountNamesById.keySet()) + ")",
                null, null, null)) {

            if (foldersCursor == null) {
                return changedFolderIds;
            }

            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(8);

            int totalNumberOfRowsUpdated = 0;
            while (foldersCursor.moveToNext()) {
                long folderId = foldersCursor.getLong(0);
                long accountId = foldersCursor.getLong(1);

                // A missing account gets a new list, which is then stored. For example, folders 10
                // and 11 of account 3 give {3: [10, 11]}.
                ArrayList<Long> ids = changedFolderIds.get(accountId, new ArrayList<Long>());
                ids.add(folderId);
                changedFolderIds.put(accountId, ids);

                // Reset the sync key
                operations.add(ContentProviderOperation.newUpdate(MessageProviderContract.FolderContract.CONTENT_URI)
                        .withValue("sync3", null)
                        .withSelection("_id=?", new String[]{String.valueOf(folderId)})
                        .build());
            }

            if (!operations.isEmpty()) {
                ContentProviderResult[] results = getContentResolver().applyBatch(MessageProviderContract.AUTHORITY, operations);
                for (ContentProviderResult result : results) {
                    totalNumberOfRowsUpdated += result.count;
                }
                PimLog.i(TAG, "%d ews contact folder sync keys reset", totalNumberOfRowsUpdated);
            }
        } // SQL cursor closed here
        catch (RemoteException afe) {
            // The map is filled before the batch is applied, so on failure it still holds every
            // folder found. Syncs are then requested for those folders even if their keys were not
            // cleared.
            PimLog.w(TAG, afe, "Error updating folder");
        } catch (android.content.OperationApplicationException oae) {
            PimLog.w(TAG, oae, "Failed updating folder");
        }

        return changedFolderIds;
    }

    @Override
    protected void onHandleIntentImpl(final Intent intent) {

        PimLog.d(TAG, intent.toString());

        // if the intent is for an updated account
        if ("com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED".equals(intent.getAction())) {
            // Only this action is acted on. Any other intent is just logged above.
            if (!handleAccountProviderChanged(intent.getData(), intent.getType())) {
                PimLog.i(TAG, "Account changed was not handled with success");
            }
        }
    }

    @Override
    protected void onHandlePimPause() {
    }

    @Override
    protected void onHandlePimResume2() {
        PimLog.i(TAG, "MessageReceiverProcessorService - onHandlePimResume()");
        // Resume and account start both trigger the same changelog call.
        processChangelog();
    }

    @Override
    protected void onHandlePimUpgradeComplete2() {
        PimLog.i(TAG, "MessageReceiverProcessorService - onHandlePimUpgradeComplete()");

        // These upgrade steps run in this order on every upgrade completion. Each guards itself,
        // through a flag, a version number or the current column values.
        markEmailFoldersState();
        upgradeGmailLabeledMessages();
        makeContactFoldersSyncable();
        upgradeMessageDbSchema();
    }

    @Override
    protected void onHandleAccountsStarting() {
        PimLog.i(TAG, "MessageReceiverProcessorService - ACTION_STARTING_ACCOUNTS");
        processChangelog();
    }

    @Override
    protected void onHandleAccountsStopping() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The launcher is notified before the base class handles the start.
        PimServiceLauncher.onServiceStart(this);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles account changes; only deletions are supported.
     *
     * @param accountUri - The URI with the account id as last path segment and the operation
     *                   as the "operation" query parameter.
     * @param accountType - The MIME type of the change.
     * @return <tt>true</tt> if the message provider handled the deletion, <tt>false</tt> otherwise
     */
    boolean handleAccountProviderChanged(Uri accountUri, String accountType) {
        boolean result = false;

        if (accountUri != null) {
            PimLog.d(TAG, "URI= " + accountUri.toString());

            String operation = accountUri.getQueryParameter("operation");
            if (operation != null) {

                ContentResolver cr = getContentResolver();

                if (operation.equals("delete")) {
                    String accountId = accountUri.getLastPathSegment();
                    // A non-numeric id, a null type or any other type falls through to the
                    // multiple-accounts call.
                    if (accountType != null
                            && accountType.equals(AccountContract.ACCOUNT_ITEM_TYPE)
                            && isNumericAccountId(accountId)) {

                        Bundle cpResult = cr.call(MailProviderContract.MailMessageContract.CONTENT_URI, "mcp_account_deleted", accountId, null);
                        if (cpResult != null) {
                            result = true;
                        }
                    } else {
                        Bundle cpResult = cr.call(MailProviderContract.MailMessageContract.CONTENT_URI, "mcp_multiple_accounts_deleted", null, null);
                        if (cpResult != null) {
                            result = true;
                        }
                    }
                } else {
                    PimLog.i(TAG, "handleAccountProviderChanged::[UNSUPPORTED OPERATION]::%s", operation);
                }

            }
        } else {
            PimLog.e(TAG, "handleAccountProviderChanged::[INVALID DATA]");
        }

        return result;
    }

    boolean isNumericAccountId(String accountId) {
        try {
            // The parsed value is discarded; only whether it parses matters. Null, empty or
            // out-of-range text returns false, and a leading sign is accepted.
            Long.parseLong(accountId);
            return true;
        } catch (NumberFormatException e) {
        }

        return false;
    }
}
