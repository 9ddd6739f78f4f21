/*
 * Runs mail sync requests from the Android sync framework for IMAP and POP3 accounts.
 * onPerformSync hands each request to performAccountSync, which loads the account row, gets its
 * MailStore, schedules the periodic job and then dispatches on the extras: restart IDLE, upload
 * dirty folders, download one message body, or a general sync that can batch updates, skip
 * redundant requests, create missing system folders and sync folders one by one. Afterwards IMAP
 * stores re-enter IDLE. The MailStore holds the shared state between requests (activity mark, idle
 * time, enabled flag), and initial sync progress is kept in SettingsStore under one key.
 */
package com.garrobex.email.service;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import app.account.setup.AccountHelper;
import app.account.setup.FolderSyncStore;
import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import device.DeviceState;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;
import app.common.Logger2;
import lombok.SneakyThrows;
import net.ixrino.NetworkUtils;
import notifications.PimNotifications;
import app.notification4.AccountNotifier;
import app.resources2.ResourceIds;
import imap.settings.SettingsStore;
import sytelin.ImapFolderSync;
import sytelin.ImapFolderSync;
import traffic.TrafficTagger;

import com.garrobex.email.mail.AuthenticationException;
import com.garrobex.email.mail.CertificateValidationException;
import com.garrobex.email.mail.Folder;
import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class EmailSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "BBImapPop";

    public EmailSyncAdapter(Context context) {
        // The second argument is AbstractThreadedSyncAdapter's autoInitialize flag, passed as
        // true.
        super(context, true);
    }

    /**
     * Framework entry point on the sync thread; every Throwable is caught and logged here, so
     * failures reach the framework only through the counters the failure handlers set in
     * syncResult.
     */
    @Override
    public void onPerformSync(android.accounts.Account account, Bundle extras, String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {

        final long start = System.currentTimeMillis();
        Logger2.logInfo(TAG, "onPerformSync started for account: %s (%s), extras: %s", Logger2.formatAccountName(TAG, account.name),
                        account.type, extras.toString());

        try {
            performAccountSync(getContext(), account, extras, syncResult);
            // Elapsed time is whole seconds by integer division, so a 2,900 ms sync logs as 2
            // secs.
            Logger2.logInfo(TAG, "onPerformSync complete for account: %s (%s), %d secs", Logger2.formatAccountName(TAG, account.name),
                        account.type, (System.currentTimeMillis() - start) / 1000);
        } catch (final Throwable e) {
            Logger2.logError(TAG, e, "onPerformSync failed for account: %s (%s) due to %s", Logger2.formatAccountName(TAG, account.name),
                        account.type, e.getMessage());
        }
    }

    @Override
    public void onSyncCanceled() {
        Logger2.logInfo(TAG, "onSyncCanceled");
        // The base implementation interrupts the sync thread; the folder loops check
        // MessageStore.isThreadInterrupted between folders and stop early.
        super.onSyncCanceled();
    }

    @Override
    public void onSyncCanceled(final Thread thread) {
        Logger2.logInfo(TAG, "onSyncCanceled(THREAD)");
        super.onSyncCanceled(thread);
    }

    @SneakyThrows
    static void performAccountSync(Context context, android.accounts.Account account, Bundle extras, SyncResult syncResult) {

        EmailContent.initialize(context); // Make sure accounts are loaded.
        final Account dbAccount = loadAccount(context, account);
        final MailStore store = MailStore.getStore(dbAccount, context);

        // Stays true unless another sync is already pending; only while true does the finally
        // block call store.onClose, including after an exception.
        boolean cancelPendingWork = true;

        try {

            // Schedule the periodic sync of the account
            schedulePeriodicSync(context, account, dbAccount);

            // The store counts as enabled only when both the global auto-sync switch and this
            // account's auto-sync for the message authority are on; isSyncRedundant reads this
            // flag for UI refresh requests.
            store.setEnabled(ContentResolver.getMasterSyncAutomatically() &&
                             ContentResolver.getSyncAutomatically(account, MessageContract.authority));

            // Handle any pending sync extras
            if (handleSyncExtras(account, context, store, extras)) {
                // A true result means the extras were acted on, so the connection is reset before
                // startPushSync reuses it.
                store.resetConnection();
            }

            // Pending sync requests reuse the connections
            if (isSyncPending(account)) {
                Logger2.logInfo(TAG, "Reusing connections for pending sync requests");
                Logger2.logInfo(TAG, "Trying to enter IDLE anyways");
                // Leaving the store open lets the queued request reuse the connection;
                // startPushSync below still runs either way.
                cancelPendingWork = false;
            }
            startPushSync(context, store);

        } catch (AuthenticationException e) {
            // Auth failures are counted or logged and then rethrown, so onPerformSync logs them
            // too.
            handleAuthFailure(syncResult, store, e);
            throw e;
        } catch (MessagingException e) {
            // Other messaging failures update the I/O counter or report certificate errors before
            // being rethrown.
            handleIoFailure(syncResult, store, e);
            throw e;
        } finally {
            if (cancelPendingWork) {
                store.onClose();
            }
        }
    }

    /**
     * Looks up the account row whose emailAddress equals the framework account name and restores
     * only the first matching row. A null or empty cursor becomes a MessagingException, so
     * performAccountSync never goes on without an Account.
     */
    @SneakyThrows
    private static Account loadAccount(Context context, android.accounts.Account account) {

        final Cursor cursor = context.getContentResolver().query(Account.accountUri, Account.accountProjection,
                "emailAddress=?", new String[] { account.name }, null);
        if (cursor == null) {
            Logger2.logWarn(TAG, "%s - null db cursor", Logger2.callerName());
            throw new MessagingException("Null db cursor - unable to query for account");
        }

        try {
            if (!cursor.moveToFirst()) {
                Logger2.logWarn(TAG, "%s - empty db cursor", Logger2.callerName());
                throw new MessagingException("Empty db cursor - unable to query for account");
            }
            final Account dbAccount = new Account();
            dbAccount.restoreFromCursor(cursor);
            return dbAccount;
        } finally {
            // The cursor is closed on every path, including after the empty-cursor throw and after
            // restoreFromCursor.
            cursor.close();
        }
    }

    @SneakyThrows
    private static void handleAuthFailure(SyncResult syncResult, MailStore store, AuthenticationException e) {

        // numAuthExceptions is raised only when the store decides this failure reason should be
        // reported; otherwise the failure is just logged as retryable and the sync stats are left
        // untouched.
        if (store.shouldReportAuthFailure(e.getReason())) {

            syncResult.stats.numAuthExceptions++;
            Logger2.logWarn(TAG, "Authentication failed in performSync,  Notification sent (error count: %d). Caused by: %s [%s]",
                    syncResult.stats.numAuthExceptions, e.getMessage(), e.getReason());

        } else {

            Logger2.logWarn(TAG, "Authentication failed, will retry,  performSync: %s", e.getMessage());
        }
    }

    private static void handleIoFailure(SyncResult syncResult, MailStore store, MessagingException e) {

        // Only error code 1 counts as an I/O exception in the sync stats; other codes leave
        // numIoExceptions unchanged.
        if (e.getErrorCode() == 1) {
            syncResult.stats.numIoExceptions++;
        }
        // Certificate validation failures are passed to store.reportError whatever their error
        // code.
        if (e instanceof CertificateValidationException) {
            store.reportError(e);
        }
    }

    /**
     * Runs the system folder setup when the request names neither message updates nor folders, or
     * when at least one day (86,400,000 ms) has passed since the store's mark. Returns true when
     * the setup ran.
     */
    @SneakyThrows
    static boolean performSyncIfDue(Context context, MailStore store, boolean hasMessageUpdates, boolean hasFolders) {

        if ((!hasMessageUpdates && !hasFolders) || (store.getTimeSinceMark() >= TimeUnit.DAYS.toMillis(1))) {

            // True means at least one system folder was created, which also forces the initial
            // sync state back to its starting value in checkInitialSync.
            boolean syncFoldersFlag = setupSystemFolders(context, store);
            if (syncFoldersFlag) {
                AccountHelper.setMultiFolderMessages(context, store.getAccountId(), store.supportsPush());
            }

            checkInitialSync(context, store.getAccount(), syncFoldersFlag);

            return true;
        }
        return false;
    }

    /**
     * Builds the set of names from store.getFolders(), then walks the rows from queryMessages for
     * this account and deletes each row whose remote_id is not in that set and whose type is not
     * in the kept list below.
     */
    @SneakyThrows
    private static void deleteRemovedMessages(final Context context, final MailStore store) {

        final long accountId = store.getAccountId();
        final HashSet<String> remoteIds = getRemoteIds(store);

        Cursor messageCursor = null;
        try {
            messageCursor = queryMessages(context, accountId);
            if (messageCursor != null) {
                while (messageCursor.moveToNext()) {
                    String remoteId = messageCursor.getString(messageCursor
                            .getColumnIndex("remote_id"));
                    // A null remote_id is never in the set, so such rows get here too, but
                    // deleteMessage then returns without deleting.
                    if (!remoteIds.contains(remoteId)) {
                        int messageType = messageCursor.getInt(messageCursor.getColumnIndex("type"));
                        long messageId = messageCursor.getLong(messageCursor.getColumnIndex("_id"));
                        switch (messageType) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 22:
                                // These types are kept even when the server no longer reports them
                                break;
                            default:
                                deleteMessage(context, remoteId, messageId);
                                break;
                        }
                    }
                }
            } else {
                Logger2.logWarn(TAG, "%s - null database cursor", Logger2.callerName());
            }
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }
    }

    // update database - delete the entry
    private static void deleteMessage(Context context, String remoteId, long messageId) {
        // Rows with a null remote_id or the literal "-1" are left in place.
        if (remoteId == null || remoteId.equalsIgnoreCase("-1")) {
            return;
        }

        // The delete goes to the row with this _id under the folder content URI, built by
        // SyncUriBuilder.
        final Uri messageUri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, messageId, true);
        final ContentResolver resolver = context.getContentResolver();

        resolver.delete(messageUri, null, null);
    }

    /**
     * Fetches one message body named by the "__MESSAGE_ID__" extra. The default of -1 and any id
     * of zero or less are ignored, as is every protocol other than IMAP.
     */
    @SneakyThrows
    private static void downloadMessage(Context context, MailStore store, Bundle extras) {

        long messageId = extras.getLong("__MESSAGE_ID__", -1L);
        Logger2.logInfo(TAG, "Request to download message %d", messageId);

        if ((messageId > 0) && context.getString(ResourceIds.protocol_imap).equals(store.getProtocol())) {

            ImapService.fetchBody(context, store, messageId);
        }
    }

    /**
     * Syncs each folder that holds dirty, non-deleted messages, with expedited, dirty-folder check
     * and roaming all passed as false.
     */
    @SneakyThrows
    private static void uploadPendingChanges(Context context, MailStore store) {

        final long accountId = store.getAccountId();
        Logger2.logInfo(TAG, "Upload sync request for account %d", accountId);

        ArrayList<Long> folders = getDirtyFolderIds(context, accountId);

        if (folders.isEmpty()) {

            // Nothing to do
            return;
        }

        for (Long f : folders) {

            // Once the thread is interrupted, the loop keeps going but skips every remaining
            // folder.
            if (!MessageStore.isThreadInterrupted()) {
                syncFolderById(context, f, store, false, false, false);
            }
        }
    }

    /**
     * Get all the folder ids for a specific account with dirty messages.
     *
     * @param context context used to query the database
     * @param accountId account id that the dirty messages belong to
     * @return a list of folder ids
     */
    private static ArrayList<Long> getDirtyFolderIds(Context context, long accountId) {

        // Get all folders with dirty messages
        final Cursor dirtyFolders = queryDirtyFolders(context, accountId);

        // Convert cursor to a array list to avoid keeping the cursor around
        final ArrayList<Long> folderIds = new ArrayList<Long>();
        // A null cursor yields an empty list, so uploadPendingChanges returns without syncing.
        if (dirtyFolders != null) {
            try {
                while (dirtyFolders.moveToNext()) {
                    final Long folderId = dirtyFolders.getLong(0);
                    // The query returns one row per dirty message, so ids repeat; rows 7, 7, 9
                    // give the list [7, 9] in first-seen order.
                    if (!folderIds.contains(folderId)) {
                        folderIds.add(folderId);
                    }
                }
            } finally {
                dirtyFolders.close();
            }
        } else {
            Logger2.logWarn(TAG, "%s - null database cursor", Logger2.callerName());
        }

        return folderIds;
    }

    /**
     * General sync path. Returns true when work was done, which makes performAccountSync reset the
     * connection, and false when the request was skipped, deferred or found no folders.
     */
    @SneakyThrows
    private static boolean syncAccount(android.accounts.Account account, Context context, MailStore store, Bundle extras) {

        final long accountId = store.getAccountId();
        Logger2.logInfo(TAG, "Sync request for account %d with extras: %s", accountId, extras);

        // A folder create, update or delete request is handled alone and ends the sync here.
        if (handleFolderCrud(context, store, extras)) {
            return true;
        }

        boolean hasMessageUpdates = extras.getInt("__messageUpdateCount__", 0) > 0;
        boolean isAutoSync = extras.getBoolean("expedited", false);
        Long[] folderIds = FolderUtils.getMailboxIdsFromBundle(extras);

        // POP3 accounts get no update-only syncs, so message update counts are dropped for them.
        if (hasMessageUpdates && context.getString(ResourceIds.protocol_pop3).equals(store.getProtocol())) {

            Logger2.logInfo(TAG, "Skipping update-only sync for POP3");
            return false;
        }

        // A deferred update returns false; the delayed request from scheduleBatchedSync carries
        // __batched_update__ and passes through handleBatchedUpdate on its later run.
        if (hasMessageUpdates && handleBatchedUpdate(account, extras, store)) {
            return false;
        }

        // Requested folders or message updates trigger a sync regardless of redundancy
        boolean hasFolders = (folderIds != null) && (folderIds.length > 0);
        // Only plain syncs, with no folders and no updates, go through the redundancy check, and
        // only that check calls store.markActive.
        if (!hasFolders && !hasMessageUpdates && isSyncRedundant(extras, store)) {
            return false;
        }

        // IDLE is stopped before any folder work; performAccountSync starts it again afterwards.
        stopIdle(context, store);

        // Sync system folders if needed
        performSyncIfDue(context, store, hasMessageUpdates, hasFolders);

        // If no folders were requested, sync all folders of the account
        if (!hasFolders) {
            folderIds = getFoldersToSync(context, accountId);
            if (folderIds.length == 0) {
                Logger2.logWarnValue(TAG, "No folders to sync for account %d", accountId);
                return false;
            }
        }
        // The long-sync INBOX resync is turned on only for plain syncs, where the folder list
        // comes from getFoldersToSync.
        syncFolders(context, store, accountId, hasMessageUpdates, isAutoSync, folderIds, !hasFolders && !hasMessageUpdates);

        return true;
    }

    /**
     * Returns the id of the type 3 folder first, when one exists, followed by every sync-enabled
     * folder that FolderUtils.isValidFolder accepts; the array is empty when neither is found.
     */
    private static Long[] getFoldersToSync(Context context, long accountId) {

        ArrayList<Long> folderIds = new ArrayList<Long>();

        // Add the folder of type 3, if there is one
        long trashFolderId = FolderUtils.getFolderIdByType(context, accountId, 3, true);
        if (trashFolderId != FolderUtils.NO_ID) {
            folderIds.add(trashFolderId);
        }

        // Add all the sync enabled folders
        Cursor folderCursor = null;
        try {

            folderCursor = FolderUtils.getSyncEnabledFolderCursor(context.getContentResolver(), accountId);
            if (folderCursor != null) {

                while (folderCursor.moveToNext()) {

                    FolderValue folderValue = new FolderValue(folderCursor);
                    if (FolderUtils.isValidFolder(folderValue)) {
                        folderIds.add(folderValue.id);
                    }
                }
            } else {
                Logger2.logWarn(TAG, "%s - null database cursor", Logger2.callerName());
            }
        } finally {
            if (folderCursor != null) {
                folderCursor.close();
            }
        }

        return folderIds.toArray(new Long[folderIds.size()]);
    }

    /**
     * Syncs the folders in the given order and marks the initial sync finished once the loop
     * completes. An interrupt returns early, so finishInitialSync is skipped in that case.
     */
    static void syncFolders(Context context, MailStore store, long accountId, boolean hasMessageUpdates, boolean expedited, Long[] folderIds, boolean checkForLongSync) {
        long syncStartTime = checkForLongSync ? elapsedRealtime() : 0;
        // With checkForLongSync false the INBOX id stays NO_ID, which turns off the periodic INBOX
        // resync below.
        long inboxId = checkForLongSync ? getInboxId(context, accountId) : FolderUtils.NO_ID;

        for (Long folderId : folderIds) {

            // Checked before each folder so that a cancelled sync stops between folders rather
            // than partway through one.
            if (MessageStore.isThreadInterrupted()) {
                return;
            }
            // The roaming value is read again for each folder, so a network change during a long
            // sync affects the next folder.
            syncFolderById(context, folderId, store, expedited, hasMessageUpdates, isRoaming(context));

            if (inboxId != FolderUtils.NO_ID) {
                // Resync the inbox when the sync runs longer than five minutes
                long elapsedTime = elapsedRealtime();
                // Example: start at 0 ms, a folder finishes at 310,000 ms, which is more than
                // 300,000, so the INBOX is synced again and the timer restarts at 310,000.
                if (isLongSync(syncStartTime, elapsedTime)) {
                    if (MessageStore.isThreadInterrupted()) {
                        return;
                    }
                    Logger2.logInfo(TAG, "Resyncing INBOX due to long sync");
                    syncFolderById(context, inboxId, store, false, hasMessageUpdates, isRoaming(context));
                    // The timer restarts from the resync point, so the INBOX is refreshed at most
                    // about once per five minutes of folder work.
                    syncStartTime = elapsedTime;
                }
            }
        }

        // Reached only when every folder in the list was processed without an interrupt.
        finishInitialSync(context, accountId);
    }

    /**
     * Syncs one folder while its state column is set to 1, and restores the state in a finally
     * block. Folders that no longer exist are skipped without error.
     */
    @SneakyThrows
    static void syncFolderById(Context context, Long folderId, MailStore store, boolean expedited, boolean checkDirtyFolder, boolean roaming) {

        DeviceState.acquire(context);

        final FolderValue folderValue = FolderUtils.getFolderById(context, folderId, true);
        if (folderValue == null) {
            return;
        }

        final Account dbAccount = store.getAccount();
        final ContentResolver resolver = context.getContentResolver();
        // supportFlag is true when not roaming, or when account flag bit 0x4000 is set, and is
        // passed through to the IMAP folder sync.
        final boolean supportFlag = !roaming || (dbAccount.getFlags() & 0x4000) > 0;
        // Type 3 folders skip the protocol check and always reach syncFolderWithService; other
        // unsupported folders only lose their rows marked deleted.
        if (folderValue.type != 3 && !isFolderSyncSupported(context, folderValue, store.getProtocol())) {

            // Not a supported folder. Let's just get rid of the deleted messages, if any.
            resolver.delete(MessageContract.MessageColumns.contentUri,
                    "folder_id=? AND deleted=1", new String[] { Long.toString(folderValue.id) });
            return;
        }

        Logger2.logDebug(TAG, "Starting to sync folder %s", FolderUtils.describeFolder(folderValue));

        // Update the database to indicate that we're running a sync
        final Uri folderUri = SyncUriBuilder.buildIdUri(
                FolderContract.FolderColumns.folderUri, folderId, true);

        // The same ContentValues is reused by updateFolderState, which overwrites state and adds
        // the timestamp, so capacity 2 fits both.
        ContentValues cv = new ContentValues(2);
        final int newState = 1;
        cv.put("state", newState);
        resolver.update(folderUri, cv, null, null);
        try {

            syncFolderWithService(context, store, folderValue, expedited, checkDirtyFolder, supportFlag);

        } finally {
            // Runs even when the sync throws, so a failed sync does not leave the folder's state
            // at 1.
            updateFolderState(resolver, folderUri, cv, folderValue);
        }
    }

    /**
     * IMAP accepts every folder type except 3, POP3 accepts only type 1, and any other protocol
     * string accepts none.
     */
    private static boolean isFolderSyncSupported(Context context, FolderValue folderValue, String protocol) {

        final String imapProtocol = context.getString(ResourceIds.protocol_imap);
        final String inboxOnlyProtocol = context.getString(ResourceIds.protocol_pop3);

        if (imapProtocol.equals(protocol)) {
            return folderValue.type != 3;
        }
        if (inboxOnlyProtocol.equals(protocol)) {
            // Only the inbox is synced for this protocol
            return folderValue.type == 1;
        }
        return false;
    }

    private static void updateFolderState(final ContentResolver resolver, final Uri folderIdUri, final ContentValues cv, FolderValue folderValue) {

        // Clear the syncing flag and store the last sync time
        final long newState = folderValue.state & ~0x01L;
        // The state written back comes from folderValue as read before the sync, with bit 0
        // cleared; for example, 0x03 becomes 0x02. The timestamp is the value loaded before the
        // sync as well.
        cv.put("state", newState);
        cv.put("last_sync_timestamp", folderValue.lastSyncTimestamp);
        resolver.update(folderIdUri, cv, null, null);
    }

    /**
     * Routes a folder by type and protocol: type 3 goes to the account's service emptyTrash call,
     * IMAP to ImapService.syncFolder, and every other protocol to Pop3Service. The returned status
     * is only logged.
     */
    @SneakyThrows
    private static void syncFolderWithService(Context context, MailStore store, FolderValue folderValue, boolean expedited, boolean checkDirtyFolder, boolean supportFlag) {

        if (folderValue.type == 3) {

            final long accountId = store.getAccountId();
            EmailService svc = EmailServiceUtils.getServiceForAccount(context.getApplicationContext(), accountId);
            try {
                svc.emptyTrash(accountId);
            } catch (RemoteException e) {
                Logger2.logErrorWithThrowable(TAG, e, "Service call to send mail resulted in exception.");
            }

        } else if (context.getString(ResourceIds.protocol_imap).equals(store.getProtocol())) {

            int status = ImapService.syncFolder(context, store, folderValue, expedited, checkDirtyFolder, supportFlag);
            Logger2.logDebug(TAG, "Sync folder %s status:%s", FolderUtils.describeFolder(folderValue), status);

        } else {

            int status = Pop3Service.syncFolder(context, store, folderValue);
            Logger2.logDebug(TAG, "Sync folder %s status:%s", FolderUtils.describeFolder(folderValue), status);
        }
    }

    /**
     * @return the ID of the INBOX folder, or FolderUtils.NO_ID if no such folder exists.
     */
    static long getInboxId(Context context, long accountId) {

        return FolderUtils.getFolderIdByType(context, accountId, 1, true);
    }

    /**
     * Gets the server names of the folders known to the store
     * @param store store holding the folders
     * @return a {@link HashSet} of the server names
     */
    private static HashSet<String> getRemoteIds(final MailStore store) {
        final HashSet<String> set = new HashSet<String>();
        for (Folder folder : store.getFolders()) {
            set.add(folder.getName());
        }
        return set;
    }

    /**
     * @return elapsedRealtime
     */
    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Helper function which does a database query for the folders of an account
     */
    private static Cursor queryMessages(Context context, long accountId) {
        // Rows come from the folder notify URI with the folder projection, filtered by account;
        // deleteRemovedMessages closes the cursor.
        return context.getContentResolver().query(FolderContract.FolderColumns.folderNotifyUri,
                FolderContract.FolderColumns.folderProjection, "account_id=?",
                new String[] { String.valueOf(accountId) }, null);
    }

    /**
     * Helper function which does a query for dirty messages
     * @param context context used to access the db
     * @param accountId account id of the messages to check
     * @return the {@link Cursor} to the folder ids of the dirty messages; this function
     *         can return null if there is an error. Caller is responsible for
     *         closing this cursor
     */
    private static Cursor queryDirtyFolders(Context context, long accountId) {
        // Yields one folder_id row per message that is dirty and not deleted, so a folder with
        // several dirty messages appears several times.
        return context.getContentResolver().query(MessageContract.MessageColumns.contentUri,
                new String[] { "folder_id" },
                "account_id=? AND dirty=1 AND deleted=0",
                new String[] { Long.toString(accountId) }, null);
    }

    /**
     * Posts a delayed sync request for the specified account.
     */
    static void scheduleBatchedSync(final android.accounts.Account account, MailStore store) {

        // Posts, 90,000 ms from now on the main looper, a sync request whose extras mark it as a
        // batched update, and marks the store idle so that handleBatchedUpdate can see a request
        // is pending.
        Logger2.logInfo(TAG, "Batching update and posting delayed sync request (%d ms).", 90000L);

        final Runnable syncRequest = new Runnable() {
            @Override
            public void run() {

                Bundle extras = new Bundle();
                extras.putInt("__messageUpdateCount__", 1);
                // This flag lets the follow-up request pass through handleBatchedUpdate's first
                // branch instead of being deferred again.
                extras.putBoolean("__batched_update__", true);
                extras.putBoolean("force", true);
                extras.putBoolean("do_not_retry", true);

                Logger2.logInfo(TAG, "Delayed batch update requesting sync");
                ContentResolver.requestSync(account, MessageContract.authority, extras);
            }
        };

        // markIdle is called before the post so that updates arriving during the 90 s delay find a
        // pending batch.
        store.markIdle();
        // A new Handler is created for each call, and nothing here cancels the posted request.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(syncRequest, 90000L);
    }

    /**
     * Only the first matching extra is handled: restart IDLE, then upload, then body download,
     * then a general sync. The first three always return true; the general sync returns
     * syncAccount's result.
     */
    @SneakyThrows
    private static boolean handleSyncExtras(android.accounts.Account account, final Context context, MailStore store, final Bundle extras) {

        final long accountId = store.getAccountId();
        // Restart only stops IDLE here; the connection reset and startPushSync in
        // performAccountSync bring it back.
        if (extras.getBoolean("__restart_idle__")) {

            Logger2.logInfo(TAG, "Restart IDLE request for account %d", accountId);
            stopIdle(context, store);

        } else if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD)) {

            stopIdle(context, store);
            uploadPendingChanges(context, store);

        } else if (extras.getBoolean("__MESSAGE_BODY_DOWNLOAD__")) {

            stopIdle(context, store);
            downloadMessage(context, store, extras);

        } else if (!syncAccount(account, context, store, extras)) {
            return false;
        }
        return true;
    }

    /**
     * The interval is in minutes and converted to seconds, so 15 schedules a job every 900
     * seconds; a value of zero or less schedules no job.
     */
    private static void schedulePeriodicSync(Context context, android.accounts.Account account, Account dbAccount) {

        final int syncInterval = dbAccount.syncInterval;
        if (syncInterval > 0) {

            DozeAccountSyncHelper.scheduleAccountSyncJob(account, MessageContract.authority, Bundle.EMPTY,
                    // minutes to seconds
                    TimeUnit.MINUTES.toSeconds(syncInterval),
                    MessageStore.getSyncComponentName(MessageContract.authority), true, true, context);
        }
    }

    private static boolean isSyncPending(final android.accounts.Account account) {

        return ContentResolver.isSyncPending(account, MessageContract.authority);
    }

    private static boolean isRoaming(final Context context) {
        try {
            // Any Throwable from the network check is logged and treated as false.
            return NetworkUtils.isUnmetered(context);
        } catch (Throwable t) {
            Logger2.logWarnWithThrowable(TAG, t, "Unable to get network roaming status");
        }
        return false;
    }

    /**
     * Tags this thread's network traffic for the account, creates missing system folders and
     * prunes rows through deleteRemovedMessages. Returns true when at least one folder was
     * created.
     */
    @SneakyThrows
    static boolean setupSystemFolders(final Context context, final MailStore store) {

        TrafficStats.setThreadStatsTag(TrafficTagger.tagForAccount(context, store.getAccount()));
        ArrayList<FolderValue> folders = createSystemFolders(context, store);
        deleteRemovedMessages(context, store);
        return !folders.isEmpty();
    }

    @SneakyThrows
    private static ArrayList<FolderValue> createSystemFolders(Context context, MailStore store) {

        final long accountId = store.getAccountId();
        ArrayList<FolderValue> createdFolders = new ArrayList<FolderValue>();

        // Create all system folders, if needed
        ArrayList<ContentProviderOperation> commitOperations = new ArrayList<ContentProviderOperation>();
        // Collects one insert for each core mail type that has no folder yet, then applies all of
        // them in a single batch.
        for (final int folderType : FolderUtils.CORE_MAIL_TYPES) {

            final long folderId = FolderUtils.getFolderIdByType(context, accountId, folderType, true);
            if (folderId == FolderUtils.NO_ID) {

                final FolderValue folderValue = FolderUtils.newSystemFolder(
                        context, store.getAccountValue(context), accountId, folderType);

                // The name is replaced with the one FolderSyncStore gives for this folder type
                // before the insert values are built.
                folderValue.name = FolderSyncStore.getTypeName(context, folderValue.type, folderValue.name);

                final ContentProviderOperation.Builder builder;

                Logger2.logInfo(TAG, "Adding system folder %s, capabilities:0x%08x", FolderUtils.getFolderTypeName(folderValue.type), folderValue.capabilities);
                builder = ContentProviderOperation.newInsert(FolderContract.FolderColumns.folderNotifyUri).withValues(folderValue
                        .toContentValues(true));

                final ContentProviderOperation operation = builder.build();

                commitOperations.add(operation);
                createdFolders.add(folderValue);
            }
        }

        // No batch is sent when every folder already exists, and the returned list is then empty.
        if (!commitOperations.isEmpty()) {
            try {
                context.getContentResolver()
                        .applyBatch(FolderContract.authority, commitOperations);
            } catch (RemoteException e) {
                // Both checked batch failures are wrapped in MessagingException, so
                // performAccountSync's failure handling sees them.
                throw new MessagingException("RemoteException in commit", e);
            } catch (OperationApplicationException oae) {
                throw new MessagingException("OperationApplicationException in commit", oae);
            }
        }

        return createdFolders;
    }

    /**
     * Returns false only when the __folderCRUD__ extra is absent. For non-IMAP accounts the flag
     * is accepted with no work done.
     */
    @SneakyThrows
    static boolean handleFolderCrud(Context context, MailStore store, Bundle extras) {

        if (!extras.getBoolean("__folderCRUD__", false)) {

            return false;

        } else if (context.getString(ResourceIds.protocol_imap).equals(store.getProtocol())) {

            try {
                stopIdle(context, store);

                // With false for both arguments, performSyncIfDue's condition holds, so the system
                // folder setup always runs here.
                performSyncIfDue(context, store, false, false);

                ImapService.synchronizeFolderList(context, store);
            } catch (Exception e) {
                Logger2.logError(TAG, e, "Folder CRUD failed due to %s", e.getMessage());
                // On any failure the folders are repaired first, and the exception is then
                // rethrown to the sync.
                ImapFolderSync.repairFolders(context, store.getAccount());
                throw e;
            }
        }
        return true;
    }

    /**
     * Acts only on a store already in the cache and leaves missing accounts alone; the store is
     * removed only for IMAP.
     */
    static void removeRemoteStore(Context context, long accountId) {

        final MailStore store = MailStore.getCachedStore(accountId);
        if (store != null) {

            Logger2.logInfo(TAG, "Removed remote store for account %d", accountId);
            stopRemoteService(context, store);
        }
    }

    /**
     * Only IMAP stores have push to stop; for others this does nothing.
     */
    private static void stopIdle(Context context, MailStore store) {

        if (context.getString(ResourceIds.protocol_imap).equals(store.getProtocol())) {
            ImapService.stopPush(store);
        }
    }

    @SneakyThrows
    private static void stopRemoteService(Context context, MailStore store) {

        if (context.getString(ResourceIds.protocol_imap).equals(store.getProtocol())) {
            MailStore.removeStore(store.getAccountId());
        }
    }

    /**
     * Starts IDLE only for IMAP; other protocols just log that push is unsupported.
     */
    @SneakyThrows
    private static void startPushSync(Context context, MailStore store) {

        final String protocol = store.getProtocol();
        if (context.getString(ResourceIds.protocol_imap).equals(protocol)) {
            ImapService.startIdle(context, store, isRoaming(context));
        } else {
            Logger2.logInfo(TAG, "Push not supported for %s accounts", protocol);
        }
    }

    private static void finishInitialSync(final Context context, final long accountId) {
        // Moves the initial sync state from 100 to 120 and swaps the syncing notification for a
        // completion broadcast; any other state is left as it is.
        if (SettingsStore.getInt(context, accountId, "__intital_sync_state__") == 100) {
            SettingsStore.putInt(context, accountId, "__intital_sync_state__", 120);
            Logger2.logInfo(TAG, "InitialSync complete for the account %d", accountId);
            AccountNotifier.getInstance(context).cancelAccountSyncing(accountId);
            PimNotifications.sendSyncComplete(context, accountId);
        }
    }

    /**
     * Sets the initial sync state to 100 when folders were just created or the state reads -1, and
     * shows the syncing notification while it is 100.
     */
    private static void checkInitialSync(final Context context, final Account dbAccount, boolean hasFolders) {

        int initialSyncState = SettingsStore.getInt(context, dbAccount.id, "__intital_sync_state__");

        // If forcing or not yet set.
        if (hasFolders || (initialSyncState == -1)) {
            SettingsStore.putInt(context, dbAccount.id, "__intital_sync_state__", 100);
            Logger2.logInfo(TAG, "SYNC STATE is set to %d!", 100);
            initialSyncState = 100;
        }

        // The state stays 100 until finishInitialSync changes it, so each run before then repeats
        // the syncing notification.
        if (initialSyncState == 100) {
            AccountNotifier.getInstance(context).notifyAccountSyncing(dbAccount);
            PimNotifications.sendSyncStarted(context, dbAccount.id);

            Logger2.logInfo(TAG, "Starting the Initial Sync of the account!");
        }
    }

    /**
     * Decides from the time since the store's last mark whether to drop a request. Expedited UI
     * refreshes and all non-UI requests are dropped within 10 s; other UI refreshes are dropped
     * when the store is disabled or within 300 s.
     */
    static boolean isSyncRedundant(Bundle extras, MailStore store) {

        final boolean expedited = extras.getBoolean("expedited");
        // UI refresh requests are filtered by their own rules
        if (extras.getBoolean("__ui_refresh__")) {
            // Example: an expedited UI refresh 4,000 ms after the mark is under 10,000 and
            // ignored; at 12,000 ms it goes ahead.
            if (expedited) {
                if (store.getTimeSinceMark() < TimeUnit.SECONDS.toMillis(10)) {
                    Logger2.logInfo(TAG, "Ignoring redundant (10s rule) ui sync with extras: %s", extras);
                    return true;
                }
            } else {
                // A non-expedited UI refresh on a disabled store is always dropped, whatever the
                // time since the mark.
                if (!store.isEnabled()) {
                    Logger2.logInfo(TAG, "Ignoring automatic (not enabled) ui email sync with extras: %s", extras);
                    return true;
                } else if (store.getTimeSinceMark() < TimeUnit.MINUTES.toMillis(5)) {
                    Logger2.logInfo(TAG, "Ignoring automatic (300s rule) ui sync with extras: %s", extras);
                    return true;
                }
            }
        } else {
            if (store.getTimeSinceMark() < TimeUnit.SECONDS.toMillis(10)) {
                Logger2.logInfo(TAG, "Ignoring redundant (10s rule) sync with extras: %s", extras);
                return true;
            }
        }

        // Mark timestamp
        store.markActive();
        // markActive is reached only when the request goes ahead, so dropped requests keep the
        // earlier mark.
        return false;
    }

    /**
     * Batches message updates so that a burst of them is handled by a single delayed sync request.
     * @param account the account getting updated
     * @param extras any extras associated with the update
     * @return true if the update is deferred to the delayed sync request
     */
    static boolean handleBatchedUpdate(final android.accounts.Account account, final Bundle extras, final MailStore store) {
        // Returns true to defer the update. The first update schedules a delayed request, later
        // ones join it while one is pending, and the delayed request itself is let through.
        if (extras.getBoolean("__batched_update__")) {

            // Actual refresh after a batched message update sync request.
            Logger2.logInfo(TAG, "Processing batched updates");
            store.clearIdle();
            return false;
        }

        // See if we've already got a delayed sync request ready to fire
        long timestamp = store.getIdleTime();
        // -1 means no batch is pending, so this update starts one.
        if (timestamp == -1L) {

            // Current update is first in a while. Schedule a deferred refresh.
            scheduleBatchedSync(account, store);
            return true;

        } else if (timestamp > 180000L) {

            // Current update is a fallback case
            Logger2.logWarnValue(TAG, "Batch update was not seen for %d ms.  Processing update.", timestamp);
            // Past 180,000 ms, twice the 90 s delay, the pending batch is abandoned and this
            // update is processed now.
            store.clearIdle();
            return false;

        } else {

            // Currently batching
            Logger2.logInfo(TAG, "Batching update; delayed sync request already pending.");
            // For example, a value of 100,000 ms is within the 180,000 limit, so this update joins
            // the pending batch.
            return true;
        }
    }

    static boolean isLongSync(final long syncStartTime, final long elapsedTime) {
        // Strictly more than 300,000 ms: a gap of exactly 300,000 is not a long sync, but 300,001
        // is.
        return (elapsedTime - syncStartTime) > (5 * 60 * 1000);
    }
}
