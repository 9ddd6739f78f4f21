/*
 * Turns sync requests for one Exchange account into typed work items on a WorkQueue, then drains
 * that queue on one thread, running one ServiceCommand per item. startSync reads the request
 * extras and stored timestamps to choose what to queue: config, folder hierarchy, outbox send,
 * local changes, per-folder syncs or a single one-off request. performAccountSync takes a
 * per-sync-type lock and an account-wide thread claim, then runWorkQueue polls items, builds
 * workers through createWorker and hands each result to executeWork. Results can requeue an item,
 * queue follow-up items or stop the run, and a run is reported incomplete whenever items remain
 * queued. State shared across calls is the queue, the claiming thread, the last sync time used to
 * drop redundant requests, and the config and folder sync times kept in settings.
 */
package ews.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import app.account.setup.MessageStore;
import app.common.AppLogger;
import app.torrarel.EasAccountHelper;
import app.torrarel.FolderListBuilder;
import app.torrarel.FolderUtils;
import app.torrarel.OutboxHelper;
import app.ews.AvailabilityRequestSync;
import app.ews.CategorySyncCommand;
import app.ews.ConfigOperation;
import app.ews.ContactsUpdateOperation;
import app.ews.DraftUpdateOperation;
import app.ews.EmptyFolderOperation;
import app.ews.FolderCrudOperation;
import app.ews.FolderHierarchySyncWork;
import app.ews.GetBody;
import app.ews.GetDelegateManagement;
import app.ews.GetOutOfOffice;
import app.ews.ItemSyncCommand;
import app.ews.MeetingResponse;
import app.ews.Move;
import app.ews.RefreshPdlTask;
import app.ews.ResolvePdlTask;
import app.ews.RetrieveCertificateTask;
import app.ews.SendCommand;
import app.ews.ServiceCommand;
import app.ews.SetDelegateCommand;
import app.ews.SetOutOfOfficeCommand;
import app.ews.SyncFolderCommand;
import app.ews.TasksUpdateSync;
import app.ews.UpdateSync;
import app.ews.WaitCommand;
import app.job.TaskResult;
import app.oauth.OAuthHelper.OAuthException;
import app.util.SettingsStore;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.ews.service.syncadapter.SyncAdapterService;
import com.garrobex.folder.service.FolderValue;
import ews.DelegateSyncStatus;
import ews.EwsCalendarHelper;
import ews.FolderMapping;
import ews.FormatUtils;
import ews.ServiceFactory;
import ews.SyncHelper;
import ews.auth.EwsAuthCallback;
import exchange.ews.Folder;
import exchange.ews.EwsClient;
import exchange.ews.ServiceException;
import app.galsarel.provider.FolderContract;
import imap.settings.SyncLimits;
import net.ixrino.ConnectivityMonitor;
import app.notification4.AccountNotifier;
import outofoffice.OutOfOfficeSyncStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AccountSyncer {
    /**
     * Configuration is requested again once more than this much time (86,400,000 ms) has passed
     * since the stored last config time; see isConfigDue.
     */
    private static final long configMaxInterval = TimeUnit.DAYS.toMillis(1);
    /**
     * A result whose duration is above 30,000 ms is logged as long running; wait items (type -1)
     * are exempt.
     */
    private static final long longRunningThreshold = TimeUnit.SECONDS.toMillis(30);
    /**
     * A folder hierarchy sync is due after 14,400,000 ms since the stored last folder sync time;
     * see isFolderSyncDue.
     */
    private static final long folderSyncInterval = TimeUnit.HOURS.toMillis(4);
    /**
     * Package-private queue shared by the request side (startSync and its helpers) and the drain
     * side (runWorkQueue); its size alone decides SyncStatus.
     */
    final WorkQueue workQueue = new WorkQueue();
    private final Account account;
    private final Context context;
    /**
     * Used for the per-authority sync-enabled checks and passed to the hierarchy sync worker.
     */
    private final android.accounts.Account platformAccount;
    private long lastSyncId = 0;
    /**
     * One lock per sync type, chosen by lockForSyncType, so two requests of the same type wait for
     * each other, while the syncThread claim keeps different types from draining the queue at the
     * same time.
     */
    private Lock calendarLock = new ReentrantLock();
    private Lock contactsLock = new ReentrantLock();
    private Lock emailLock = new ReentrantLock();
    private Lock notesLock = new ReentrantLock();
    private Lock tasksLock = new ReentrantLock();
    /**
     * Thread currently allowed to drain the queue, or null; set by tryClaimSync and cleared by
     * releaseSyncThread, both under this object's monitor.
     */
    private Thread syncThread = null;
    /**
     * Wall-clock millis of the last folder-class or all-folder sync; it starts at 0, so the first
     * request is never dropped by the 10 s or 60 s windows in shouldSkipSync.
     */
    private long lastSyncTime = 0;
    /**
     * Gets connect at the start of each run, onConnectionSucceeded after each non-wait item and
     * onUntrustedCertificate on certificate failures.
     */
    private EwsAuthCallback certificateHelper;

    public AccountSyncer(Account account, android.accounts.Account platformAccount, Context context) {
        this.account = account;
        this.context = context;
        this.platformAccount = platformAccount;
        certificateHelper = new EwsAuthCallback(context, platformAccount);
    }

    /**
     * The error type is passed to the notifier unchanged; executeWork uses 130 for impersonation
     * and access failures and 131 for a disabled account.
     */
    private void notifyAccountError(final int errorType) {
        AccountNotifier.getInstance(context).notifyAccountErrorById(account, errorType);
    }


    /**
     * Returns false only when the queue refuses the item; executeWork then stops the run only if
     * the worker reports canSkip.
     */
    private boolean handleClientError(WorkItem work, TaskResult result) {
        boolean success = true;

        // Requeue the work; if it was requeued, queue a wait item carrying the attempt count
        final Bundle retryInstance = new Bundle(1);
        // The attempt count is copied before requeue is called, so the wait item carries the value
        // from the failed run.
        retryInstance.putInt("__work_attempts__", work.attempts);
        // Result extras are merged into the item before requeuing so the retry sees whatever state
        // the failed worker returned.
        work.extras.putAll(result.extras);
        boolean requeued = workQueue.requeue(work);
        if (requeued) {
            // Type -1 becomes a WaitCommand in createWorker; it is queued through enqueue with the
            // type and extras rather than as a WorkItem.
            workQueue.enqueue(-1, retryInstance);
        } else {
            success = false;
        }

        AppLogger.info("EWS", "Client error handling work:%s, skipping:%b", work.toString(), !requeued);

        return success;
    }

    private boolean isResolveRecipientsRequest(Bundle extras) {
        return extras.containsKey("ResolveRecipientsAvailability");
    }

    /**
     * The group id stored under this key is read later by queueLocalGroup.
     */
    private boolean isLocalGroupRequest(Bundle extras) {
        return extras.containsKey("__local_group_id__");
    }

    /**
     * The listing is built only when verbose logging is on for the tag, so the snapshot is not
     * taken otherwise.
     */
    private void logWorkQueue() {
        if (AppLogger.isLoggable("EWS", 2)) {
            final StringBuilder stringBuilder = new StringBuilder();
            final Collection<WorkItem> workQueueSnapshot = workQueue.snapshot();
            for (WorkItem work : workQueueSnapshot) {
                stringBuilder.append(work).append(' ');
            }

            AppLogger.verbose("EWS", "Work Queue [size=%d]: %s", workQueueSnapshot.size(), stringBuilder.toString());
        }
    }

    /**
     * Mutates the given bundle; startSync acts on this flag by wiping account content, and a
     * hierarchy sync item carrying it starts from a reset state.
     */
    private void requestFolderSyncReset(Bundle extras) {
        extras.putBoolean("__reset_folder_sync_state__", true);
    }

    /**
     * Only the thread holding the claim can clear it, so a late call from another thread leaves a
     * running sync's claim in place.
     */
    private synchronized void releaseSyncThread() {
        if (syncThread == Thread.currentThread()) {
            syncThread = null;
        }
    }

    /**
     * Runs at most once per request flag, since the setting is removed afterwards; the one
     * exception is when no service can be created, where the early return keeps the setting for
     * the next startSync.
     */
    private synchronized void enableUserContacts() {
        // Any value other than 1, including the default -1 when unset, leaves folders untouched.
        final int enable = SettingsStore.readIntSetting(context, this.account.id, "__enable_user_contacts__", -1, "ews");
        if (enable == 1) {
            AppLogger.info("EWS", "Enabling User Contact folders for sync");

            final ContentResolver resolver = context.getContentResolver();
            final String[] projection = FolderContract.FolderColumns.folderProjection;
            final String selection = "account_id = ? AND type = ?";
            // Rows with folder type 51 are selected, and each is then looked up on the server by
            // its remote_id.
            final String[] args = {String.valueOf(this.account.id), String.valueOf(51)};
            List<Long> ids = new ArrayList<>();
            try (Cursor cursor = resolver.query(FolderContract.FolderColumns.folderUri,
                    projection, selection, args, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // The service is built only when at least one row exists, so accounts with no
                    // such folders make no network setup.
                    final EwsClient service = createExchangeService();
                    if (null == service) {
                        return;
                    }
                    final int idColumn = cursor.getColumnIndexOrThrow("_id");
                    final int remoteIdColumn = cursor.getColumnIndexOrThrow("remote_id");
                    do {
                        final long folderId = cursor.getLong(idColumn);
                        String remoteId = cursor.getString(remoteIdColumn);
                        try {
                            Folder ewsFolder = service.getFolderId(remoteId, FolderMapping.getItemShape(false));
                            ContentValues values = new ContentValues();
                            // Folders the mapping treats as suggested contacts are retyped to 77
                            // and not synced; all others get sync enabled and sync1 emptied, and
                            // their ids are collected.
                            if (FolderMapping.isSuggestedContact(ewsFolder)) {
                                AppLogger.verbose("EWS", "Changing contact folder %s to hidden", ewsFolder.getDisplayName());
                                values.put("type", 77);
                            } else {
                                AppLogger.verbose("EWS", "Enabling sync for user contact folder %s", ewsFolder.getDisplayName());
                                values.put("sync_enabled", 1);
                                values.put("sync1", "");
                                ids.add(folderId);
                            }

                            final String where = "_id = ?";
                            String[] whereArgs = {String.valueOf(folderId)};
                            resolver.update(FolderContract.FolderColumns.folderUri, values, where, whereArgs);

                        } catch (ServiceException e) {
                            AppLogger.error("EWS", e, "Error getting folder");
                        }
                    } while (cursor.moveToNext());
                    // Only the newly enabled folders are synced, with empty extras, through the
                    // same path as id-based requests.
                    if (!ids.isEmpty()) {
                        final Long[] idArray = ids.toArray(new Long[0]);
                        syncFoldersById(idArray, new Bundle());
                    }
                }
            }

            SettingsStore.removeSetting(context, this.account.id, "__enable_user_contacts__", "ews");
        }
    }

    /**
     * Returns true when the request should be dropped as redundant. On a UI refresh with expedited
     * set, a request within 10 s of lastSyncTime is dropped: a last sync 4,000 ms ago gives 4,000
     * < 10,000, so skip. A non-expedited UI refresh is dropped within 60 s when folderType is 40
     * or above, or when the account is in push mode (-2) with master auto-sync on, and is always
     * dropped otherwise. Non-UI requests use the 10 s window.
     */
    private boolean shouldSkipSync(Bundle extras, int folderType) {
        boolean requiresContact = extras.getBoolean("expedited");
        boolean uiRefresh = extras.getBoolean("__ui_refresh__");

        long timeSinceLastSync = System.currentTimeMillis() - this.lastSyncTime;
        if (uiRefresh) {
            if (requiresContact) {
                if (timeSinceLastSync < TimeUnit.SECONDS.toMillis(10)) {
                    AppLogger.info("EWS", "Ignoring redundant (10s rule) ui sync with extras: %s", extras);
                    return true;
                }
            } else {
                if (folderType >= 40 || (account.syncInterval == -2 && ContentResolver.getMasterSyncAutomatically())) {
                    if (timeSinceLastSync < TimeUnit.SECONDS.toMillis(60)) {
                        AppLogger.info("EWS", "Ignoring automatic (60s rule) ui sync with extras: %s", extras);
                        return true;
                    }
                } else {
                    AppLogger.info("EWS", "Ignoring automatic (no push) ui email sync with extras: %s", extras);
                    return true;
                }
            }
        } else if (timeSinceLastSync < TimeUnit.SECONDS.toMillis(10)) {
            //background sync
            AppLogger.info("EWS", "Ignoring redundant (10s rule) sync with extras: %s", extras);
            return true;
        }
        return false;
    }

    /**
     * Queues work for one folder only if it is the default inbox or the extras ask for it, and the
     * platform has sync on for the folder's provider authority.
     */
    private void syncFolder(FolderValue folderValue, Bundle extras) {
        final String authority = folder.util.FolderUtils.getProviderPackage(folderValue.type);
        boolean folderFilterSpecified = SyncHelper.isFolderSyncRequested(folderValue, extras);
        boolean isInbox = folder.util.FolderUtils.isDefaultInbox(folderValue);
        if ((isInbox || folderFilterSpecified) && SyncHelper.isSyncEnabled(context, platformAccount, authority)) {
            // Folder type 3 is not synced directly; it only queues a send (type 300) when
            // OutboxHelper reports pending messages for that folder.
            if (folderValue.type == 3) {
                if (OutboxHelper.hasOutboxMessages(context, folderValue.id)) {
                    AppLogger.info("EWS", "Queue send for account:%d", this.account.id);
                    workQueue.enqueue(300, extras);
                }
            } else {
                AppLogger.info("EWS", "Queuing sync for folder:%s id:%d", folder.util.FolderUtils.getFolderTypeName(folderValue.type), folderValue.id);
                // The extras are cloned so later changes to the caller's bundle do not reach this
                // item; the folder id is the payload that createWorker casts to Long for type 450.
                WorkItem item = new WorkItem(450, (Bundle) extras.clone(), folderValue.id);
                workQueue.add(item);
            }

            // Folders reached without an explicit request are recorded with SyncAdapterService as
            // syncing.
            if (!folderFilterSpecified) {
                SyncAdapterService.putSyncingFolder(this.account.id, folderValue);
            }
        } else {
            AppLogger.debug("EWS", "Skipping sync for folder:%s id:%d syncEnabled:%b", folder.util.FolderUtils.getFolderTypeName(folderValue.type), folderValue.id, isInbox);
        }
    }

    /**
     * Claims the account for the calling thread only if no thread holds it; it returns false
     * whenever any thread, including the caller, already does.
     */
    private boolean tryClaimSync() {
        synchronized (this) {
            if (this.syncThread == null) {
                this.syncThread = Thread.currentThread();
                return true;
            }
            return false;
        }
    }

    /**
     * Successful results leave the stored account error untouched; a failure records the item, the
     * result description and the current time.
     */
    private void recordWorkStatus(WorkItem work, TaskResult result) {
        if (!result.isSuccess()) {
            SyncAdapterService.putAccountError(this.account.id, work.toString() + " - " + result.describe(), System.currentTimeMillis());
        }
    }

    /**
     * Raises Apache HTTP client logging to FINEST through java.util.logging when verbose logging
     * is on for the HTTP tag; nothing here lowers it again.
     */
    private void enableHttpLogging() {
        if (AppLogger.isLoggable("EWS-HTTP", 2)) {
            Logger.getLogger("org.apache.http").setLevel(Level.FINEST);
        }
    }

    /**
     * Type 55 becomes an AvailabilityRequestSync that receives the full request extras.
     */
    private void queueFolderCheck(Bundle extras) {
        WorkItem work = new WorkItem(55, extras);
        workQueue.add(work);
    }

    /**
     * Reads three groups from FolderListBuilder by position: index 0 as creates, 1 as deletes and
     * 2 as updates. Each non-empty group is copied into a new list under its key, and a single
     * type 50 item (FolderCrudOperation) is queued only when at least one group had entries.
     */
    private void queueFolderChanges() {
        SparseArray changes = FolderListBuilder.getFoldersByType(this.context, this.account.getId());
        Bundle extras = new Bundle();
        ArrayList<Parcelable> changedFolders = new ArrayList<>((Collection<Parcelable>) changes.valueAt(0));

        if (!changedFolders.isEmpty()) {
            extras.putParcelableArrayList("creates", changedFolders);
        }

        changedFolders = new ArrayList<>((Collection<Parcelable>) changes.valueAt(1));
        if (!changedFolders.isEmpty()) {
            extras.putParcelableArrayList("deletes", changedFolders);
        }

        changedFolders = new ArrayList<>((Collection<Parcelable>) changes.valueAt(2));
        if (!changedFolders.isEmpty()) {
            extras.putParcelableArrayList("updates", changedFolders);
        }

        if (!extras.isEmpty()) {
            WorkItem work = new WorkItem(50, extras);
            workQueue.add(work);
        }
    }

    /**
     * When due, the hierarchy sync (type 30) and category sync (type 34) are queued. Delegated
     * accounts not in push mode also get the reset flag and are added as a new WorkItem rather
     * than through enqueue. Delegated accounts get both items on a UI refresh even when the sync
     * is not due. requestFolderSyncReset writes into the caller's extras, so other items queued
     * later from the same bundle carry the flag too.
     */
    private void queueFolderSyncIfDue(Bundle extras) {
        if (isFolderSyncDue(extras)) {
            if (this.account.isDelegated() && this.account.syncInterval != -2) {
                requestFolderSyncReset(extras);
                workQueue.add(new WorkItem(30, extras));
            } else {
                workQueue.enqueue(30, extras);
            }
            workQueue.enqueue(34, extras);
        } else if (this.account.isDelegated() && extras.getBoolean("__ui_refresh__", false)) {
            workQueue.enqueue(30, extras);
            workQueue.enqueue(34, extras);
        }
    }

    /**
     * For each sync-enabled folder of the given type, every dirty event from EwsCalendarHelper
     * becomes its own type 350 item (MeetingResponse), with the event values stored under
     * EVENT_VALUES.
     */
    private void queueCalendarEvents(int folderType) {

        List<FolderValue> calendarFolders = FolderUtils.getSyncEnabledFolders(this.context, this.account.id, new int[]{folderType});
        for (FolderValue folder : calendarFolders) {
            List<ContentValues> events = EwsCalendarHelper.getDirtyEvents(this.context, this.account, folder);

            for (ContentValues event : events) {
                Bundle extras = new Bundle();
                extras.putParcelable("EVENT_VALUES", event);
                WorkItem work = new WorkItem(350, extras);
                workQueue.add(work);
            }
        }
    }

    /**
     * The id is stored as a long but narrowed to int here because createWorker casts the payload
     * of type 56 to Integer; a value beyond int range would wrap.
     */
    private void queueLocalGroup(Bundle extras) {
        final int groupId = (int) extras.getLong("__local_group_id__");
        WorkItem work = new WorkItem(56, extras, groupId);
        workQueue.add(work);
    }

    /**
     * Names other than the five listed return null, which acquireSyncLock treats as failure and
     * releaseSyncLock as nothing to unlock.
     */
    private Lock lockForSyncType(String syncType) {
        switch (syncType) {
            case "Calendar":
                return calendarLock;
            case "Contacts":
                return contactsLock;
            case "Email":
                return emailLock;
            case "Notes":
                return notesLock;
            case "Tasks":
                return tasksLock;
            default:
                AppLogger.warn("EWS", "Couldn't find lock for syncType: %s", syncType);
                return null;
        }
    }

    /**
     * Creates the work item that sends the local changes of a folder to the server.
     *
     * @param extras       The incoming extras
     * @param changeType   The folder type being synced
     * @param folderId     The local folder container
     * @param inboxForRank The id of the default inbox folder
     * @return the work item for the folder
     */
    static WorkItem createChangeWork(Bundle extras, int changeType, long folderId, long inboxForRank) {
        // The default inbox check comes first, so that folder always gets type 402 whatever
        // changeType is.
        if (folderId == inboxForRank) {
            return new WorkItem(402, extras, folderId);
        }

        WorkItem workItem;
        // Example: for a folder that is not the default inbox, changeType 52 gives 401, 50 gives
        // 403, 51 gives 404, and an unlisted type such as 2 gives 400.
        switch (changeType) {
            case 41:
            case 52:
                workItem = new WorkItem(401, extras, folderId);
                break;
            case 42:
            case 51:
                workItem = new WorkItem(404, extras, folderId);
                break;
            case 43:
            case 50:
                workItem = new WorkItem(403, extras, folderId);
                break;
            default:
                workItem = new WorkItem(400, extras, folderId);
                break;
        }

        return workItem;
    }

    /**
     * When the queue is empty, the claim is released before null is returned, so the drain loop
     * ends with the account free for the next acquireSyncLock.
     */
    private synchronized WorkItem pollWork() {
        WorkItem work = workQueue.poll();
        if (work == null) {
            releaseSyncThread();
        }

        return work;
    }

    /**
     * Called for successful results. Wait items (-1) do not count as a server connection. A
     * successful type 10 queues hierarchy and category syncs and stamps the config time; a
     * successful type 30 queues per-folder syncs for all folders and stamps the folder sync time.
     * Other types are re-added after prepareRetry when the result asks for a requeue.
     */
    void handleWorkResult(WorkItem workItem, TaskResult taskResult) {
        if (workItem.type != -1) {
            certificateHelper.onConnectionSucceeded();
        }
        switch (workItem.type) {
            case 10:
                // Follow up with a folder hierarchy sync and user folder query.
                workQueue.enqueue(30, new Bundle());
                workQueue.enqueue(34, new Bundle());
                updateLastConfigTime();
                break;
            case 30:
                syncAllFolders();
                updateLastFolderSyncTime();
                break;
            default:
                if (taskResult.shouldRequeue()) {
                    AppLogger.info("EWS", "Requeue existing work %s", workItem.toString());
                    workItem.extras.putAll(taskResult.extras);
                    workItem.prepareRetry();
                    workQueue.add(workItem);
                }
                break;
        }

        // This runs for any type: when the result flags PDL resolution, each listed remote id
        // becomes its own type 451 item (ResolvePdlTask) with empty extras, and a missing list
        // queues nothing.
        if (taskResult.extras.getBoolean("__resolve_pdls__", false)) {
            ArrayList<String> remoteIds = taskResult.extras.getStringArrayList("__pdl_remote_ids__");
            if (remoteIds != null) {
                for (String remoteId : remoteIds) {
                    workQueue.add(new WorkItem(451, new Bundle(), remoteId));
                }
            }
        }
    }

    boolean isOutOfOfficeRequest(Bundle extras) {
        return TextUtils.equals("OutOfOffice", extras.getString("pim_type"));
    }

    /**
     * Takes the per-type lock first, waiting if needed, then the account-wide thread claim. If the
     * claim is held, the type lock is released before returning false, so on false the caller
     * holds nothing; on true it must later call releaseSyncLock.
     */
    boolean acquireSyncLock(String syncType) {
        // Lock by sync type because this method can be called from different threads.
        final Lock lock = lockForSyncType(syncType);
        if (null == lock) {
            return false;
        }

        try {
            lock.lockInterruptibly();
        } catch (InterruptedException ex) {
            AppLogger.info("EWS", "Interrupted waiting for %s lock", syncType);

            // Restores the interrupt flag that the exception cleared, so callers further up can
            // still see the cancellation.
            Thread.currentThread().interrupt();
            return false;
        }

        if (!tryClaimSync()) {
            AppLogger.info("EWS", "Not syncing because another authority is syncing");
            lock.unlock();
            return false;
        }
        return true;
    }

    /**
     * Queues the work needed for a sync request.
     *
     * @param calendarFolder    The folder type to sync
     * @param folderFilter      The folder class name
     * @param extras            Sync Framework passed instructions
     * @param isManualSync      User requested
     * @param isUiRefresh       Requested by a UI refresh
     * @param authenticatorType The authority checked before sending local changes
     */
    public void startSync(final int calendarFolder, final String folderFilter, final Bundle extras,
                          final boolean isManualSync, final boolean isUiRefresh, final String authenticatorType) {
        // Enable User Contact folders if requested
        enableUserContacts();

        //enable config item if required
        if (TextUtils.isEmpty(this.account.protocolVersion) || extras.getBoolean("__config_only__", false) || isConfigDue()) {
            // Config (type 10) is queued when the protocol version is unknown, when the request
            // asks for config only, or when isConfigDue finds a day has passed; if the account
            // still needs a full sync, nothing else is queued in this call.
            this.workQueue.enqueue(10, extras);
            if (EasAccountHelper.needsFullSyncById(this.context, this.account.id)) return;
        }

        // A reset request drops everything queued so far, wipes local account content and
        // initial-sync state, then queues only a hierarchy sync; the flag is removed before the
        // bundle is handed to that item.
        if (extras.getBoolean("__reset_folder_sync_state__", false)) {
            this.workQueue.clear();
            EasAccountHelper.wipeAccountContent(this.context, this.account, "com.garrobex.ews");
            SyncHelper.resetInitialSync(this.context, this.account);
            extras.remove("__reset_folder_sync_state__");
            this.workQueue.add(new WorkItem(30, extras));
        } else if (extras.getBoolean("__account_only__", false) || EasAccountHelper.needsFullSyncById(this.context, this.account.id)) {
            this.workQueue.add(new WorkItem(30, extras));
            this.workQueue.add(new WorkItem(34, extras));

        } else {
            // Runs before the request-specific branches below, so even requests that return early
            // can still queue a due folder sync.
            queueFolderSyncIfDue(extras);

            // Each of these three requests queues one specific item and returns, skipping the
            // outbox, local changes and folder syncs.
            if (extras.getBoolean("__MESSAGE_BODY_DOWNLOAD__")) {
                queueMessageBodyDownload(extras);
                return;
            } else if (extras.getBoolean("__emptyFolder__")) {
                queueEmptyFolder(extras);
                return;
            } else if (extras.containsKey("ResolveRecipientsCertificates")) {
                queueCertificateRequest(extras);
                return;
            }
            // Folder create, delete and update work does not end the request; the checks below
            // still run.
            if (extras.getBoolean("__folderCRUD__")) {
                queueFolderChanges();
            }
            // These requests return after queuing their item; a local group request instead falls
            // through to the normal sync steps.
            if (isOutOfOfficeRequest(extras)) {
                queueOutOfOfficeRequest(extras);
                return;
            } else if (isResolveRecipientsRequest(extras)) {
                queueFolderCheck(extras);
                return;
            } else if (isPlaceholderRequest(extras)) {
                queueMailboxRequest(extras);
                return;
            } else if (isLocalGroupRequest(extras)) {
                queueLocalGroup(extras);
            }

            // The outbox is checked on every normal sync, regardless of folder filters, and a send
            // item is queued when it holds messages.
            final long outboxFolderId = OutboxHelper.getOutboxFolderId(context, account.id);
            AppLogger.debug("EWS", "Check outbox for unsent messages for account:%d", account.id);
            if (OutboxHelper.hasOutboxMessages(context, outboxFolderId)) {
                AppLogger.info("EWS", "Outbox contains unsent messages for account:%d", account.id);
                workQueue.enqueue(300, extras);
            }

            // Only folder types 41 and 52 queue dirty calendar events.
            if (calendarFolder == 41 || calendarFolder == 52) {
                queueCalendarEvents(calendarFolder);
            }

            // Local changes are pushed only on UI refreshes, manual syncs, or when the request
            // reports message updates; a positive count also adds a type 390 item (Move) before
            // the per-folder change items.
            int messageUpdateCount = extras.getInt("__messageUpdateCount__", 0);
            boolean hasMessageUpdates = messageUpdateCount > 0;

            if (isUiRefresh || hasMessageUpdates || isManualSync) {
                if (hasMessageUpdates) {
                    this.workQueue.add(new WorkItem(390, extras));
                }

                queueChangedFolderUpdates(extras, authenticatorType, calendarFolder);
            }

            // Explicit mailbox ids in the extras take precedence; without them, folders are chosen
            // by class, and the redundancy rules of shouldSkipSync apply.
            final Long[] mailboxIds = folder.util.FolderUtils.getMailboxIdsFromBundle(extras);
            if (mailboxIds == null) {
                syncFoldersByClass(calendarFolder, folderFilter, extras);
            } else {
                syncFoldersById(mailboxIds, extras);
            }
        }
    }

    /**
     * @param syncResult   The sync result for statistics
     * @param isManualSync
     * @return Status
     */
    SyncStatus runWorkQueue(final SyncResult syncResult, final boolean isManualSync) {
        // Without a service no work runs; the status then reflects what is already queued, so a
        // non-empty queue yields SYNC_INCOMPLETE.
        final EwsClient exchangeService = createExchangeService();
        if (null == exchangeService) {
            return SyncStatus.statusFromQueue(this.workQueue);
        }

        if (MessageStore.isThreadInterrupted()) {
            AppLogger.info("EWS", "Exiting because sync has been cancelled.");
            return SyncStatus.statusFromQueue(this.workQueue);
        } else if (!ConnectivityMonitor.getInstance(context).hasConnectivity()) {
            AppLogger.info("EWS", "Exiting because no connectivity");
            return SyncStatus.statusFromQueue(this.workQueue);
        }

        boolean success = true;
        // pollWork releases the thread claim when it returns null, so the claim is already gone
        // when the loop ends by emptying the queue. Items of a type createWorker does not know are
        // polled and dropped, and success keeps its previous value.
        for (WorkItem work = pollWork(); work != null; work = pollWork()) {
            logWorkQueue();

            // Execute the next item of work whose handler will return a success or failure
            // result on completion.
            final ServiceCommand worker = createWorker(work);
            if (worker != null) {
                worker.setService(exchangeService);
                success = executeWork(work, worker, syncResult);
            }

            // A false result from executeWork stops the loop; any remaining items stay queued and
            // the status reports incomplete.
            if (!success) {
                break;
            }

            // Cancellation and lost connectivity are checked only between items, so the item in
            // progress always finishes first.
            if (MessageStore.isThreadInterrupted()) {
                AppLogger.info("EWS", "Exiting because sync has been cancelled.");
                break;
            } else if (!ConnectivityMonitor.getInstance(context).hasConnectivity()) {
                AppLogger.info("EWS", "Exiting because connectivity has been lost.");
                break;
            }
        }


        // On the break paths the claim is still held here; releaseSyncLock in performAccountSync
        // clears it.
        return SyncStatus.statusFromQueue(this.workQueue);
    }

    void updateLastConfigTime() {
        SettingsStore.saveLongSetting(this.context, this.account.id, "__last_config__", System.currentTimeMillis(), "ews");
    }

    void updateLastFolderSyncTime() {
        SettingsStore.saveLongSetting(this.context, this.account.id, "__last_folder_sync__", System.currentTimeMillis(), "ews");
    }

    /**
     * A missing setting (-1) or Long.MIN_VALUE counts as due. Otherwise config is due when more
     * than a day has passed: a run 25 hours ago gives 90,000,000 > 86,400,000, so true.
     */
    boolean isConfigDue() {
        final long lastRun = SettingsStore.readLongSetting(this.context, this.account.id, "__last_config__", -1, "ews");
        boolean result = true;
        if (lastRun == Long.MIN_VALUE || lastRun == -1) {
            AppLogger.info("EWS", "Preferences reset on upgrade, Config required.");
        } else {
            result = System.currentTimeMillis() - lastRun > configMaxInterval;
            if (result) {
                AppLogger.info("EWS", "Config max interval exceeded, request server configuration");
            }
        }
        return result;
    }


    /**
     * Same rule with a 4-hour window: a run 3 hours ago gives 10,800,000 > 14,400,000, which is
     * false. When no time is stored, it also writes the reset flag into extras, so the first
     * hierarchy sync starts from a reset state.
     */
    boolean isFolderSyncDue(Bundle extras) {
        final long lastRun = SettingsStore.readLongSetting(this.context, this.account.id, "__last_folder_sync__", -1, "ews");
        boolean result = true;
        if (lastRun == Long.MIN_VALUE || lastRun == -1) {
            AppLogger.info("EWS", "Preferences reset on upgrade, FolderSync required.");
            requestFolderSyncReset(extras);
        } else {
            result = System.currentTimeMillis() - lastRun > folderSyncInterval;
            if (result) {
                AppLogger.info("EWS", "FolderSync max interval exceeded, sync folder hierarchy");
            }
        }
        return result;
    }

    /**
     * Releases the claim before the type lock; the claim release does nothing if another thread
     * holds it or it is already free, while the ReentrantLock must be held by the calling thread.
     */
    void releaseSyncLock(String syncType) {
        releaseSyncThread();

        // Unlock.
        final Lock lock = lockForSyncType(syncType);
        if (null != lock) {
            lock.unlock();
        }
    }


    /**
     * Derived only from whether the queue is empty after a run, not from whether individual items
     * succeeded.
     */
    public enum SyncStatus {
        SYNC_COMPLETE,
        SYNC_INCOMPLETE;

        static SyncStatus statusFromQueue(WorkQueue workQueue) {
            return workQueue.size() > 0 ? SyncStatus.SYNC_INCOMPLETE
                    : SyncStatus.SYNC_COMPLETE;
        }
    }

    /**
     * Runs the queued work for the account while holding the lock for the sync type.
     */
    public SyncStatus performAccountSync(String syncType, SyncResult syncResult, boolean isManualSync) {
        // A busy account or an unknown sync type returns SYNC_INCOMPLETE without running anything.
        if (!acquireSyncLock(syncType)) {
            return SyncStatus.SYNC_INCOMPLETE;
        }

        SyncStatus status = SyncStatus.SYNC_COMPLETE;

        // Any Throwable from the run is logged and reported as incomplete, and the finally block
        // always releases the claim and the type lock.
        try {
            certificateHelper.connect(context, this.account);
            this.enableHttpLogging();
            final String version = account.protocolVersion;
            AppLogger.info("EWS", "Started syncing account:%d type:%s version:%s", account.id, syncType, version);
            SyncHelper.markInitialSyncStarted(this.context, account);
            status = this.runWorkQueue(syncResult, isManualSync);
            // Initial sync is marked complete only when the run left the queue empty.
            if (status == SyncStatus.SYNC_COMPLETE) {
                SyncHelper.markInitialSyncComplete(this.context, this.account.id);
                AppLogger.info("EWS", "Finished syncing account:%d version:%s", account.id, account.protocolVersion);
            }
        } catch (Throwable e) {
            AppLogger.error("EWS", e, "Error processing work");
            status = SyncStatus.SYNC_INCOMPLETE;
        } finally {
            releaseSyncLock(syncType);
        }

        return status;
    }

    /**
     * Processes the result of a work item and queues follow-up work items
     * depending on the result status.
     *
     * @param workItem   the work item
     * @param worker     the operation that executes the work item
     * @param syncResult the sync result for statistics
     * @return true if the queue runner should continue otherwise false
     */
    boolean executeWork(WorkItem workItem, ServiceCommand worker, SyncResult syncResult) {
        boolean success = true;
        // The worker runs synchronously on this thread; everything below reacts to its result.
        TaskResult result = worker.execute();

        if (workItem.type != -1) {
            if (result.duration > longRunningThreshold) {
                AppLogger.warn("EWS", "Long running work %s, elapsed:%dms", workItem.toString(), result.duration);
            }
        }

        // The error is recorded and an IOException counted for the sync framework before the
        // status is interpreted, whatever that status is.
        recordWorkStatus(workItem, result);
        if (result.error instanceof IOException) {
            AppLogger.debug("EWS", "Recording IOException: %s (%s)", result.error.getClass().getSimpleName(), result.error.getMessage());
            syncResult.stats.numIoExceptions++;
        }
        // canContinue is the inverse of canSkip, so for the statuses that use it, a failed worker
        // that reports canSkip ends the run.
        final boolean canContinue = !worker.canSkip();
        switch (result.status) {
            case NO_ERROR:
                handleWorkResult(workItem, result);
                break;
            case NO_ERROR_QUEUE_SYNC:
                handleWorkResult(workItem, result);
                // A follow-up folder sync (type 450) is queued for the same payload, which must be
                // a Long folder id, with a copy of the item's extras.
                this.workQueue.add(new WorkItem(450, (Bundle) workItem.extras.clone(), (Long) workItem.payload));
                break;
            case ERROR_FOLDER_SAVE_FAILED:
                // Only a failed hierarchy sync is retried; for other types the item is dropped
                // without stopping the run.
                if (workItem.type == 30) {
                    AppLogger.info("EWS", "Error saving folder retry folder sync");
                    this.workQueue.requeue(workItem);
                }
                break;
            case ERROR_SYNC_FOLDER_NOT_FOUND:
            case ERROR_FOLDER_NOT_FOUND:
                AppLogger.notice("EWS", "Unable to find folder:%s", workItem.payload);
                break;
            case ERROR_INVALID_SYNC_STATE_DATA:
                // A hierarchy sync with bad state data retries with the reset flag set in its own
                // extras; other types are logged and dropped.
                if (workItem.type == 30) {
                    requestFolderSyncReset(workItem.extras);
                    this.workQueue.requeue(workItem);
                } else {
                    AppLogger.info("EWS", "InvalidSyncStateData for work:%s", workItem.toString());
                }
                break;
            case ERROR_INVALID_SERVER_VERSION:
                // A failing config item does not queue another config item; any other type queues
                // config.
                if (workItem.type != 10) {
                    AppLogger.notice("EWS", "Invalid server version to find folder:%s", workItem.payload);
                    this.workQueue.enqueue(10, new Bundle());
                }
                success = canContinue;
                break;
            case ERROR_DELEGATE_MISSING_CONFIGURATION:
                if (workItem.type == 30) {
                    AppLogger.notice("EWS", "FolderSync missing delegate's own email address queue Config");
                    this.workQueue.enqueue(10, new Bundle());
                }
                break;
            case ERROR_QUOTA_EXCEEDED:
            case ERROR_SUBMISSION_QUOTA_EXCEEDED:
                // Quota errors stop the run and tell the user the account sync failed.
                success = false;
                AccountNotifier.getInstance(context).notifyAccountSyncFailure(account);
                break;
            case ERROR_AUTHENTICATION:
            case ERROR_PASSWORD_EXPIRED:
            case ERROR_PASSWORD_CHANGE_REQUIRED:
                success = false;
                AccountNotifier.getInstance(context).notifyCredentialsRequired(account);
                break;
            case ERROR_CERT_VALIDATION:
                AppLogger.notice("EWS", "Certificate was invalid");
                certificateHelper.onUntrustedCertificate(result.getException());
                success = false;
                break;
            case ERROR_TRANSIENT_RETRY:
                AppLogger.info("EWS", "Transient error requeue work %s", workItem.toString());
                workItem.extras.putAll(result.extras);
                // The run continues when the queue accepted the retry or when the worker cannot be
                // skipped.
                success = this.workQueue.requeue(workItem) || canContinue;
                break;
            case ERROR_HTTP_CLIENT:
                success = handleClientError(workItem, result) || canContinue;
                break;
            case ERROR_CANNOT_DELETE_OBJECT:
            case ERROR_ACCESS_DENIED:
                // Delegated accounts get one recovery on the first attempt: a hierarchy sync with
                // the reset flag plus a retry of the item, without stopping the run. Later
                // attempts, and accounts that are not delegated, fall through to the access error
                // notice and stop.
                if (this.account.isDelegated() && workItem.attempts == 1) {
                    Bundle retryExtras = new Bundle(1);
                    requestFolderSyncReset(retryExtras);
                    this.workQueue.add(new WorkItem(30, retryExtras));
                    this.workQueue.requeue(workItem);
                    break;
                }
                // falls through
            case ERROR_IMPERSONATE_USER_DENIED:
            case ERROR_IMPERSONATION_DENIED:
            case ERROR_IMPERSONATION_FAILED:
                notifyAccountError(130);
                success = false;
                break;
            case ERROR_ACCOUNT_DISABLED:
                notifyAccountError(131);
                success = false;
                break;
            // Other statuses are logged and the item is dropped; the run stops only if the worker
            // reports canSkip.
            default:
                AppLogger.info("EWS", "Error handling work:%s code:%s", workItem.toString(), result.status.name());
                success = canContinue;
                break;
        }

        return success;
    }

    /**
     * Writes a diagnostic summary; nothing is printed when account is null, and capabilities are
     * left out when there is no context.
     */
    public void dump(PrintWriter pw) {
        if (this.account != null) {
            pw.println("Account Id: " + this.account.id);
            pw.println("Version: " + this.account.protocolVersion);
            if (this.context != null) {
                pw.println("Capabilities: " + this.account.getCapabilities(context));
            }
            final int interval = this.account.syncInterval;
            // Positive intervals are minutes, -2 is shown as push, and any other value as never.
            if (interval > 0) {
                pw.println("Account Sync Interval: " + this.account.syncInterval + " minutes");
            } else if (interval == -2) {
                pw.println("Account Sync Interval: Automatic (Push)");
            } else {
                pw.println("Account Sync Interval: Never");
            }
            pw.println("Email Lookback: " + SyncLimits.daysForFilter(this.account.syncLookback) + " days");
            pw.println("Calendar Lookback: " + SyncLimits.daysForFilter(this.account.calendarSyncLookback) + " days");
            // The stored value, or -1 when unset, is passed directly to FormatUtils.formatTime.
            pw.println("Last config check: " + FormatUtils.formatTime(SettingsStore.readLongSetting(this.context, this.account.id, "__last_config__", -1, "ews")));
            pw.println("Last folder sync: " + FormatUtils.formatTime(SettingsStore.readLongSetting(this.context, this.account.id, "__last_folder_sync__", -1, "ews")));
            pw.println("Folder sync complete: " + !EasAccountHelper.needsFullSync(this.account));
            pw.println("Queue size: " + this.workQueue.size());
            pw.println("Queue contents: " + this.workQueue.toString());
        }
    }

    /**
     * Delegate status 1 queues type 45 (GetDelegateManagement), status 2 queues type 44
     * (SetDelegateCommand), and any other status queues nothing.
     */
    void queueMailboxRequest(Bundle extras) {
        Integer synchronizationType = null;
        int status = DelegateSyncStatus.getDelegateSyncStatus(this.context, account.id);
        if (status == 1) {
            synchronizationType = 45;
        } else if (status == 2) {
            synchronizationType = 44;
        }

        if (synchronizationType != null) {
            workQueue.enqueue(synchronizationType, extras);
        }
    }

    /**
     * _id reads as 0 when absent, so a request without it queues nothing; the id becomes the Long
     * payload that EmptyFolderOperation receives.
     */
    void queueEmptyFolder(Bundle extras) {
        long folderId = extras.getLong("_id");
        AppLogger.info("EWS", "Request to empty folder id:%d", folderId);
        if (folderId > 0) {
            WorkItem work = new WorkItem(51, extras, folderId);
            workQueue.add(work);
        }
    }

    /**
     * The default -1 and a stored 0 both fail the positive check; the message id becomes the
     * payload for GetBody.
     */
    void queueMessageBodyDownload(Bundle extras) {
        long messageId = extras.getLong("__MESSAGE_ID__", -1);
        AppLogger.info("EWS", "Request to download body for message id:%d", messageId);
        if (messageId > 0) {
            WorkItem work = new WorkItem(35, extras, messageId);
            workQueue.add(work);
        }
    }

    /**
     * Status 1 queues type 46 (GetOutOfOffice), status 2 queues type 47 (SetOutOfOfficeCommand),
     * and any other status queues nothing.
     */
    void queueOutOfOfficeRequest(Bundle extras) {

        Integer synchronizationType = null;
        int status = OutOfOfficeSyncStatus.getSyncStatus(this.context, account.id);
        if (status == 1) {
            synchronizationType = 46;
        } else if (status == 2) {
            synchronizationType = 47;
        }

        if (synchronizationType != null) {
            workQueue.enqueue(synchronizationType, extras);
        }
    }

    /**
     * A null or empty QueryID queues nothing.
     */
    void queueCertificateRequest(Bundle extras) {
        String queryId = extras.getString("QueryID");
        AppLogger.info("EWS", "Request to retrieve certificate for account:%d query:%s", account.id, queryId);
        if (!TextUtils.isEmpty(queryId)) {
            WorkItem work = new WorkItem(40, extras);
            workQueue.add(work);
        }
    }

    /**
     * Called after a successful hierarchy sync. It updates lastSyncTime and gives each stored
     * folder a fresh empty bundle, so only folders that qualify without request extras, such as
     * the default inbox, are queued.
     */
    void syncAllFolders() {
        AppLogger.info("EWS", "Sync for all folders account:%d", account.id);
        this.lastSyncTime = System.currentTimeMillis();
        List<FolderValue> folders = FolderUtils.getFolders(this.context, this.account.id);
        for (FolderValue folder : folders) {
            syncFolder(folder, new Bundle());
        }
    }

    /**
     * Redundant requests are dropped before lastSyncTime is updated, so a dropped request does not
     * extend the window.
     */
    void syncFoldersByClass(int folderType, String folderFilter, Bundle extras) {
        if (shouldSkipSync(extras, folderType)) {
            return;
        }

        this.lastSyncTime = System.currentTimeMillis();
        AppLogger.debug("EWS", "Sync by folder class:%s account:%d", folderFilter, this.account.id);

        // An empty equivalent list still updates lastSyncTime but queues nothing.
        int[] folderTypeEquivalents = FolderMapping.getEquivalentFolderIds(folderType);
        if (folderTypeEquivalents.length > 0) {
            List<FolderValue> targetFolders = FolderUtils.getSyncEnabledFolders(this.context, this.account.id, folderTypeEquivalents);
            for (FolderValue folder : targetFolders) {
                syncFolder(folder, extras);
            }
        }
    }

    /**
     * Id-based requests bypass shouldSkipSync and do not update lastSyncTime; ids with no stored
     * folder are skipped.
     */
    void syncFoldersById(Long[] mailboxIds, Bundle extras) {
        AppLogger.debug("EWS", "Sync by folder ids count:%d account:%d", mailboxIds.length, this.account.id);

        for (Long id : mailboxIds) {
            FolderValue folder = FolderValue.findById(context, id, true);
            if (folder != null) {
                this.syncFolder(folder, extras);
            }
        }
    }


    /**
     * Nothing is queued when platform sync is off for authenticatorType; otherwise each folder id
     * of syncFolderType from FolderUtils.getIdsByType gets one change item from createChangeWork,
     * all sharing the same extras bundle.
     */
    void queueChangedFolderUpdates(Bundle extras, String authenticatorType, int syncFolderType) {
        if (!SyncHelper.isSyncEnabled(context, platformAccount, authenticatorType)) {
            return;
        }


        List<Long> modified = FolderUtils.getIdsByType(this.context, this.account, syncFolderType);

        // The default inbox id is looked up once so createChangeWork can route that folder's
        // changes to DraftUpdateOperation.
        final long defaultInboxId = folder.util.FolderUtils.getFolderIdByType(this.context, this.account.id, 2, true);
        for (long folderId : modified) {
            AppLogger.info("EWS", "Queue update to send changes for folder id:%d", folderId);
            workQueue.add(createChangeWork(extras, syncFolderType, folderId, defaultInboxId));
        }
    }


    public Account getAccount() {
        return this.account;
    }


    /**
     * Worker factory method.
     */
    ServiceCommand createWorker(WorkItem workItem) {
        // Maps the item type to its command. The payload casts must match what the queuing code
        // stored: Long for 35, 51, 450 and 400 to 404, Integer for 56 and String for 451. Unknown
        // types return null, and runWorkQueue then drops the item.
        switch (workItem.type) {
            case -1:
                return new WaitCommand(this.context, account, workItem.extras);
            case 10:
                return new ConfigOperation(this.context, account, workItem.extras);
            case 30:
                return new FolderHierarchySyncWork(this.context, account, platformAccount, workItem.extras);
            case 40:
                return new RetrieveCertificateTask(this.context, account, workItem.extras);
            case 300:
                return new SendCommand(this.context, account, workItem.extras);
            case 350:
                return new MeetingResponse(this.context, account, workItem.extras);
            case 390:
                return new Move(this.context, account, workItem.extras);
            case 34:
                return new CategorySyncCommand(this.context, account, workItem.extras);
            case 35:
                return new GetBody(this.context, account, workItem.extras, ((Long) workItem.payload));
            case 50:
                return new FolderCrudOperation(this.context, account, workItem.extras);
            case 51:
                return new EmptyFolderOperation(this.context, account, workItem.extras, (Long) workItem.payload);
            case 55:
                return new AvailabilityRequestSync(this.context, account, workItem.extras);
            case 56:
                return new RefreshPdlTask(this.context, account, workItem.extras, (Integer) workItem.payload);
            case 450:
                return new SyncFolderCommand(this.context, account, workItem.extras, (Long) workItem.payload);
            case 451:
                return new ResolvePdlTask(this.context, account, workItem.extras, (String) workItem.payload);
            case 44:
                return new SetDelegateCommand(this.context, account, workItem.extras);
            case 45:
                return new GetDelegateManagement(this.context, account, workItem.extras);
            case 46:
                return new GetOutOfOffice(this.context, account, workItem.extras);
            case 47:
                return new SetOutOfOfficeCommand(this.context, account, workItem.extras);
            case 400:
                return new UpdateSync(this.context, account, workItem.extras, (Long) workItem.payload);
            case 401:
                return new ItemSyncCommand(this.context, account, workItem.extras, (Long) workItem.payload);
            case 402:
                return new DraftUpdateOperation(this.context, account, workItem.extras, (Long) workItem.payload);
            case 403:
                return new TasksUpdateSync(this.context, account, workItem.extras, (Long) workItem.payload);
            case 404:
                return new ContactsUpdateOperation(this.context, account, workItem.extras, (Long) workItem.payload);
            default:
                break;
        }
        return null;
    }

    public EwsAuthCallback getCertificateHelper() {
        return certificateHelper;
    }

    /**
     * Returns null when the factory does. An OAuthException also yields null, and the user is
     * asked for credentials only when the error is not retryable.
     */
    EwsClient createExchangeService() {
        EwsClient result = null;
        try {
            result = ServiceFactory.getServiceForAccount(this.context, this.account);
        } catch (final OAuthException e) {
            if (e.isRetryable()) {
                AppLogger.error("EWS", e, "OAuth network error initializing service");
            } else {
                AppLogger.error("EWS", e, "OAuth authentication error initializing service");
                AccountNotifier.getInstance(context).notifyCredentialsRequired(account);
            }
        }
        if (result == null) {
            AppLogger.warn("EWS", "Couldn't create service: null return");
        }
        return result;
    }

    boolean isPlaceholderRequest(Bundle extras) {
        return false;
    }
}
