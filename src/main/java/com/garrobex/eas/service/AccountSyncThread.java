/*
 * Runs one Exchange ActiveSync account on its own thread. run() sets up monitors and connections,
 * queues startup work and then loops: it takes CommandRequest events from eventQueue and
 * executeEvent routes each one by its type code to a command or a handler. After every event,
 * handleEventResult turns the SyncResult2 into follow-up events such as waits, OPTIONS,
 * provisioning, autodiscover or folder sync, and may queue the same event again. When the queue
 * drains, a default event makes scheduleNextSync choose what happens next. Other threads feed the
 * loop through requestSync, the connectivity and idle callbacks, stopSync and wakeOrInterrupt,
 * which share this object's monitor with the waiting loop.
 */
package com.garrobex.eas.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseArray;

import attributes.AccountAttributes;

import app.ssl.CertNotificationHelper;
import app.ssl.CertNotificationResponseHelper;
import cert.KeyChainHelper;

import com.garrobex.email.AttachmentBroadcastReceiver;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailServiceCallback;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.AccountAttributeValue;
import com.google.common.collect.EvictingQueue;

import eas.command2.AutoDiscoverTask;
import eas.command2.BuildRequestOperation;
import eas.command2.EasCommand;
import eas.command2.EmptyFolderCommand;
import eas.command2.FolderCreateCommand;
import eas.command2.FolderDeleteCommand;
import eas.command2.FolderSyncCommand;
import eas.command2.FolderUpdateCommand;
import eas.command2.GetConfigCommand;
import eas.command2.ItemUpdateCommand;
import eas.command2.PingCommand;
import eas.command2.ServerOptions;
import eas.command2.ProvisionRequest;
import eas.command2.SaveResponseOperation;

import email.config.AccountConfig;
import email.config.ServerType;

import eas.ConnectivityMonitor;
import eas.EasUtils;
import eas.IdleReceiver;
import eas.UserPresentReceiver;

import app.eas.command.CapabilityFlags;
import app.eas.command.CommandFactory;
import app.eas.command.DuplicateEventFilter;
import app.eas.command.InitialSync;
import app.eas.command.SyncScheduler;
import app.eas.command.WbxmlUtils;

import event.CommandRequest;
import event.OperationRunner;
import app.events.RecentItemIds;
import sync.SyncCompleteListener;

import app.torrarel.EasAccountHelper;
import app.torrarel.FolderListBuilder;
import app.torrarel.OutboxHelper;

import folder.util.FolderUtils;

import eas.folder.sync.FolderManager;
import eas.folder.sync.FolderSyncRunner;
import eas.folder.sync.FolderSyncStatus;

import logging.AppLogger;

import net.ixrino.NetworkUtils;

import app.notification4.AccountNotifier;

import app.oauth.OAuthHelper;
import app.oauth.OAuthHelperCache;

import outofoffice.OutOfOfficeSettings;
import outofoffice.OutOfOfficeSyncStatus;

import eas.command.SyncRequestWriter;

import sync.result.EasStatusCodes;
import sync.result.SyncResult2;

import setup.FolderSyncInitializer;

import app.account.setup.FolderRecordReverter;
import app.account.setup.MessageStore;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Owns the per-account Exchange ActiveSync execution lifecycle. A single long-lived thread
 * processes sync commands one at a time from queues for a particular account.
 */
public class AccountSyncThread extends Thread implements OperationRunner, CertNotificationResponseHelper.ResponseListener {
    /** Event code of the wait/retry event */
    private static final int RETRY_HANDLING_REQUEST = -2;
    /** Event code of the default scheduling event */
    private static final int DEFAULT_SYNC_REQUEST = -1;
    /** The duration after which a full sync is queued */
    private static final long STALE_SYNC_MS = TimeUnit.MINUTES.toMillis(5);
    /** The window in which the command rate limit applies */
    private static final long BACKOFF_WINDOW_MS = TimeUnit.MINUTES.toMillis(10);
    /** The maximum retry delay in seconds */
    private static final int MAXIMUM_RETRY_DELAY = 900;
    /** The minimum number of seconds to wait */
    private static final int MINIMUM_RETRY_DELAY = 10;
    /** The maximum number of commands within the command rate limit window */
    static final int RATE_LIMIT_MAX = 100;

    /**
     * Created in initializeSync, so it is null until run() starts; run()'s finally block checks
     * for null before unregistering it. scheduleNextSync, handleNetworkError and runAutodiscover
     * ask it whether the preferred network is available.
     */
    private ConnectivityMonitor networkMonitor;
    /**
     * Created in initializeSync with this thread passed in; like networkMonitor it is null before
     * then and is unregistered in run()'s finally block.
     */
    private IdleReceiver lockWatcher;
    /**
     * Key set of the folders handed to the last non-empty runFolderSync; isInitialSyncComplete
     * compares its size with the syncable folder count, and dumpSyncedFolders prints it.
     */
    private Set<Long> syncedFolderIds;
    /**
     * Sits between serviceConnection and this thread: initializeSync makes it serviceConnection's
     * listener and makes this thread its listener, the chain that ends in onAccept and onReject.
     */
    private CertNotificationResponseHelper authBinding;
    /** The current account lifecycle status */
    private volatile boolean stopRequested = false;
    /** True if an initial sync has been completed */
    private boolean initialSyncDone = false;
    /**
     * run() sets it to a fresh ServerConnection, and every runProvision replaces it and hands the
     * new one to policyHandler; runAutodiscover updates its server address and
     * tryQueueBackgroundSync reads its context.
     */
    private ServerConnection protocolHandler = null;

    /**
     * Written only through setCurrentOperation under this object's lock, so wakeOrInterrupt and
     * onIdleChanged, which run on other threads, can see whether a command is in flight.
     */
    private EasCommand currentOperation = null;
    /**
     * Starts as a type-2 request, the same type runEventLoop treats as an empty queue;
     * pollNextEvent and handleAccountStatus replace it, and wakeOrInterrupt interrupts it.
     */
    private CommandRequest currentEvent = new CommandRequest(2);
    /**
     * Result of the most recent runOperation call; isInitialSyncComplete reads its owner id and
     * dirty flag to decide whether the last full sync covered every folder.
     */
    private SyncResult2 lastResult = null;
    /**
     * Drives getBackoffSeconds. waitBeforeRetry increments it for each default-length wait taken
     * while no auth errors are pending; an HTTP 200 success, resetAfterSettingsChange or
     * resetErrorCounts sets it back to 0.
     */
    private int errorCount = 0;

    /** Error counts by status code. */
    private HashMap<Integer, Integer> errorCountsByStatus = new HashMap<>();

    /** the count of login errors. reset to 0 whenever a login succeeds. */
    protected int authErrorCount = 0;

    /** set to the time of the last authentication error. */
    protected long lastAuthErrorTime = 0L;

    /**
     * Source of the master auto-sync switch and of the Android account's synced authorities, which
     * gate push, full syncs and every folder selection.
     */
    private final SyncScheduler accountSettings = new SyncScheduler();
    /**
     * Set when run() begins; markInitialSyncComplete reports the seconds elapsed since then.
     */
    private long startTime = 0L;
    /**
     * Row id of the outbox folder, looked up by scheduleOutboxSyncIfPending while it is still
     * negative and kept once found.
     */
    private long outboxId = -1L;
    /**
     * Counts folder sync results of CODE_RETRY; finishFolderSync wipes the account content when it
     * reaches 10, and resets it on success or after that wipe.
     */
    private int syncRetryCount = 0;
    /**
     * Created once in run() and reused by every runProvision, which gives it the current
     * ServerConnection and resets it after a successful provision.
     */
    private ProvisionRequest policyHandler = null;
    /** use to pass parameters to sync and fetch operations */
    private final SyncRequestWriter syncParams = new SyncRequestWriter();
    /**
     * Duplicate filter shared by background attachment downloads and body fetches:
     * handleAttachmentRequest and handleBodyFetch queue a request only when
     * DuplicateEventFilter.registerEvent accepts its event code and id.
     */
    private final Map<Integer, RecentItemIds> pendingAttachments = new HashMap<>();
    /**
     * Created on first use by startCertAuth and registered again on each later call.
     */
    private UserPresentReceiver certAuthHandler = null;
    /**
     * Main work queue drained by runEventLoop; within this class only enqueueEvent adds to it, and
     * resetQueues clears it.
     */
    protected final SyncRequestQueue eventQueue = new SyncRequestQueue();
    /**
     * Keeps background attachment downloads apart from eventQueue. tryQueueBackgroundSync moves
     * one at a time into eventQueue when scheduleNextSync finds nothing more pressing, and a
     * foreground request for the same attachment removes its entry.
     */
    private final AttachmentQueue backgroundQueue = new AttachmentQueue();
    /**
     * Timestamps of recent HTTP 200 commands. As a Guava EvictingQueue with capacity
     * RATE_LIMIT_MAX, it drops its oldest entry on each add once it holds 100, so its head is the
     * oldest of the last 100.
     */
    private final EvictingQueue<Long> recentCommandTimes = EvictingQueue.create(RATE_LIMIT_MAX);
    /**
     * This cache and the three below keep at most 10 entries each, keyed by the millisecond time
     * of the event; they are read only by the dump methods behind dumpState.
     */
    private final LruCache<Long, CommandRequest> successEvents = new LruCache<>(10);
    private final LruCache<Long, Pair<CommandRequest, SyncResult2>> failedEvents = new LruCache<>(10);
    private final LruCache<Long, Pair<CommandRequest, SyncResult2>> catastrophicEvents = new LruCache<>(10);
    private final LruCache<Long, String> adalErrors = new LruCache<>(10);
    /**
     * Created in initializeSync and connected in run(). handleEventResult reports connection
     * successes and untrusted certificate errors to it, and unbindService closes it.
     */
    private CertNotificationHelper serviceConnection = null;
    /** The account configuration settings */
    private final AccountConfig syncAccount;
    /**
     * One instance is queued again each time runEventLoop drains the queue; executeEvent routes it
     * to scheduleNextSync.
     */
    private final CommandRequest defaultEvent;
    /**
     * Shared with folderStates and folderSyncer. It holds the sync, folder sync, OPTIONS and full
     * sync times, the server-disabled deadline, the consecutive failure count and the enabled flag
     * that handleAccountStatus uses to mark a security hold.
     */
    protected final SyncBackoffManager backoffManager;
    private final FolderManager folderStates;
    private final FolderSyncRunner folderSyncer;
    private final SyncCompleteListener completionCallback;
    /**
     * Held while events run; waitForSeconds releases it for each sleep and re-acquires it
     * afterwards.
     */
    private final WakeLockManager wakeLock;

    /** the constructor. */
    public AccountSyncThread(SyncCompleteListener completionCallback, AccountConfig syncAccount) {
        this.syncAccount = syncAccount;
        this.defaultEvent = new CommandRequest(DEFAULT_SYNC_REQUEST);
        // backoffManager is built before folderStates and folderSyncer because both constructors
        // receive it; folderSyncer also receives this thread and folderStates.
        this.backoffManager = new SyncBackoffManager();
        this.folderStates = new FolderManager(syncAccount.context, syncAccount.account.id, this.backoffManager);
        this.folderSyncer = new FolderSyncRunner(syncAccount, this.backoffManager, this, this.folderStates);
        this.completionCallback = completionCallback;
        // The wake lock is labelled with the account display name and tagged "EAS" plus the
        // account id, for example "EAS7" for account 7.
        this.wakeLock = new WakeLockManager(syncAccount.context, syncAccount.account.getDisplayName(),
                "EAS" + syncAccount.account.id);
    }

    /**
     * snapshot() returns a copy ordered from least to most recently accessed, so printing leaves
     * the cache as it was. For each failure it prints requestId labelled as HTTP and collectionId
     * labelled as the EAS status.
     */
    private void dumpFailedEvents(PrintWriter printWriter) {
        printWriter.println("Last 10 failed events:");
        for (Map.Entry<Long, Pair<CommandRequest, SyncResult2>> event : this.failedEvents.snapshot().entrySet()) {
            String eventTime = EasUtils.formatLogTime(event.getKey());
            String cmdName = event.getValue().first.describe();
            SyncResult2 eventResult = event.getValue().second;
            printWriter.println(" " + String.format(Locale.US, "%s : %s status:'%s', HTTP:%d, EAS status:%d", eventTime, cmdName,
                            eventResult.getStatusMessage(), eventResult.requestId, eventResult.collectionId));
        }
    }

    /** reset error counts and retry counts. */
    private void resetErrorCounts() {
        // Called only by finishFolderSync, after a successful folder sync or after the wipe that
        // follows ten retries.
        this.errorCount = 0;
        this.syncRetryCount = 0;
    }

    private void dumpSyncedFolders(PrintWriter printWriter) {
        // Prints nothing before the first non-empty runFolderSync. Otherwise every id is followed
        // by a comma, including the last.
        if (this.syncedFolderIds == null || this.syncedFolderIds.isEmpty()) return;

        StringBuilder folderIds = new StringBuilder("Last synced folders: ");
        for (Long id : this.syncedFolderIds) {
            folderIds.append(id);
            folderIds.append(',');
        }
        printWriter.println(folderIds.toString());
    }

    /**
     * Returns true if push should be paused because the device is roaming and the policy disables push while roaming.
     */
    private boolean isRoamingPushBlocked() {
        // Without a policy, push is never blocked. With one, the result is the policy's
        // pushDisabledWhileRoaming flag ANDed with NetworkUtils.isUnmetered for the account
        // context.
        if (syncAccount.policy == null) {
            return false;
        }
        return syncAccount.policy.pushDisabledWhileRoaming && NetworkUtils.isUnmetered(syncAccount.context);
    }

    private void dumpSuccessfulEvents(PrintWriter printWriter) {
        printWriter.println("Last 10 successful events:");
        // Only HTTP 200 successes reach this cache; handleEventResult records them.
        for (Map.Entry<Long, CommandRequest> event : this.successEvents.snapshot().entrySet()) {
            printWriter.println(" " + EasUtils.formatLogTime(event.getKey()) + " : " + event.getValue().describe());
        }
    }

    /**
     * Queues a pending background attachment download, unless a sync is overdue or too many commands were
     * processed recently.
     */
    private boolean tryQueueBackgroundSync() {
        // Checked first, so an empty background queue never triggers the overdue full sync below.
        if (this.backgroundQueue.isEmpty()) {
            return false;
        }
        // An overdue full sync wins over the download: event 301 is queued, and true tells
        // scheduleNextSync to stop looking for other work.
        if (this.backoffManager.timeSinceLastFullSync() > SyncBackoffManager.SHORT_WAIT_MILLIS) {
            AppLogger
                    .info("EAS", "Exceeded time (%dms) without a sync, perform sync", SyncBackoffManager.SHORT_WAIT_MILLIS);
            enqueueEvent(new CommandRequest(301));
            return true;
        }
        // Returning false lets scheduleNextSync go on to the outbox and push checks. The download
        // waits until the oldest of the last 100 successful commands is at least BACKOFF_WINDOW_MS
        // old.
        if (isCommandRateLimited()) {
            AppLogger.info("EAS", "Too many command requests per %dms (%d since %s), backing off", BACKOFF_WINDOW_MS,
                    RATE_LIMIT_MAX, EasUtils.formatLogTime(this.recentCommandTimes.peek()));
            return false;
        }
        CommandRequest oldestEvent;
        // When NetworkUtils.getActiveTransport returns 1, dequeue() is used; on any other value
        // dequeueReady() is used instead.
        if (NetworkUtils.getActiveTransport(this.protocolHandler.context) != 1) {
            oldestEvent = this.backgroundQueue.dequeueReady();
        } else {
            oldestEvent = this.backgroundQueue.dequeue();
        }
        // A type-2 request is treated as no download, the same type runEventLoop treats as an
        // empty queue. Any other request keeps its extras and callback and goes through
        // enqueueEvent.
        if (oldestEvent.type != 2) {
            AppLogger.info("EAS", "Queuing download of background attachment:%d",
                    oldestEvent.extras.getLong("__ATTACHMENT_ID__", -1L));
            enqueueEvent(oldestEvent);
            return true;
        }
        return false;
    }

    private void dumpEventQueue(PrintWriter printWriter, SyncRequestQueue requestQueue) {
        printWriter.print("Size: ");
        printWriter.println(requestQueue.getPendingCount());
        // Prints at most 100 pending requests; right after printing the hundredth it writes
        // "Truncated" and stops.
        int index = 0;
        for (CommandRequest request : requestQueue.pendingRequests) {
            printWriter.println(request.describe());
            index++;
            if (index >= 100) {
                printWriter.println("Truncated");
                break;
            }
        }
    }

    private void handleRetryAfter(SyncResult2 syncResult) {
        // A positive retryCount moves serverDisabledUntil forward by that many seconds. For
        // example, 120 sets it to now plus 120000 ms, so getSecondsUntilRetry keeps the thread
        // waiting even if it is woken early.
        if (syncResult.retryCount > 0) {
            this.backoffManager.setServerDisabledUntil(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(syncResult.retryCount));
        }
        // The wait event is built with retryCount. executeEvent copies the event's waitSeconds
        // into the result's retryCount, and waitBeforeRetry falls back to the backoff tables when
        // that value is zero or less.
        enqueueEvent(new CommandRequest(RETRY_HANDLING_REQUEST, syncResult.retryCount));
    }

    /** @return the folders that should be synced as part of a full sync */
    private HashMap<Long, FolderSyncStatus> getSyncableFolders(boolean updateTimestamp) {
        // Only folders whose authorities are synced for the Android account are returned. Callers
        // pass true when the result starts a full sync, which resets the full-sync time that
        // tryQueueBackgroundSync checks; they pass false when only counting or pinging.
        HashMap<Long, FolderSyncStatus> syncFolders = this.folderStates.getSyncableFolders(accountSettings
                .getSyncedAuthorities(syncAccount.getAndroidAccount()));
        if (updateTimestamp) {
            this.backoffManager.setLastFullSyncTime();
        }
        return syncFolders;
    }

    /** Schedule next sync or wait for user actions and sleep */
    private void scheduleNextSync() throws InterruptedException {
        // The checks run in priority order, and each returns after queuing its work. Without the
        // preferred network, the thread sleeps 300 seconds with no early-wake recheck and queues
        // nothing, so the drained queue brings the default event back.
        if (!this.networkMonitor.isPreferredNetwork()) {
            AppLogger.info("EAS", "No network connectivity");
            waitForSeconds(300, false);
            return;
        }
        // Stale OPTIONS come first; handleOptionsResponse sets the protocolVersion that
        // setSyncParams copies into every sync.
        if (this.backoffManager.timeSinceLastOptions() >= SyncBackoffManager.OPTIONS_INTERVAL_MILLIS) {
            queueEvent(10);
            return;
        }
        // After STALE_SYNC_MS (5 minutes) without a sync, event 330 (the full sync that
        // dispatchEvent also uses for upload requests) and event 410 (ItemUpdateCommand) are
        // queued together.
        if (this.backoffManager.timeSinceLastSync() >= STALE_SYNC_MS) {
            queueEvent(330);
            queueEvent(410);
            return;
        }
        // A folder sync (event 30) is due only while master auto-sync is on and the interval from
        // backoffManager has passed.
        if (this.accountSettings.isMasterSyncEnabled()
                && this.backoffManager.timeSinceLastFolderSync() > this.backoffManager.getFolderSyncInterval()) {
            queueEvent(30);
            return;
        }
        // Background downloads are tried before pending outbox messages, and both before the
        // initial sync check; each helper returns true once it has queued something.
        if (tryQueueBackgroundSync()) {
            return;
        }
        if (scheduleOutboxSyncIfPending()) {
            return;
        }
        // Until the initial sync is recognised, or while folders are in recovery mode, each pass
        // queues a full sync (event 301) instead of pushing or idling.
        if (!isInitialSyncComplete() || this.folderStates.isInRecoveryMode()) {
            queueEvent(301);
            return;
        }
        scheduleIdleOrPush();
    }

    /**
     * Retrieves database IDs from an event. The folder IDs can be a part of the extras bundle or a list of IDs that is set as the payload of the event.
     * 
     * @param event the event to retrieve IDs from
     * @return the array of folder IDs or null if no IDs were included
     */
    private Long[] getFolderIds(CommandRequest event) {

        Long[] folderIds = null;
        if (event != null) {
            if (event.extras != null) {
                folderIds = FolderUtils.getMailboxIdsFromBundle(event.extras);
            }
            // Ids from the bundle take precedence; idList is used only when the bundle yields
            // none.
            if (folderIds == null) {
                if (event.idList != null) {
                    folderIds = event.idList.toArray(new Long[event.idList.size()]);
                }
            }
        }
        return folderIds;
    }

    private void scheduleFolderRefresh() {
        // With hangingSync set and multi-sync allowed, event 1000 runs a full sync with sync type
        // 1 through runSyncForEvent; otherwise event 1001 runs a ping.
        if (this.syncAccount.hangingSync
                && this.backoffManager.isMultiSyncAllowed()) {
            queueEvent(1000);
        } else {
            queueEvent(1001);
        }
    }

    private void scheduleIdleOrPush() {
        // Computed once and passed on, so scheduleIdleWait logs the same roaming decision that was
        // used here.
        boolean pushBlocked = isRoamingPushBlocked();
        // A push refresh needs a syncInterval of -2, no roaming block, master auto-sync on and at
        // least one synced authority; failing any of these leads to a 900-second wait.
        if (this.syncAccount.account.syncInterval == -2
                && !pushBlocked
                && this.accountSettings.isMasterSyncEnabled()
                && !this.accountSettings.getSyncedAuthorities(this.syncAccount.getAndroidAccount()).isEmpty()) {
            scheduleFolderRefresh();
        } else {
            scheduleIdleWait(pushBlocked);
        }
    }

    /** Pops the next event off the queue and makes it the current event. */
    private synchronized void pollNextEvent() {
        // Synchronized, so currentEvent is swapped under the same lock that wakeOrInterrupt uses
        // when it interrupts the event.
        this.currentEvent = this.eventQueue.dequeue();
    }

    private boolean scheduleOutboxSyncIfPending() {
        // query the provider to see if there are outgoing messages pending
        if (this.outboxId < 0) {
            // Looked up only while still negative; if the lookup leaves it negative, the next pass
            // queries again.
            this.outboxId = OutboxHelper.getOutboxFolderId(this.syncAccount.context, this.syncAccount.account.id);
        }
        // Event 45 runs the command from CommandFactory.createFolderCommand; handleFolderChanges
        // queues the same event for type-3 folders.
        if (OutboxHelper.hasOutboxMessages(this.syncAccount.context, this.outboxId)) {
            AppLogger.info("EAS", "Found pending message(s), schedule an outbox sync for account %d",
                    this.syncAccount.account.id);
            queueEvent(45);
            return true;
        }
        return false;
    }

    /**
     * Logs why the account is going idle and queues a wait event.
     * 
     * @param pushBlocked true if the account configuration doesn't permit push
     */
    private void scheduleIdleWait(boolean pushBlocked) {
        // The branches only choose the log message and are tested in order. Reaching the -2 branch
        // therefore means push was not blocked and master sync was on, which leaves no synced
        // authorities as the cause.
        if (pushBlocked) {
            AppLogger.info("EAS", "Push is disabled while roaming by policy, account: %d", syncAccount.account.id);
        } else if (!this.accountSettings.isMasterSyncEnabled()) {
            AppLogger.info("EAS", "User has a master Accounts auto-sync disabled, account: %d", syncAccount.account.id);
        } else if (this.syncAccount.account.syncInterval == -1) {
            AppLogger.info("EAS", "User has not enabled push or periodic sync, account: %d", syncAccount.account.id);
        } else if (this.syncAccount.account.syncInterval == -2) {
            AppLogger.info("EAS", "User has no authorities to sync, account: %d", syncAccount.account.id);
        } else {
            AppLogger.info("EAS", "User has enabled %d min(s) periodic sync, wait for next poll cycle, account: %d",
                    this.syncAccount.account.syncInterval, syncAccount.account.id);
        }
        // Every branch ends in the same wait event built with 900, equal to MAXIMUM_RETRY_DELAY;
        // stopSync or wakeOrInterrupt can end it early.
        enqueueEvent(new CommandRequest(RETRY_HANDLING_REQUEST, 900));
    }

    /**
     * Return the number of seconds we need to wait before retry.
     * 
     * @return the number of seconds we need to wait
     */
    private int getSecondsUntilRetry() {
        // Auth backoff takes precedence over serverDisabledUntil. Example: with authErrorCount 2
        // the backoff is 40 s; 15300 ms after the error, elapsed is 15300/1000 + 1 = 16, so 24 is
        // returned. Once the backoff has fully passed, the result is zero or negative.
        if (this.authErrorCount > 0 && this.lastAuthErrorTime > 0) {

            // Round up the milliseconds to the next second
            int timeSinceLastAuthError = ((int) (System.currentTimeMillis() - this.lastAuthErrorTime)) / 1000 + 1;
            if (timeSinceLastAuthError > 0) {
                int authBackoffSeconds = getAuthBackoffSeconds();
                return authBackoffSeconds - timeSinceLastAuthError;
            }
        }

        // If serverDisabledUntil is in the future, then we need to wait.
        if (this.backoffManager.serverDisabledUntil > 0
                && this.backoffManager.serverDisabledUntil > System.currentTimeMillis()) {
            // The cast applies to timeDelta before the division, and one second is added to round
            // up: 4500 ms left gives 4 + 1 = 5 seconds.
            long timeDelta = this.backoffManager.serverDisabledUntil - System.currentTimeMillis();
            return (int) timeDelta / 1000 + 1;
        }
        // Reset serverDisabledUntil if we are past that time
        if (this.backoffManager.serverDisabledUntil > 0) {
            // Clearing an expired deadline means later calls skip this check until
            // handleRetryAfter sets a new one.
            this.backoffManager.serverDisabledUntil = 0;
        }

        return 0;
    }

    /**
     * Updates Exchange account capabilities based on OPTIONS response
     */
    static void updateAccountCapabilities(ServerOptions configuration, AccountConfig mAccount) {
        // The stored capabilities are read first so the comparison below can tell whether anything
        // changed.
        long capabilities = mAccount.account.getCapabilities(mAccount.context);

        // Keep the existing 0x200000000000 capability bit
        long eas = CapabilityFlags.getCapabilities(mAccount.context, configuration,
                mAccount.account.hostAuthRecv.protocol) | 0x200000000000L & capabilities;

        // Persist if the capabilities are different than what's already stored
        if (eas != 0 && eas != capabilities) {
            // Because & binds tighter than |, the merged value is the newly computed flags plus
            // only that one bit taken from the stored flags. A zero result is never saved, and an
            // unchanged one is not written again.
            AppLogger.info("EAS", "Updating capabilities for account %d from %d to %d",
                    mAccount.account.getId(), capabilities, eas);
            mAccount.account.setCapabilities(eas);
            mAccount.account.saveCapabilities(mAccount.context);
        }
    }

    /**
     * Returns the number of seconds used in the exponential backoff
     * 
     * @return the number of seconds to back off
     */
    private int getBackoffSeconds() {
        int backoffSeconds;

        // Steps by errorCount: 0-3 waits 10 s, 4-6 waits 30 s, 7-9 waits 120 s, and 10 or more
        // waits the 900 s maximum. Because waitBeforeRetry increments the count first, its fourth
        // consecutive default wait lasts 30 s.
        if (this.errorCount < 4) {
            backoffSeconds = MINIMUM_RETRY_DELAY;
        } else if (this.errorCount < 7) {
            backoffSeconds = MINIMUM_RETRY_DELAY * 3;
        } else if (this.errorCount < 10) {
            backoffSeconds = MINIMUM_RETRY_DELAY * 12;
        } else {
            backoffSeconds = MAXIMUM_RETRY_DELAY;
        }
        return backoffSeconds;
    }

    /**
     * Update the account's server type attribute. This can be used to understand what server we're synced with
     * 
     * @param configuration the OPTIONS command holding the server details
     */
    static void updateServerTypeAttribute(ServerOptions configuration, AccountConfig mAccount) {
        // Detection combines the receiving protocol with the hint, the Traveler flag and the
        // variant parsed from OPTIONS.
        ServerType serverType = AccountConfig.detectServerType(
                mAccount.account.hostAuthRecv.protocol,
                configuration.serverHint,
                configuration.isTraveler,
                configuration.serverVariant);

        AccountAttributeValue serverTypeAttribute = AccountAttributes.getInstance(mAccount.context)
                .getAttributes("Message", mAccount.account.pimAccountId).get("AccountServerType");
        // An existing AccountServerType attribute under the Message PIM type is updated in place;
        // otherwise a new attribute is filled in and inserted.
        if (serverTypeAttribute != null) {
            serverTypeAttribute.setValue(serverType.name());
            AccountAttributes.update(mAccount.context, mAccount.account.pimAccountId, serverTypeAttribute);
        } else {
            serverTypeAttribute = new AccountAttributeValue();
            serverTypeAttribute.accountKey = mAccount.account.pimAccountId;
            serverTypeAttribute.pimType = "Message";
            serverTypeAttribute.name = "AccountServerType";
            serverTypeAttribute.valueType = 3;
            serverTypeAttribute.setValue(serverType.name());
            serverTypeAttribute.insert(mAccount.context);
        }
    }

    /**
     * Returns the number of seconds used in the exponential backoff for authentication failures
     * 
     * @return the number of seconds to back off
     */
    private int getAuthBackoffSeconds() {
        int backoffSeconds;
        // Fixed steps by authErrorCount: 1 → 2 s, 2 → 40 s, 3 → 300 s, 4 → 600 s, and any other
        // count, including 0, → 900 s. Unlike getBackoffSeconds, nothing is incremented here.
        if (this.authErrorCount == 1) {
            backoffSeconds = 2;
        } else if (this.authErrorCount == 2) {
            backoffSeconds = MINIMUM_RETRY_DELAY * 4;
        } else if (this.authErrorCount == 3) {
            backoffSeconds = MINIMUM_RETRY_DELAY * 30;
        } else if (this.authErrorCount == 4) {
            backoffSeconds = MINIMUM_RETRY_DELAY * 60;
        } else {
            backoffSeconds = MAXIMUM_RETRY_DELAY;
        }
        return backoffSeconds;
    }

    private void setCurrentOperation(EasCommand command) {
        // Locking on this matches the synchronized wakeOrInterrupt, onIdleChanged and dumpState,
        // which read the field from other threads.
        synchronized (this) {
            this.currentOperation = command;
        }
    }

    /** Runs the OPTIONS command and updates protocol version and capabilities. */
    private void handleOptionsResponse(SyncResult2 syncResult) {
        // A new command is built for every OPTIONS event, and its parsed fields are read after
        // runOperation returns.
        ServerOptions configuration = new ServerOptions(this.syncAccount.context, this.syncAccount.account, this.syncAccount);

        runOperation(configuration, syncResult);

        /** If the protocol version and capabilities were included, update the account record */
        if (configuration.protocolVersion != null && configuration.supportedCommands != null) {
            this.syncAccount.setProtocolVersion(configuration.protocolVersion);
            this.syncAccount.setCapabilities(configuration.supportedCommands);

            this.syncAccount.setServerType(this.syncAccount.account.hostAuthRecv.protocol, configuration.serverHint,
                    configuration.isTraveler, configuration.serverVariant);
            AppLogger.info("EAS", "Server version:%s type:%s commands:%s", configuration.protocolVersion,
                    this.syncAccount.getServerType(), configuration.supportedCommands);
            // The Traveler config command reuses syncResult, and runOperation resets it first, so
            // its status replaces the OPTIONS status that handleEventResult later sees.
            if (configuration.isTraveler) {
                AppLogger.info("EAS", "Getting Traveler config");
                runOperation(new GetConfigCommand(this.syncAccount.context, this.syncAccount.account.id,
                        this.protocolHandler, this.syncAccount), syncResult);
            }

            this.syncAccount.computeCapabilities();
            updateAccountCapabilities(configuration, this.syncAccount);
            updateServerTypeAttribute(configuration, this.syncAccount);
            // Recording the OPTIONS time keeps scheduleNextSync from queuing event 10 again until
            // OPTIONS_INTERVAL_MILLIS has passed.
            this.backoffManager.setLastOptionsTime(System.currentTimeMillis());
        } else if (!syncResult.isAuthError()) {
            // Without a version and command list, and unless syncResult reports an auth error, a
            // wait and then a fresh OPTIONS are queued.
            queueEvent(RETRY_HANDLING_REQUEST);
            queueEvent(10);
        }
    }

    private boolean shouldSkipUiSync(Bundle extras, int mailboxType) {
        // Returns true to drop the request. Example: a non-expedited UI refresh for mailbox type 0
        // on a periodic-sync account is dropped by the second branch at any time, while the same
        // request on a push account with master sync on is dropped only within 60 s of the last
        // sync.
        boolean expedited = extras.getBoolean("expedited");

        if (extras.getBoolean("__ui_refresh__")) {
            if (expedited) {
                if (this.backoffManager.timeSinceLastSync() < TimeUnit.SECONDS.toMillis(10)) {
                    AppLogger.info("EAS", "Ignoring redundant (10s rule) ui sync with extras: %s", extras);
                    return true;
                } else {
                    AppLogger.info("EAS", "User requested sync clearing send errors");
                    // A manual expedited refresh more than 10 s after the last sync also clears
                    // the account's send error state, and the sync then goes ahead.
                    MessageStore.clearSendErrorState(syncAccount.context, syncAccount.account.id);
                }
            } else if (mailboxType < 40
                    && !(syncAccount.account.syncInterval == -2 && accountSettings
                            .isMasterSyncEnabled())) {
                AppLogger.info("EAS", "Ignoring automatic (no push) ui email sync with extras: %s", extras);
                return true;
            } else if (this.backoffManager.timeSinceLastSync() < TimeUnit.SECONDS.toMillis(60)) {
                AppLogger.info("EAS", "Ignoring automatic (60s rule) ui sync with extras: %s", extras);
                return true;
            }
        } else if (this.backoffManager.timeSinceLastSync() < TimeUnit.SECONDS.toMillis(10)) {
            AppLogger.info("EAS", "Ignoring redundant (10s rule) sync with extras: %s", extras);
            return true;
        }

        return false;
    }

    /** Processes the status code returned by an operation. */
    private boolean handleSyncStatus(SyncResult2 syncResult, CommandRequest request) {
        // handleEventResult sends only protocol error codes here, and a true return makes
        // executeEvent queue the event again. A retryable status queues provisioning (event 20)
        // ahead of that retry.
        if (syncResult.isRetryable()) {
            queueEvent(20);
            return true;
        } else if (EasStatusCodes.isCatastrophic(syncResult.statusCode)) {
            handleCatastrophicError(syncResult, request, this.syncAccount.context);
            return false;
        } else if (syncResult.isConnectionError()) {
            queueEvent(RETRY_HANDLING_REQUEST);
            return false;
        } else {
            switch (syncResult.statusCode) {
                case 102:
                    // Recovery mode, which scheduleNextSync checks before pushing, is entered only
                    // by multi-sync accounts that already have folder sync state.
                    if (this.syncAccount.multiSync
                            && this.folderStates.hasSyncState()) {
                        this.folderStates.enterRecoveryMode();
                    }
                    return true;
                case 113:
                case 115:
                    handleAccountReset();
                    return true;
                case 177:
                    // The account-config notification is raised on every 177 status, followed by a
                    // wait and a retry of the event.
                    AccountNotifier.getInstance(this.syncAccount.context)
                            .notifyAccountConfigError(this.syncAccount.account);
                    queueEvent(RETRY_HANDLING_REQUEST);
                    return true;
                default:
                    queueEvent(RETRY_HANDLING_REQUEST);
                    return true;
            }
        }
    }

    private boolean shouldRetryEvent(CommandRequest currentEvent) {
        if (currentEvent != null) {
            // The count lives on the event itself, so a queued-again event carries it forward.
            // With getMaxRetries 3, the event is queued again at counts 0, 1 and 2 and dropped on
            // its fourth failure.
            int attemptCount = currentEvent.getMaxRetries();
            if (attemptCount > currentEvent.retryCount) {
                AppLogger.info("EAS", "Event should be retried (count:%d)", currentEvent.retryCount);
                currentEvent.retryCount++;
                return true;
            } else {
                AppLogger.info("EAS", "Event should NOT be retried (count:%d)", currentEvent.retryCount);
            }
        }
        return false;
    }

    private void handleAuthError(SyncResult2 syncResult) {
        AppLogger.info("EAS", "Network status '%s', last time %s", syncResult.getStatusMessage(),
                EasUtils.formatLogTime(this.lastAuthErrorTime));
        // The failure is counted first, which sets the time that getSecondsUntilRetry measures the
        // auth backoff from.
        recordAuthFailure();
        /** Queue an autodiscover command if the criteria are satisfied */
        if (this.backoffManager.autodiscover.shouldAutodiscover(this.syncAccount.getServerType(), this.syncAccount.context)) {
            AppLogger.info("EAS", "Scheduling an autodiscover due to authentication error");
            queueEvent(7);
        } else {
            AppLogger.info("EAS", "Autodiscover was not scheduled");
            queueEvent(RETRY_HANDLING_REQUEST);
        }
    }

    private boolean isCommandRateLimited() {
        // Rate limiting needs both conditions: 100 timestamps held, and the oldest under
        // BACKOFF_WINDOW_MS old. For example, 100 successes over the last 9 minutes hold back
        // background downloads until the oldest turns 10 minutes old.
        return this.recentCommandTimes.remainingCapacity() == 0
                && System.currentTimeMillis() - this.recentCommandTimes.peek() < BACKOFF_WINDOW_MS;
    }

    private void handleCatastrophicError(SyncResult2 syncResult, CommandRequest currentEvent, Context context) {
        switch (syncResult.statusCode) {
            // Status 130 is counted per code: the first and second occurrences only queue a wait,
            // and the third makes isRepeatedCatastrophicError stop the thread before requestSync
            // is called.
            case 130:
                recordCatastrophicError(syncResult, currentEvent, context);

                if (isRepeatedCatastrophicError(syncResult)) {
                    SyncScheduler.requestSync(this.syncAccount.context, syncResult.statusCode,
                            this.syncAccount.account);
                } else {
                    // retry first; the account is only stopped when the error keeps repeating
                    queueEvent(RETRY_HANDLING_REQUEST);
                }
                break;
            // Any other catastrophic status asks SyncScheduler for a sync of the account and stops
            // this thread at once, without counting it.
            default:
                SyncScheduler.requestSync(this.syncAccount.context, syncResult.statusCode,
                        this.syncAccount.account);
                stopSync();
                break;
        }
    }

    private void queueFolderSyncs(SyncResult2 syncResult) {
        /** Builds the lists of folders with pending create, delete and update changes */
        SparseArray<Vector<FolderValue>> folderList = FolderListBuilder.getFoldersByType(this.syncAccount.context,
                this.syncAccount.account.getId());
        // The status is set to OK up front because this event only queues work and sends nothing
        // to the server.
        syncResult.statusCode = SyncResult2.CODE_OK;
        for (int index = 0; index < folderList.size(); index++) {
            int authority;
            // The position in the builder's SparseArray picks the event: index 0 → 50
            // (createFolder), 1 → 51 (deleteFolder), 2 → 52 (updateFolder).
            switch (index) {
                case 0:
                    authority = 50;
                    break;
                case 1:
                    authority = 51;
                    break;
                case 2:
                    authority = 52;
                    break;
                default:
                    authority = 2;
            }

            /** Queues an event for each folder */
            Vector<FolderValue> folders = folderList.valueAt(index);
            int foldersCount = folders.size();
            if (foldersCount > 0) {
                FolderValue[] folderArray = folders.toArray(new FolderValue[foldersCount]);
                for (FolderValue folderRecord : folderArray) {
                    // Each folder gets its own event whose extras carry only its row id under
                    // "_id", which createFolder, deleteFolder and updateFolder read back.
                    Bundle extras = new Bundle();
                    extras.putLong("_id", folderRecord.id);
                    enqueueEvent(new CommandRequest(authority, extras, null));
                }
            }
        }
    }

    private boolean isRepeatedCatastrophicError(SyncResult2 syncResult) {
        Integer errorsSoFar = this.errorCountsByStatus.get(syncResult.statusCode);
        // Runs after recordCatastrophicError has counted the current error, so the threshold of 3
        // is met on the third occurrence; the thread is stopped here before true is returned.
        if (errorsSoFar != null && errorsSoFar >= 3) {
            AppLogger.warn("EAS", "Catastrophic error:%s count:%d, stopping account",
                    syncResult.getStatusMessage(), errorsSoFar);
            stopSync();
            return true;
        }
        return false;
    }

    private void handleHttpStatusError(SyncResult2 syncResult) {
        // When autodiscover is queued, provisioning (event 20) follows it. Otherwise a wait is
        // queued, and LOTUS servers also get provisioning queued after that wait.
        if (scheduleAutodiscoverOnHttpError(syncResult)) {
            queueEvent(20);
        } else {
            queueEvent(RETRY_HANDLING_REQUEST);
            if (this.syncAccount.getServerType() == ServerType.LOTUS) {
                queueEvent(20);
            }
        }
    }

    /**
     * Validates the folder and runs the folder update command.
     */
    private void updateFolder(CommandRequest request, SyncResult2 syncResult) {
        // The folder row id comes from the "_id" extra that queueFolderSyncs sets.
        long rowId = request.extras.getLong("_id");
        AppLogger.debug("EAS",
                        "enter updateFolder, try to process event for row id:%d", rowId);
        FolderValue folder = null;
        // A validation failure sets CODE_UNKNOWN_ERROR, which makes handleEventResult queue a wait
        // and ask shouldRetryEvent about a retry; nothing is reverted locally here.
        try {
            folder = FolderUtils.loadValidFolder(this.syncAccount.context,
                    this.syncAccount.account.getId(), rowId, true);
            syncResult.statusCode = SyncResult2.CODE_OK;
        } catch (Exception e) {
            AppLogger.debug("EAS",
                            "Exception occured:%s in updateFolder when validating folder detail", e.toString());
            syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            return;
        }
        /** Builds the command request */
        FolderUpdateCommand updateCommand = new FolderUpdateCommand(this.syncAccount.context,
                this.syncAccount.account, folder.remoteId, folder.parentRemoteId, folder.name, rowId);
        runOperation(updateCommand, syncResult);
    }

    private void handleNetworkError(SyncResult2 syncResult) {
        AppLogger.debug("EAS", "Network status '%s', consecutive errors %d", syncResult.getStatusMessage(),
                this.backoffManager.consecutiveFailures);
        // The wait event is built up front so the key-manager branch can shorten it before it is
        // queued at the end.
        CommandRequest errorRecoveryEvent = new CommandRequest(RETRY_HANDLING_REQUEST);
        // Off the preferred network only the plain wait is queued. On it, a fresh OPTIONS is
        // queued before the wait and the failure is counted.
        if (this.networkMonitor.isPreferredNetwork()) {
            queueEvent(10);
            if (syncResult.exception instanceof CertificateException) {
                // A locked keyguard registers the user-present receiver. An unlocked device whose
                // key store is still locked waits min(60, getBackoffSeconds()): 30 s at errorCount
                // 5, or 60 s at errorCount 8.
                if (isDeviceLocked()) {
                    startCertAuth();
                } else if (isKeyManagerLocked()) {
                    // limit the wait to 60s
                    int waitInSeconds = Math.min(60, getBackoffSeconds());
                    AppLogger.info("EAS",
                            "Device unlocked but KeyManager still locked wait %d secs",
                            waitInSeconds);
                    errorRecoveryEvent.waitSeconds = waitInSeconds;
                }
            }
            this.backoffManager.consecutiveFailures++;
            // From the sixth consecutive failure on, if autodiscover is allowed, event 7 is queued
            // and the method returns without queuing the wait. consecutiveFailures resets on an
            // HTTP 200 success or a settings change.
            if (this.backoffManager.consecutiveFailures > 5
                    && this.backoffManager.autodiscover.shouldAutodiscover(this.syncAccount.getServerType(), this.syncAccount.context)) {
                AppLogger.info("EAS",
                        "Multiple consecutive errors (%d) scheduling an autodiscover", this.backoffManager.consecutiveFailures);
                queueEvent(7);
                return;
            }
        }
        enqueueEvent(errorRecoveryEvent);
    }

    /**
     * sets the synchronization parameters
     * 
     * @param commandOptions the sync options for this request
     */
    private void setSyncParams(int commandOptions) {
        // These fields of the shared syncParams are set afresh before each sync, so values from
        // the previous sync are not carried over.
        this.syncParams.windowSize = 20;
        this.syncParams.policy = this.syncAccount.policy;
        this.syncParams.protocolVersion = this.syncAccount.protocolVersion;
        // Bit 0x4000 of the account flags decides bodyPrefsSet.
        this.syncParams.bodyPrefsSet = (this.syncAccount.account.getFlags() & 0x4000) > 0;
        this.syncParams.protocolSession = this.networkMonitor;
        // The argument goes into cachedOptions, while syncType is set to 0 on every call.
        // runSyncForEvent passes 0, 1, 4 or 16, runInitialSync passes 2, and body fetches pass 8.
        this.syncParams.cachedOptions = commandOptions;
        // supportsDrmOptions follows initialSyncDone, so it is false for every sync run before the
        // initial sync is recognised.
        this.syncParams.supportsDrmOptions = this.initialSyncDone;
        this.syncParams.syncType = 0;
    }

    /**
     * Runs the get of the out of office settings.
     * 
     * @param syncResult The sync result.
     */
    private void handleOutOfOfficeGet(SyncResult2 syncResult) {
        AppLogger.debug("EAS", "handling out of office get");
        // A new, empty OutOfOfficeSettings object is passed to SaveResponseOperation.
        OutOfOfficeSettings osettings = new OutOfOfficeSettings();
        runOperation(new SaveResponseOperation(this.syncAccount.context, this.syncAccount.account,
                osettings), syncResult);
    }

    /**
     * Handles a request to deal with out of office.
     * 
     * @param request The event request.
     */
    private void handleOutOfOfficeRequest(CommandRequest request) {
        AppLogger.debug("EAS", "Got out of office requestSync.");
        // The stored out-of-office sync status chooses between the get (event 46) and set (event
        // 47) handlers, and the request's extras are passed on.
        int status = OutOfOfficeSyncStatus.getSyncStatus(this.syncAccount.context,
                this.syncAccount.account.id);
        int oooEv = mapSyncTypeToEvent(status);
        if (oooEv > 0) {
            enqueueEvent(new CommandRequest(oooEv, request.extras));
        }
    }

    /**
     * Runs the set of the out of office settings.
     * 
     * @param syncResult The result of the operation.
     */
    private void handleOutOfOfficeSet(SyncResult2 syncResult) {
        AppLogger.debug("EAS", "handling out of office set");
        // Unlike the get, the set loads the account's stored settings to build its request.
        OutOfOfficeSettings osettings = OutOfOfficeSettings.load(this.syncAccount.context,
                this.syncAccount.account);
        runOperation(new BuildRequestOperation(this.syncAccount.context, this.syncAccount.account, osettings), syncResult);
    }

    /**
     * Waits for the amount of time specified.
     * 
     * @param seconds The number of seconds to wait
     * @param retry True if the reason for the pause is to retry the connection after an error
     */
    private void waitForSeconds(int seconds, boolean retry) throws InterruptedException {
        AppLogger.info("EAS", "Account %d, waiting for %d seconds", this.syncAccount.account.id, seconds);
        // Object.wait(0) waits until notified with no timeout, so callers pass positive values:
        // waitBeforeRetry always does, runAutodiscover passes 2 and scheduleNextSync passes 300.
        long waitInMilliseconds = seconds * 1000;
        // The wake lock is released for the sleep and a wakeup is scheduled for its end, so the
        // device may sleep while this thread waits.
        this.wakeLock.scheduleWakeupAndReleaseWakeLock(waitInMilliseconds);
        // wait() needs this object's monitor. wakeUpThread's notify, which wakeOrInterrupt calls
        // when no command is running, ends the wait early; a thread interrupt throws
        // InterruptedException out through the event loop to run().
        synchronized (this) {
            wait(waitInMilliseconds);
        }
        // Re-acquire wake lock
        this.wakeLock.acquireWakeLockAndCancelWakeup();

        // For retry waits, an early wake is checked against getSecondsUntilRetry. Example: woken 5
        // s into a 40 s auth backoff, about 35 s remain, so a new wait event with that count is
        // queued.
        if (retry) {
            int retryAfterTime = getSecondsUntilRetry();
            if (retryAfterTime > 0) {
                AppLogger.info("EAS",
                        "Account %d woke up too early, need to wait for %d seconds more",
                        this.syncAccount.account.id,
                        retryAfterTime);
                enqueueEvent(new CommandRequest(RETRY_HANDLING_REQUEST, retryAfterTime));
            }
        }
    }

    private void handleAccountReset() {
        // Used for protocol statuses 113 and 115 and for status 3060: the user is told of a server
        // error, and the account waits before retrying.
        AccountNotifier.getInstance(syncAccount.context).notifyAccountServerError(syncAccount.account);
        queueEvent(RETRY_HANDLING_REQUEST);
    }

    private void resetFolderSyncState() {
        // with known folder states only the sync state is reset, otherwise the folders are reset to defaults
        try {
            if (this.folderStates.hasSyncState()) {
                this.folderStates.resetSyncState();
            } else {
                this.folderStates.resetToDefaults();
                AccountNotifier.getInstance(this.syncAccount.context).notifyAccountSyncWarning(this.syncAccount.account);
            }
        } catch (Exception e) {
            // Failures are only logged; the caller, handleEventResult for CODE_MAX_FOLDERS, then
            // returns false, so the event is not queued again.
            AppLogger.warnWithException("EAS", e, "Unable to reset folder sync state to defaults: account:%d",
                    this.syncAccount.account.id);
        }
    }

    /**
     * Records an authentication failure and notifies the UI once it keeps failing.
     */
    private void recordAuthFailure() {
        // Every auth failure from the third on raises the notification again; clearAuthFailures
        // cancels it using the same threshold.
        this.authErrorCount++;
        this.lastAuthErrorTime = System.currentTimeMillis();
        if (authErrorCount >= 3) {
            AppLogger.info("EAS", "Notifying UI about authentication problem (%d) for account %d", authErrorCount, syncAccount.account.id);
            AccountNotifier.getInstance(syncAccount.context).notifyAccountAuthError(syncAccount.account);
        }
    }

    private void markInitialSyncComplete() {
        // Only the first call saves the 120 state, logs the duration and marks email sync
        // complete. Later calls only keep the flag true, so the ping and push paths can call this
        // on every run.
        if (!this.initialSyncDone) {
            InitialSync.saveSyncState(this.syncAccount.context, this.syncAccount.account.id,
                    new CommandRequest(120));
            // Whole seconds since run() began: for example, 95400 ms gives 95.
            int seconds = (int) ((System.currentTimeMillis() - this.startTime) / 1000);
            AppLogger.info("EAS", "InitialSync complete for account %d, time %s secs", this.syncAccount.account.id,
                    seconds);
            EasAccountHelper.markEmailSyncCompleted(this.syncAccount.context, this.syncAccount.account.id);
        }
        this.initialSyncDone = true;
    }

    /** Handles attachment download requests, in the foreground or in the background. */
    private void handleAttachmentRequest(CommandRequest request) {
        // Requests without an attachment id are dropped without a log.
        long attachmentReferenceId = request.extras.getLong("__ATTACHMENT_ID__", -1L);
        if (attachmentReferenceId > -1) {
            if (request.extras.getBoolean("__ATTACHMENT_BACKGROUND__", false)) {
                // Only queue the background request if there is not an existing request for the
                // same attachment
                if (DuplicateEventFilter.registerEvent(this.pendingAttachments, 400, attachmentReferenceId)) {
                    // Background downloads go to backgroundQueue, not eventQueue, and run only
                    // when tryQueueBackgroundSync later moves them over.
                    this.backgroundQueue.enqueue(new CommandRequest(400,
                            request.extras, request.callback));
                }
            } else {
                // Remove any event for this attachment that was already queued for
                // background download
                if (this.backgroundQueue.remove(attachmentReferenceId)) {
                    AppLogger.info("EAS", "User request replaced background request for attachment:%d",
                            attachmentReferenceId);
                }
                // Foreground downloads are queued as event 40 with the caller's callback, while
                // background ones keep type 400; executeEvent runs both through the same
                // attachment command.
                enqueueEvent(new CommandRequest(40, request.extras,
                        request.callback));
            }
        }
    }

    /** Handles the basic initialization required to start the sync. */
    private void initializeSync() {
        // Look up the existing security policy
        Policy policy = Policy.load(this.syncAccount.context,
                this.syncAccount.account.policyKey);
        // An existing policy is adopted, and the account's security sync key becomes the working
        // policy key. Without a policy, both stay as they are until provisioning succeeds.
        if (policy != null) {
            AppLogger
                    .debug("EAS",
                            "Found existing policy for account %d using key %s",
                            this.syncAccount.account.id, this.syncAccount.account.policyKey);
            this.syncAccount.policy = policy;
            this.syncAccount.policyKey = this.syncAccount.account.securitySyncKey;
        } else {
            AppLogger.debug(
                    "EAS",
                    "No policy found for account %d using key %s",
                    this.syncAccount.account.id, this.syncAccount.account.policyKey);
        }
        /**
         * Load the YK compression library.
         */
        try {
            // UnsatisfiedLinkError is an Error, not an Exception, so it must be named here for a
            // missing native library to set useYk to false instead of ending the thread.
            System.loadLibrary("yk");
        } catch (Exception | UnsatisfiedLinkError e) {
            this.syncAccount.useYk = false;
            AppLogger.error("EAS", "Unable to load YK compression library: %s", e.getMessage());
        }
        /**
         * Start the network monitoring events.
         */
        this.networkMonitor = new ConnectivityMonitor(this.syncAccount, this);
        this.lockWatcher = new IdleReceiver(this.syncAccount.context, this);
        /** Associates the network stats and monitors with the backoff manager. */
        this.backoffManager.networkStats.setContext(this.syncAccount.context);
        // backoffManager's network stats read both monitors, and runPing passes those stats to
        // PingCommand.
        this.backoffManager.networkStats.setMonitors(this.networkMonitor, this.lockWatcher);
        this.serviceConnection = new CertNotificationHelper(
                this.syncAccount.context, this.syncAccount.account.hostAuthRecv);
        this.authBinding = new CertNotificationResponseHelper(this.serviceConnection);
        this.authBinding.setListener(this);
        // The listener chain runs from serviceConnection to authBinding to this thread, ending in
        // onAccept or onReject.
        this.serviceConnection.setListener(this.authBinding);
    }

    /**
     * Track the catastrophic error for analysis if needed.
     * 
     * @param syncResult the result of the operation
     * @param request the source request this result is for
     * @param context the context
     */
    private void recordCatastrophicError(SyncResult2 syncResult, CommandRequest request, Context context) {
        // The pair is stored under the current time in a 10-entry cache, so dumpCatastrophicErrors
        // can show the latest ones.
        long timeRecord = System.currentTimeMillis();
        this.catastrophicEvents.put(timeRecord, Pair.create(request, syncResult));
        Integer errorsSoFar = this.errorCountsByStatus.get(syncResult.statusCode);
        // The first occurrence counts 1 and each later one adds 1; only resetAfterSettingsChange
        // clears the map.
        errorsSoFar = null == errorsSoFar ? 1 : errorsSoFar + 1;

        // The WBXML payload is converted to text only when AppLogger.isLoggable reports level 2
        // for the tag, so the conversion is skipped otherwise.
        if (AppLogger.isLoggable("EAS", 2)) {
            String wbxml = WbxmlUtils.wbxmlToString(syncResult.payload);
            AppLogger.verbose("EAS", "Catastrophic error:'%s' count:%d wbxml:%s",
                    syncResult.getStatusMessage(), errorsSoFar, wbxml);
        }
        /** record the status with a count of how many times it has been encountered */
        this.errorCountsByStatus.put(syncResult.statusCode, errorsSoFar);
    }

    /** Queues the events that run once the thread is started. */
    private void queueStartupEvents() {
        // Accounts with the legacy flag set get provisioning (event 20) queued before the rest.
        if (this.syncAccount.account.isLegacyFlagSet()) {
            queueEvent(20);
        }
        // OPTIONS, folder sync, event 53 (which queues pending folder creates, deletes and
        // updates) and a full sync are queued in that order; SyncRequestQueue decides which runs
        // first.
        enqueueEvent(new CommandRequest(10));
        enqueueEvent(new CommandRequest(30));
        enqueueEvent(new CommandRequest(53));
        enqueueEvent(new CommandRequest(301));
    }

    private boolean isKeyManagerLocked() {
        try {
            // Without a client certificate alias there is nothing to load, and the result is
            // false.
            if (!TextUtils.isEmpty(this.syncAccount.account.hostAuthRecv.clientCertAlias)) {
                KeyChainHelper.loadCertificate(this.syncAccount.context, this.syncAccount.account.hostAuthRecv.clientCertAlias);
            }
        } catch (CertificateException e) {
            // Only the chain CertificateException → KeyChainException → IllegalStateException
            // counts as locked. Any other failure is logged at debug level and treated as
            // unlocked.
            Throwable cause = e.getCause();
            if (cause instanceof KeyChainException) {
                Throwable causeFromKeychain = cause.getCause();
                if (causeFromKeychain instanceof IllegalStateException) {
                    AppLogger.debug("EAS", "KeyManager is locked (%s)", causeFromKeychain.getMessage());
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.debugWithException("EAS", e, "Exception checking KeyManager");
        }
        return false;
    }

    /** @param requestCode the event to be queued */
    private void queueEvent(int requestCode) {
        enqueueEvent(new CommandRequest(requestCode));
    }

    private boolean isDeviceLocked() {
        // Reports whether the keyguard is showing; both client-certificate paths use it to decide
        // whether to register the user-present receiver.
        KeyguardManager kgm = (KeyguardManager) syncAccount.context.getSystemService(Context.KEYGUARD_SERVICE);
        return kgm.isKeyguardLocked();
    }

    /**
     * Entry point for all events: user events are dispatched, the others are queued.
     * 
     * @param request the event request to be queued
     */
    private void enqueueEvent(CommandRequest request) {
        // Type 0 is never queued: dispatchEvent runs at once on the caller's thread, which for
        // requestSync is not the sync thread.
        if (request.type == 0) {
            dispatchEvent(request);
        } else {
            this.eventQueue.enqueue(request);
            // Urgent types also interrupt the current event or wake the waiting loop, so they are
            // picked up without waiting out a sleep.
            if (CommandRequest.isUrgent(request.type)) {
                wakeOrInterrupt();
            }
        }
    }

    private boolean isOutOfOfficeEvent(CommandRequest event) {
        // Compared this way round, a missing pim_type gives false instead of an exception.
        String pimTypeString = event.extras.getString("pim_type");
        return (pimTypeString != null && pimTypeString.equals("OutOfOffice"));
    }

    /** check for the completion of the initial sync. */
    private boolean isInitialSyncComplete() {
        // Once initialSyncDone is true, this returns true without further checks.
        if (!this.initialSyncDone) {
            // Only a clean full sync (owner 301, results not dirty) can finish the initial sync,
            // and only if it covered every syncable folder: 6 sent of 6 syncable marks it
            // complete, while 5 of 6 does not.
            if (lastResult.getOwnerId() == 301
                    && !this.lastResult.results.dirty) {
                int syncedFolderCount = this.syncedFolderIds.size();
                int syncableFolderCount = getSyncableFolders(false).size();
                AppLogger.info("EAS",
                        "Sync status, folders sent:%d syncable:%d initialized:%b",
                        syncedFolderCount, syncableFolderCount, syncedFolderCount == syncableFolderCount);
                if (syncedFolderCount == syncableFolderCount) {
                    markInitialSyncComplete();
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void runInitialSyncOnStartup() {
        // A pending reset discards the saved progress first, which is why the starting event is
        // read again below.
        if (EmailContent.isResetPending(InitialSync.getStartingEvent(this.syncAccount.context, this.syncAccount.account).type)) {
            InitialSync.clearSyncState(this.syncAccount.context, this.syncAccount.account.id);
        }
        CommandRequest latestEvent = InitialSync.getStartingEvent(syncAccount.context, this.syncAccount.account);
        // A saved event of 120 means an earlier run finished; any other starting event resumes
        // with the events that follow it.
        if (latestEvent.type == 120) {
            AppLogger.info("EAS", "InitialSync was complete on startup.");
            markInitialSyncComplete();
        } else {
            AppLogger.info("EAS", "InitialSync was incomplete on startup, starting at: %s", latestEvent);
            enqueueAll(InitialSync.getRemainingEvents(latestEvent));
        }
    }

    /** The logic that sets up work that should only be executed once when the thread is first started. */
    private void queueStartupWork() {
        // handleAccountStatus also calls this when an account leaves security hold, after the
        // queues have been cleared.
        queueStartupEvents();
        runInitialSyncOnStartup();
    }

    private void enqueueUserEvent(int type, Bundle extras, EmailServiceCallback cb) {
        // Only types 0, 45 and 302 pass this switch; any other type is dropped without a log.
        // requestSync always passes 0.
        switch (type) {
            case 0:
            case 45:
            case 302:
                enqueueEvent(new CommandRequest(type, extras, cb));
        }
    }

    /**
     * Turns a user event into the events to be queued
     */
    private void dispatchEvent(CommandRequest request) {
        // The policy-activated and policy-needed flags are acted on for every user event, before
        // the extras choose one kind of work.
        handlePolicyActivated(request);
        handleUserPolicyNeeded(request);
        // The first matching key wins, so an event that carries both a search folder and an
        // attachment id is treated as a search.
        if (request.extras.getBoolean("__MESSAGE_BODY_DOWNLOAD__", false)) {
            handleBodyFetch(request);
        } else if (request.extras.containsKey("__SEARCH_FOLDER_ID__")) {
            enqueueEvent(new CommandRequest(33, request.extras));
        } else if (request.extras.containsKey("__ATTACHMENT_ID__")) {
            handleAttachmentRequest(request);
        } else if (request.extras.containsKey("validateCert")) {
            enqueueEvent(new CommandRequest(42, request.extras));
        } else if (request.extras.containsKey("ResolveRecipientsAvailability")) {
            enqueueEvent(new CommandRequest(31, request.extras));
        } else if (request.extras.containsKey("ResolveRecipientsCertificates")) {
            enqueueEvent(new CommandRequest(41, request.extras));
        } else if (request.extras.containsKey("__MEETING_RESPONSE__")) {
            enqueueEvent(new CommandRequest(44, request.extras));
        } else if (request.extras.getBoolean("__account_only__", false)) {
            queueEvent(30);
        } else {
            // check if the event has an explicit list of folders to sync
            ArrayList<FolderValue> eligibleFolders = this.folderSyncer.getFolders(request.extras);
            if (!eligibleFolders.isEmpty()) {
                handleFolderChanges(request, eligibleFolders);
            }

            if (this.initialSyncDone) {
                // A pending reset clears initialSyncDone and drops this event. The flag is set
                // again later by a ping, event 1000, event 120 or isInitialSyncComplete.
                if (EmailContent.isResetPending(InitialSync.getStartingEvent(this.syncAccount.context, this.syncAccount.account).type)) {
                    this.initialSyncDone = false;
                    return;
                }
                if (isOutOfOfficeEvent(request)) {
                    handleOutOfOfficeRequest(request);
                    return;
                }
                if (request.extras.getBoolean("__folderCRUD__")) {
                    enqueueEvent(new CommandRequest(53,
                            request.extras));
                    return;
                }
                // An empty-folder request does not return, so the same extras can also start an
                // upload or a folder sync below.
                if (request.extras.getBoolean("__emptyFolder__")) {
                    enqueueEvent(new CommandRequest(54,
                            request.extras));
                }

                if (request.extras.getBoolean("upload")) {
                    enqueueEvent(new CommandRequest(330, request.extras));
                } else if (!eligibleFolders.isEmpty()) {
                    handleFolderChanges(request, eligibleFolders);
                } else if (request.extras.getBoolean("__push_only__") && isRoamingPushBlocked()) {
                    AppLogger.info("EAS", "Ignoring push kick since push is disabled while roaming by policy");
                } else {
                    // a ui sync request for a specific type of folder
                    int intendedMailboxType = request.extras.getInt("__mailboxType__", -1);
                    // A mailbox type marks a UI request that shouldSkipUiSync may drop. Without
                    // one, a full sync is queued only for accounts whose syncInterval is not -2.
                    if (intendedMailboxType != -1) {
                        if (!shouldSkipUiSync(request.extras, intendedMailboxType)) {
                            enqueueEvent(new CommandRequest(310, request.extras));
                        }
                    } else {
                        if (this.syncAccount.account.syncInterval != -2) {
                            queueEvent(301);
                        }
                    }
                }
            } else {
                // Before the initial sync is recognised, every event is ignored except an
                // expedited UI refresh that arrives while the thread is in a wait; that one wakes
                // it.
                if (request.extras.getBoolean("expedited", false)
                        && request.extras.getBoolean("__ui_refresh__", false)
                        && currentEvent.type == RETRY_HANDLING_REQUEST) {
                    AppLogger
                            .debug("EAS",
                                    "Waiting, but user did a refresh from HUB, poke thread");
                    wakeOrInterrupt();
                } else {
                    AppLogger.info("EAS", "Ignoring event with extras: %s", request.extras);
                }
            }
        }
    }

    /*
     * Performs autodiscover and updates the server connection with any discovered address.
     * 
     * @param syncResult the result of the autodiscover attempt
     */
    private void runAutodiscover(SyncResult2 syncResult) {
        // A short wait of MINIMUM_RETRY_DELAY / 5 = 2 seconds comes first; an interrupt during it
        // is logged and autodiscover goes ahead anyway.
        try {
            waitForSeconds(MINIMUM_RETRY_DELAY / 5, false);
        } catch (InterruptedException exception) {
            AppLogger.debug("EAS", "Got interrupted waiting before running AutoDiscover");
        }

        // Without the preferred network the attempt is skipped with an OK status, so
        // handleEventResult neither retries nor escalates it.
        if (!this.networkMonitor.isPreferredNetwork()) {
            syncResult.statusCode = SyncResult2.CODE_OK;
            return;
        }

        // The attempt time is recorded before the request is made, whatever its outcome.
        this.backoffManager.autodiscover.setLastAutodiscoverTime();
        // The boolean tells the task whether auth errors have been counted, and the current event
        // lets it see interrupts.
        AutoDiscoverTask autodiscoverRequest = new AutoDiscoverTask(this.syncAccount.context, this.syncAccount.account,
                authErrorCount > 0, this.currentEvent);
        String connectUrl = autodiscoverRequest.autoDiscover(syncResult);
        if (this.currentEvent.isInterrupted()) {
            AppLogger.info("EAS", "Autodiscover was interrupted");
        } else if (connectUrl != null) {
            // OPTIONS is run again only when updateServerAddress returns true; otherwise nothing
            // more is queued.
            if (this.protocolHandler.updateServerAddress(connectUrl)) {
                queueEvent(10);
            }
        } else {
            AppLogger.info("EAS",
                    "Autodiscover was not successful - continue after a wait");
            queueEvent(RETRY_HANDLING_REQUEST);
        }
        // The status is always forced to OK, so an autodiscover event is never queued again; its
        // follow-ups were already queued above.
        syncResult.statusCode = SyncResult2.CODE_OK;
    }

    /**
     * Empties the trash folder on the server.
     */
    private void emptyTrashFolder(CommandRequest request, SyncResult2 syncResult) {
        long rowId = request.extras.getLong("_id");
        /** Gets the folder configuration from the database */
        FolderValue folder = FolderValue.findById(this.syncAccount.context, rowId, true);
        // OK is set before the checks, so each rejection below ends the event without a retry.
        syncResult.statusCode = SyncResult2.CODE_OK;
        if (folder == null) {
            AppLogger.warn("EAS", "Empty folder request with a null folder, ignoring request");
            return;
        }
        if (folder.type != 5) {
            AppLogger.warn("EAS", "Empty folder request for non trash folder, ignoring request");
            return;
        }
        // Both the null check and isEmpty reject a folder that has no server id.
        if (folder.remoteId == null || TextUtils.isEmpty(folder.remoteId)) {
            AppLogger.warn("EAS", "Empty folder request for local folder, ignoring request");
            return;
        }
        /**
         * Create the command request
         */
        EmptyFolderCommand command = new EmptyFolderCommand(this.syncAccount.context, this.syncAccount.account, folder.remoteId,
                folder.id);
        this.runOperation(command, syncResult);
    }

    private void handlePolicyActivated(CommandRequest request) {
        // Waking the thread lets a waiting account retry at once.
        if (request.extras.getBoolean("__security_policy_activated__", false)) {
            AppLogger.info("EAS", "The policy is now active, kick the account");
            wakeOrInterrupt();
        }
    }

    private void runInitialSync(CommandRequest request, SyncResult2 syncResult) {
        AppLogger.info("EAS", "InitialSync current event: %s", request);
        // Folder phases sync their folders with options 2 and then save progress. 100, 102 and 107
        // only save progress, with 102 and 107 first queuing their follow-up events. 120 finishes
        // the initial sync, and any other type is ignored.
        switch (request.type) {
            case 101:
            case 104:
            case 105:
            case 106:
            case 108:
            case 109:
            case 110:
                HashMap<Long, FolderSyncStatus> requestedFolders = InitialSync.getFoldersForEvent(request, this.folderStates,
                        this.accountSettings.getSyncedAuthorities(this.syncAccount.getAndroidAccount()));
                setSyncParams(2);
                runFolderSync(request, syncResult, requestedFolders);
                break;
            case 100:
                syncResult.statusCode = SyncResult2.CODE_OK;
                InitialSync.saveSyncState(syncAccount.context,
                        this.syncAccount.account.id, request);
                return;
            case 102:
                enqueueAll(InitialSync.getConversationSyncEvents(syncAccount.context, this.syncAccount.account.id));
                syncResult.statusCode = SyncResult2.CODE_OK;
                InitialSync.saveSyncState(syncAccount.context,
                        this.syncAccount.account.id, request);
                return;
            case 107:
                enqueueAll(InitialSync.getInboxBodyEvents(syncAccount.context,
                        this.syncAccount.account.id));
                syncResult.statusCode = SyncResult2.CODE_OK;
                InitialSync.saveSyncState(syncAccount.context,
                        this.syncAccount.account.id, request);
                return;
            case 120:
                markInitialSyncComplete();
                syncResult.statusCode = SyncResult2.CODE_OK;
                break;
            default:
                syncResult.statusCode = SyncResult2.CODE_IGNORED;
                return;
        }
        // Reached only by the folder phases and 120, so their progress is saved after the work is
        // done; the early returns above save it themselves.
        InitialSync.saveSyncState(syncAccount.context,
                this.syncAccount.account.id, request);
    }

    private void handleUserPolicyNeeded(CommandRequest request) {
        // Queues provisioning; dispatchEvent calls this for every user event.
        if (request.extras.getBoolean("user_needs_policy", false)) {
            queueEvent(20);
        }
    }

    /**
     * Executes the event and re-queues it if it should be retried.
     */
    private void executeEvent(CommandRequest request) throws InterruptedException {
        SyncResult2 syncResult;
        try {
            // A fresh result is made for each event.
            syncResult = new SyncResult2(request.type);
            AppLogger.info("EAS", "Process '%s' event for account %d",
                    CommandRequest.getName(request.type), this.syncAccount.account.id);
            switch (request.type) {
                case RETRY_HANDLING_REQUEST:
                    // The wait length travels on the event as waitSeconds and reaches
                    // waitBeforeRetry as the result's retryCount.
                    syncResult.retryCount = request.waitSeconds;
                    waitBeforeRetry(syncResult);
                    break;
                case DEFAULT_SYNC_REQUEST:
                    scheduleNextSync();
                    break;
                case 7:
                    runAutodiscover(syncResult);
                    break;
                case 10:
                    handleOptionsResponse(syncResult);
                    break;
                case 20:
                    runProvision(syncResult);
                    break;
                case 30:
                    finishFolderSync(syncResult);
                    break;
                case 31:
                    runOperation(CommandFactory.createResolveRecipientsAvailabilityCommand(request, syncAccount), syncResult);
                    break;
                case 33:
                    runOperation(CommandFactory.createSearchCommand(request, syncAccount), syncResult);
                    break;
                case 35:
                case 36:
                case 37:
                case 103:
                    setSyncParams(8);
                    runOperation(CommandFactory.createMessageBodyCommand(request, syncAccount, this.syncParams, this.folderStates), syncResult);
                    break;
                case 40:
                case 400:
                    runOperation(CommandFactory.createAttachmentCommand(request, syncAccount), syncResult);
                    break;
                case 41:
                    runOperation(CommandFactory.createResolveRecipientsCertificatesCommand(request, syncAccount), syncResult);
                    break;
                case 42:
                    runOperation(CommandFactory.createValidateCertCommand(request, syncAccount), syncResult);
                    break;
                case 44:
                    runOperation(CommandFactory.createMeetingResponseCommand(syncAccount.context, request, this.syncAccount), syncResult);
                    break;
                case 45:
                    runOperation(CommandFactory.createFolderCommand(this.syncAccount), syncResult);
                    break;
                case 46:
                    handleOutOfOfficeGet(syncResult);
                    break;
                case 47:
                    handleOutOfOfficeSet(syncResult);
                    break;
                case 50:
                    createFolder(request, syncResult);
                    break;
                case 51:
                    deleteFolder(request, syncResult);
                    break;
                case 52:
                    updateFolder(request, syncResult);
                    break;
                case 53:
                    queueFolderSyncs(syncResult);
                    break;
                case 54:
                    emptyTrashFolder(request, syncResult);
                    break;
                /** Delegates initial sync handling. */
                case 100:
                case 101:
                case 102:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 120:
                    runInitialSync(request, syncResult);
                    break;
                case 300:
                case 301:
                case 302:
                case 303:
                case 310:
                case 330:
                case 1000:
                    runSyncForEvent(request, syncResult);
                    break;
                case 410:
                    runOperation(new ItemUpdateCommand(this.syncAccount.context, this.syncAccount.account), syncResult);
                    break;
                case 1001:
                    runPing(syncResult);
                    break;
                default:
                    // Unknown types are not run; a wait is queued instead.
                    queueEvent(RETRY_HANDLING_REQUEST);
                    break;
            }

            /** Re-queues processing of failed commands. */
            if (handleEventResult(request, syncResult)
                    && request.type != 1000
                    && request.type != 1001) {
                // Push refresh (1000) and ping (1001) are never queued again here, because
                // scheduleIdleOrPush queues them when the queue drains. Any other event for which
                // handleEventResult returns true is queued again unchanged.
                AppLogger.info("EAS", "Re-queueing '%s' event for account %d",
                        CommandRequest.getName(request.type), this.syncAccount.account.id);
                enqueueEvent(request);
            }
        } catch (InterruptedException e) {
            // Interrupts are passed up so run() can stop. Any other exception ends the event and
            // queues a wait instead of ending the thread.
            throw e;
        } catch (Exception e) {
            AppLogger.errorWithException("EAS", e, "Exception processing event '%s', message:%s",
                    CommandRequest.getName(request.type), WbxmlUtils.getErrorMessage(e));
            queueEvent(RETRY_HANDLING_REQUEST);
        }
    }

    /**
     * Cleanup method to unbind from the certificate authentication service.
     */
    private void unbindService() {
        try {
            // close() failures are logged and swallowed, so the rest of run()'s cleanup still
            // happens.
            if (this.serviceConnection != null) {
                this.serviceConnection.close();
            }
        } catch (Exception e) {
            AppLogger.warnWithException("EAS", e, "Tried to unbind from unbound ServiceConnection!");
        }
    }

    /**
     * Runs a ping and queues a sync for each folder the server reports as changed.
     */
    private void runPing(SyncResult2 syncResult) {
        try {
            // On security hold the ping is skipped and the result is left as it is.
            if (this.syncAccount.account.isLegacyFlagSet()) {
                AppLogger.info("EAS", "Account is in a security hold state: account:%d",
                        this.syncAccount.account.id);
                return;
            }
            markInitialSyncComplete();
            // When a folder sync is due, no ping is sent: CODE_RETRY makes handleEventResult queue
            // a wait, and because executeEvent never queues a ping again, the next
            // scheduleNextSync queues the folder sync if master sync is on.
            if (this.backoffManager.timeSinceLastFolderSync() > this.backoffManager.getFolderSyncInterval()) {
                syncResult.statusCode = SyncResult2.CODE_RETRY;
                return;
            }
            PingCommand commandRequest;
            commandRequest = new PingCommand(this.syncAccount.context, this.syncAccount.account,
                    this.syncAccount.getAndroidAccount(), this.getSyncableFolders(false),
                    this.backoffManager.networkStats);
            runOperation(commandRequest, syncResult);
            // Each changed folder gets its own event 300 carrying the folder id, which
            // runSyncForEvent syncs alone. A ping with no changes, or a failed ping, is reported
            // to backoffManager as unsuccessful.
            if (syncResult.isSuccess() && !commandRequest.changedFolderIds.isEmpty()) {
                this.backoffManager.onRequestFinished(true, true, syncResult);
                for (Long updateId : commandRequest.changedFolderIds) {
                    AppLogger.info("EAS", "Ping returned dirty status for folder %d, queue sync req",
                            updateId);
                    enqueueEvent(new CommandRequest(300, updateId));
                }
            } else {
                this.backoffManager.onRequestFinished(false, true, syncResult);
            }
        } catch (Exception e) {
            // Exceptions become a network failure status, which handleEventResult routes to
            // handleNetworkError.
            syncResult.statusCode = SyncResult2.CODE_NETWORK_FAILURE;
            AppLogger.errorWithException("EAS", e, "Exception occured performing ping for account %d",
                    this.syncAccount.account.id);
        }
    }

    private void broadcastSyncStarted() {
        // The intent names AttachmentBroadcastReceiver explicitly and carries the account id as
        // ACCOUNT_ID.
        Intent intent = new Intent("com.garrobex.infrastructure.SYNCADAPTER_STARTED");
        intent.setClass(syncAccount.context, AttachmentBroadcastReceiver.class);
        intent.putExtra("ACCOUNT_ID", syncAccount.account.id);
        syncAccount.context.sendBroadcast(intent);
    }

    private void runFolderSync(CommandRequest command, SyncResult2 syncResult,
            HashMap<Long, FolderSyncStatus> folders) {
        /** Dump the policy state to the log to assist diagnostics. */
        if (this.syncAccount.policyKey != null) {
            AppLogger.debug("EAS",
                    "Sync Policy settings: HTML email blocked:%b, maxHTML:%d, maxText:%d",
                    this.syncAccount.policy.htmlBlocked,
                    this.syncAccount.policy.maxHtmlSize,
                    this.syncAccount.policy.maxTextSize);
        }

        // An empty or null selection is ignored. After the initial sync a wait is queued, and when
        // no folders are stored at all a folder sync is queued.
        if (folders == null || folders.isEmpty()) {
            syncResult.statusCode = SyncResult2.CODE_IGNORED;
            if (this.initialSyncDone) {
                queueEvent(RETRY_HANDLING_REQUEST);
            }
            // without any persisted folders a folder sync is needed
            if (this.folderStates.getPersistedFolders().size() == 0) {
                queueEvent(30);
            }
        } else {
            // The selected ids are kept for isInitialSyncComplete before the sync runs.
            syncedFolderIds = folders.keySet();
            this.folderSyncer.sync(command, folders, syncResult, this.syncParams);
            // A dirty result queues the same command again.
            if (syncResult.results.dirty) {
                enqueueEvent(command);
            }
        }
        // The last sync time is updated even when nothing was synced, which restarts
        // scheduleNextSync's five-minute stale check.
        this.backoffManager.setLastSyncTime();
    }

    /** Clears the event and background queues. */
    private void resetQueues() {
        // Pending requests are cleared directly; the background queue has its own clear().
        this.eventQueue.pendingRequests.clear();
        this.backgroundQueue.clear();
    }

    private void runSyncForEvent(CommandRequest triggerCause, SyncResult2 syncResult) {
        // syncType defaults to 0 and becomes 4 for event 303, 16 for 330 and 1 for 1000;
        // setSyncParams stores it as cachedOptions.
        int syncType = 0;
        HashMap<Long, FolderSyncStatus> folders;
        switch (triggerCause.type) {
            case 300: {
                FolderSyncStatus folderStatus = this.folderStates.getFolderState(triggerCause.folderId);
                // A folder with sync disabled is synced only when forced; otherwise the event is
                // ignored.
                if (folderStatus.folder.syncEnabled == 0 && !folderStatus.forceSync) {
                    AppLogger.debug("EAS", "Ignore '%s' sync request for %s folder", triggerCause,
                            FolderUtils.getFolderTypeName(folderStatus.folder.type));
                    syncResult.statusCode = SyncResult2.CODE_IGNORED;
                    return;
                }
                folders = new HashMap<>(1);
                folders.put(folderStatus.folder.id, folderStatus);
                break;
            }
            case 301: {
                // Full syncs pass true, so the full-sync time is updated.
                folders = getSyncableFolders(true);
                break;
            }
            case 302: {
                folders = getFoldersFromEvent(triggerCause);
                break;
            }
            case 303: {
                AppLogger.info("EAS", "'%s' for account %d", triggerCause, this.syncAccount.account.id);
                syncType = 4;
                folders = this.folderStates.getSyncableFoldersById(triggerCause.idList,
                        this.accountSettings.getSyncedAuthorities(this.syncAccount.getAndroidAccount()));
                break;
            }
            case 310: {
                // When multi-sync is allowed, a UI request for one mailbox type widens to a full
                // sync.
                if (this.syncAccount.multiSync
                        && this.backoffManager.isMultiSyncAllowed()) {
                    folders = getSyncableFolders(true);
                } else {
                    int syncingMailboxType = triggerCause.extras.getInt("__mailboxType__", -1);
                    folders = this.folderStates.getSyncableFoldersByType(syncingMailboxType,
                            this.accountSettings.getSyncedAuthorities(this.syncAccount.getAndroidAccount()));
                }
                break;
            }
            case 330: {
                syncType = 16;
                folders = getSyncableFolders(true);
                break;
            }
            case 1000: {
                // Event 1000 also marks the initial sync complete before syncing.
                this.markInitialSyncComplete();
                folders = getSyncableFolders(true);
                syncType = 1;
                break;
            }
            default: {
                AppLogger.warn("EAS", "Unsuppported event for sync operation: %s", triggerCause);
                syncResult.statusCode = SyncResult2.CODE_IGNORED;
                return;
            }
        }
        setSyncParams(syncType);
        runFolderSync(triggerCause, syncResult, folders);
    }

    /**
     * Checks for the credentials of this account and notifies the user when none are found.
     * 
     * @return true if there is valid credential, false when no credentials are found
     */
    private boolean hasCredentials() {
        Account androidAccount = this.syncAccount.account;
        // A missing receive HostAuth counts as no credentials.
        HostAuth deviceConnectivityRecord = androidAccount.hostAuthRecv;
        if (deviceConnectivityRecord != null) {
            // With bit 0x10 set in the HostAuth flags, only a cached OAuth access token counts.
            // Otherwise a password or a client certificate alias is enough.
            if ((deviceConnectivityRecord.flags & 0x10) != 0) {
                if (OAuthHelperCache.getAzureInstance(androidAccount.emailAddress).getAccessToken() != null) {
                    return true;
                }
            } else if (!(TextUtils.isEmpty(deviceConnectivityRecord.getPassword()) && TextUtils
                    .isEmpty(syncAccount.account.hostAuthRecv.clientCertAlias))) {
                return true;
            }
        }
        // Each failed check logs and raises the auth error notification again; handleAccountStatus
        // then replaces the event with a 10-second wait.
        AppLogger.warn("EAS", "No credentials found for account %d - waiting", this.syncAccount.account.id);
        AccountNotifier.getInstance(syncAccount.context).notifyAccountAuthError(syncAccount.account);
        return false;
    }

    /**
     * Queues the sync requests for changed folders.
     * 
     * @param modifiedFolders A collection of folders that have dirty state.
     */
    private void handleFolderChanges(CommandRequest notificationEvent,
            ArrayList<FolderValue> modifiedFolders) {
        int messageUpdateCount = notificationEvent.extras.getInt("__messageUpdateCount__", 0);
        // Once the initial sync is done, a message update count takes priority over the folder
        // list: it queues the same 330 and 410 pair that scheduleNextSync queues for a stale sync.
        if (messageUpdateCount > 0 && this.initialSyncDone) {
            AppLogger.info("EAS", "Modified message count: %d", messageUpdateCount);
            queueEvent(330);
            queueEvent(410);
        } else if (modifiedFolders != null && modifiedFolders.size() > 0) {
            ArrayList<Long> modifiedFolderIds = new ArrayList<Long>(modifiedFolders.size());
            for (Iterator<FolderValue> iterator = modifiedFolders.iterator(); iterator.hasNext();) {
                FolderValue updateEntry = iterator.next();
                // Type-3 folders queue event 45 and are removed from the caller's list, so later
                // use of that list no longer sees them. Other folders are collected only when
                // syncEnabled is 1.
                if (updateEntry.type == 3) {
                    queueEvent(45);
                    iterator.remove();
                } else if (updateEntry.syncEnabled == 1) {
                    modifiedFolderIds.add(updateEntry.id);
                }
            }
            if (modifiedFolderIds.size() > 0) {
                // All collected ids go into one event 302 as its idList, which getFolderIds reads
                // back when runSyncForEvent runs it.
                if (this.initialSyncDone) {
                    enqueueEvent(new CommandRequest(302, modifiedFolderIds));
                } else {
                    AppLogger.info("EAS",
                            "During initial sync, ignoring sync event %s extras:%s",
                            CommandRequest.getName(notificationEvent.type),
                            notificationEvent.extras.toString());
                }
            }
        }
    }

    /**
     * Validates the folder and runs the folder create command; a folder that fails validation is reverted.
     */
    private void createFolder(CommandRequest request, SyncResult2 syncResult) {
        long rowId = request.extras.getLong("_id");
        AppLogger.debug("EAS", "enter createFolder, try to process event for row id:%d", rowId);
        FolderValue folder = null;
        try {
            folder = FolderUtils.loadValidFolder(this.syncAccount.context, this.syncAccount.account.getId(), rowId, false);
            syncResult.statusCode = SyncResult2.CODE_OK;
        } catch (Exception e) {
            AppLogger.warnWithException("EAS", e, "Exception occured in createFolder when validating folder detail");
            syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            // A folder that fails validation has its local create reverted, and CODE_UNKNOWN_ERROR
            // lets handleEventResult queue a wait and decide on a retry.
            FolderRecordReverter.revertFolderCreate(this.syncAccount.context, this.syncAccount.account.id, rowId, null);
            return;
        }

        /** Builds the command request */
        FolderCreateCommand createFolderRequest = new FolderCreateCommand(this.syncAccount.context,
                this.syncAccount.account, folder.parentRemoteId, folder.name, folder.type, folder.id, folder.entityUri.toString());
        this.runOperation(createFolderRequest, syncResult);
    }

    /*
     * Schedules an autodiscover request if the autodiscover criteria are satisfied.
     */
    private boolean scheduleAutodiscoverOnHttpError(SyncResult2 result) {
        // Used for forbidden responses and for unknown errors with HTTP 500; requestId is logged
        // as the HTTP status.
        if (this.backoffManager.autodiscover.shouldAutodiscover(this.syncAccount.getServerType(), this.syncAccount.context)) {
            AppLogger.info("EAS", "Scheduling an autodiscover due to http status %d",
                    result.requestId);
            queueEvent(7);
            return true;
        }
        return false;
    }

    /**
     * Validates the folder and runs the folder delete command; a folder that fails validation is deleted locally.
     */
    private void deleteFolder(CommandRequest request, SyncResult2 syncResult) {
        long rowId = request.extras.getLong("_id");
        AppLogger.debug("EAS", "enter deleteFolder, try to process event for row id:%d", rowId);
        FolderValue folder = null;
        try {
            folder = FolderUtils.loadValidFolder(this.syncAccount.context, this.syncAccount.account.getId(), rowId, true);
            syncResult.statusCode = SyncResult2.CODE_OK;
        } catch (Exception e) {
            // A folder that fails validation is removed locally and reported OK, so no server
            // delete is attempted or retried. Only a failed local delete yields
            // CODE_UNKNOWN_ERROR.
            AppLogger.debug("EAS", "Remote id validation failed:%s", e.toString());
            try {
                FolderUtils.deleteFolderRecord(this.syncAccount.context,
                        this.syncAccount.account.getId(), rowId, "invalid folder - deleting");
                syncResult.statusCode = SyncResult2.CODE_OK;
            } catch (Exception f) {
                AppLogger.debug("EAS",
                                "exception occurred while deleting folder locally: %s", f.toString());
                syncResult.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            }
            return;
        }
        /** Builds the command request */
        FolderDeleteCommand deleteRequest = new FolderDeleteCommand(this.syncAccount.context, this.syncAccount.account,
                folder.remoteId,
                rowId);
        this.runOperation(deleteRequest, syncResult);
    }

    private void runEventLoop() throws InterruptedException {
        /** Process commands until the thread is stopped. */
        while (!this.stopRequested) {
            // Each pass drains the queue. Before every event handleAccountStatus may swap the
            // current event; the event then runs and the next is taken, until a type-2 request
            // marks the queue as empty.
            pollNextEvent();
            while (currentEvent.type != 2
                    && !stopRequested) {
                handleAccountStatus(refreshAccountState());
                executeEvent(currentEvent);
                pollNextEvent();
            }
            // The default event is queued after each drain so scheduleNextSync decides the next
            // step, unless stopSync has been called.
            if (!this.stopRequested) {
                enqueueEvent(this.defaultEvent);
            } else {
                AppLogger.info("EAS", "Stopping, do not add default event");
            }
        }
    }

    private void finishFolderSync(SyncResult2 syncResult) {
        // The reset state is read before the command runs, so only a reset already pending at that
        // point is cleared on success.
        boolean initializing = EmailContent.isResetPending(InitialSync.getStartingEvent(this.syncAccount.context, this.syncAccount.account).type);
        FolderSyncCommand folderRequest = new FolderSyncCommand(this.syncAccount.context, this.syncAccount.account);
        runOperation(folderRequest, syncResult);
        // The folder sync time is recorded whatever the outcome, so scheduleNextSync does not
        // queue another folder sync until the interval passes again.
        this.backoffManager.setLastFolderSyncTime();

        switch (syncResult.statusCode) {
            case SyncResult2.CODE_OK:
                if (initializing) {
                    EasAccountHelper.clearResetState(this.syncAccount.context, this.syncAccount.account);
                }
                resetErrorCounts();
                break;
            case SyncResult2.CODE_RETRY:
                // The tenth consecutive CODE_RETRY wipes the account content and changes the
                // status to CODE_SYNC_FOLDERS, so handleEventResult queues a fresh folder sync and
                // also queues this event again.
                if (++this.syncRetryCount >= 10) {
                    AppLogger.info("EAS", "Exceeded max error retry count (%d) for folder sync",
                            10);
                    AppLogger.info("EAS", "Initiating account wipe for id: %d",
                            this.syncAccount.account.id);
                    EasAccountHelper.wipeAccountContent(this.syncAccount.context, this.syncAccount.account,
                            "com.garrobex.eas");
                    syncResult.statusCode = SyncResult2.CODE_SYNC_FOLDERS;
                    resetErrorCounts();
                }
                break;
        }
    }

    private void handleBodyFetch(CommandRequest request) {
        Long messageId = request.extras.getLong("__MESSAGE_ID__", -1L);
        // A missing message id comes back as -1 and is rejected.
        if (messageId <= -1) {
            AppLogger.warn("EAS", "User Body Fetch Request missing msg id.");
            return;
        }

        int eventCode;
        // Body type 1 maps to event 36, 100 to 37 and anything else to 35; executeEvent runs all
        // three as a message body command.
        switch (request.extras.getInt("__MESSAGE_BODY_TYPE__", 0)) {
            case 1:
                eventCode = 36;
                break;
            case 100:
                eventCode = 37;
                break;
            default:
                eventCode = 35;
        }

        // The event code and message id are registered in the same map that background attachments
        // use, so a second identical request is dropped.
        if (DuplicateEventFilter.registerEvent(this.pendingAttachments, eventCode, messageId)) {
            enqueueEvent(new CommandRequest(eventCode, request.extras));
        }
    }

    /**
     * Waits (sleeps) before retrying the account depending on the cause of the sync failures
     */
    private void waitBeforeRetry(SyncResult2 syncResult) throws InterruptedException {
        int waitsec;
        // A positive retryCount from the event wins. Otherwise the auth table applies while auth
        // errors are pending; if none are, errorCount is incremented and the general table is
        // used, so the third such wait in a row lasts 10 s.
        if (syncResult == null || (waitsec = syncResult.retryCount) <= 0) {
            if (this.authErrorCount == 0) {
                this.errorCount++;
                waitsec = getBackoffSeconds();
            } else {
                waitsec = getAuthBackoffSeconds();
            }
        }

        waitForSeconds(waitsec, true);

        // Setting OK marks the wait as done; handleEventResult skips negative types such as this
        // one in any case.
        if (syncResult != null) {
            syncResult.statusCode = SyncResult2.CODE_OK;
        }
    }

    private void runProvision(SyncResult2 syncResult) {
        // Each provision builds a new ServerConnection and hands it to the reused policyHandler;
        // GetConfigCommand, runAutodiscover and tryQueueBackgroundSync then use the new
        // connection.
        this.protocolHandler = new ServerConnection(this.syncAccount.context,
                this.syncAccount.account, this.syncAccount.account.hostAuthRecv);
        this.policyHandler.setService(this.protocolHandler);
        runOperation(this.policyHandler, syncResult);
        /** Wait for user to accept the policy before continuing. */
        if (SyncResult2.isPolicyPending(syncResult.statusCode)) {
            AppLogger.info("EAS", "Wait for user to accept policy, account: %d",
                    this.syncAccount.account.id);
            if (this.policyHandler.policy != null) {
                AppLogger.info("EAS", "Policy - password:%b, HTML email:%b",
                        this.policyHandler.policy.isPasswordRequired(),
                        this.policyHandler.policy.htmlBlocked);
            }
            // A policy awaiting user acceptance leads to a wait of default length;
            // handlePolicyActivated wakes the thread when a user event reports the policy active.
            enqueueEvent(new CommandRequest(RETRY_HANDLING_REQUEST));
        } else if (syncResult.statusCode == SyncResult2.CODE_UNKNOWN_ERROR) {
            AppLogger.info("EAS", "Provision error, wait for 60 seconds, account: %d",
                    this.syncAccount.account.id);
            // An unknown provisioning error waits a fixed 60 seconds.
            enqueueEvent(new CommandRequest(RETRY_HANDLING_REQUEST, 60));
        } else if (syncResult.isSuccess()) {
            // Only a successful response that carries a key replaces the working policy and key;
            // the handler is then reset for the next provision.
            if (this.policyHandler.policyKey != null) {
                this.syncAccount.policyKey = this.policyHandler.policyKey;
                this.syncAccount.policy = this.policyHandler.policy;
            }
            this.policyHandler.reset();
            AppLogger.info("EAS", "Policy is now active: user:%d, password:%b",
                    this.syncAccount.account.id, this.syncAccount.policy.isPasswordRequired());
            AppLogger.info("EAS",
                    "   HTML email blocked:%b, maxHTML:%d, maxText:%d",
                    this.syncAccount.policy.htmlBlocked,
                    this.syncAccount.policy.maxHtmlSize,
                    this.syncAccount.policy.maxTextSize);
        }
    }

    private void startCertAuth() {
        if (this.certAuthHandler == null) {
            this.certAuthHandler = new UserPresentReceiver(syncAccount.context, this);
        }
        this.certAuthHandler.register();
    }

    /**
     * Dumps the recent ADAL errors.
     * 
     * @param printWriter the print writer object
     */
    private void dumpAdalErrors(PrintWriter printWriter) {
        printWriter.println("Last 10 ADAL errors:");
        // Entries come from handleEventResult, which stores the display text of each OAuth
        // exception.
        for (Map.Entry<Long, String> event : this.adalErrors.snapshot().entrySet()) {
            printWriter.println(" " + EasUtils.formatLogTime(event.getKey()) + " : "
                    + event.getValue());
        }
    }

    /** @return true if the account settings have changed */
    private boolean refreshAccountState() {
        // Called before every event: host auth is reloaded and the folder sync interval
        // recomputed, so changes to the account take effect at the next event.
        boolean accountSettingsChanged = this.syncAccount.refreshHostAuth();
        this.backoffManager.refreshFolderSyncInterval(this.syncAccount);
        return accountSettingsChanged;
    }

    /**
     * Dumps the recent catastrophic errors.
     * 
     * @param printWriter the print writer object
     */
    private void dumpCatastrophicErrors(PrintWriter printWriter) {
        Map<Long, Pair<CommandRequest, SyncResult2>> eventList = this.catastrophicEvents.snapshot();
        // Prints nothing when the cache is empty; an entry with a payload adds a second line with
        // that payload as WBXML text.
        if (!eventList.isEmpty()) {
            printWriter.println("Last " + eventList.size() + " catastrophic errors:");
            for (Map.Entry<Long, Pair<CommandRequest, SyncResult2>> errorEntry : eventList.entrySet()) {
                String eventTime = EasUtils.formatLogTime(errorEntry.getKey());
                String eventName = errorEntry.getValue().first.describe();
                SyncResult2 eventErrorResult = errorEntry.getValue().second;
                printWriter.println(String.format(Locale.US, " %s : %s status:'%s'", eventTime,
                        eventName,
                        eventErrorResult.getStatusMessage()));
                /** If we have a payload, we also print the WBXML */
                byte[] wbxmlPayload = eventErrorResult.payload;
                if (wbxmlPayload != null) {
                    String printableWbxmlPayload = WbxmlUtils.wbxmlToString(wbxmlPayload);
                    printWriter.println(String.format(Locale.US, "    wbxml: %s",
                            printableWbxmlPayload));
                }
            }
        }
    }

    /**
     * Reset various parts of sync state when the account settings change.
     */
    private void resetAfterSettingsChange() {
        // Clears the error counter, the per-status catastrophic counts, consecutive failures, the
        // auth count and its notification, and the server-disabled deadline, so new settings start
        // with no delay. syncRetryCount is left as it is.
        this.errorCount = 0;
        this.errorCountsByStatus.clear();
        this.backoffManager.consecutiveFailures = 0;
        clearAuthFailures();
        this.backoffManager.setServerDisabledUntil(0L);
        this.backoffManager.reset();
    }

    private void dumpCommandTimes(PrintWriter printWriter) {
        // The array runs from oldest to newest, so its first and last entries bound the period in
        // which these commands ran.
        Object[] ts = this.recentCommandTimes.toArray();
        if (ts.length > 0) {
            String startTime = EasUtils.formatLogTime((Long) ts[0]);
            String endTime = EasUtils.formatLogTime((Long) ts[ts.length - 1]);
            printWriter.println(String.format(Locale.US, "%d commands processed from %s to %s",
                    ts.length, startTime, endTime));
        }
    }

    /** Cancels the authentication problem notification and resets the auth error count. */
    private void clearAuthFailures() {
        // The notification is cancelled only at 3 or more, the same count from which
        // recordAuthFailure raises it.
        if (authErrorCount >= 3) {
            AppLogger.info("EAS", "Cancelling authentication problem notification for account %d",
                    syncAccount.account.id);
            AccountNotifier.getInstance(syncAccount.context).cancelNotification(syncAccount.account.id);
        }
        this.authErrorCount = 0;
    }

    protected HashMap<Long, FolderSyncStatus> getFoldersFromEvent(CommandRequest event) {
        HashMap<Long, FolderSyncStatus> allFolders = new HashMap<Long, FolderSyncStatus>();
        // Multi-sync widens any folder event to all syncable folders and updates the full-sync
        // time. The event's explicit ids are then merged in, and putAll keeps one entry per id.
        if (this.syncAccount.multiSync
                && this.backoffManager.isMultiSyncAllowed()) {
            allFolders.putAll(getSyncableFolders(true));
        }

        Long[] folderEntries = getFolderIds(event);
        if (folderEntries != null) {
            allFolders.putAll(this.folderStates.getSyncableFoldersByIds(folderEntries,
                    this.accountSettings.getSyncedAuthorities(this.syncAccount.getAndroidAccount())));
        }
        return allFolders;
    }

    /** Stops the thread and wakes it up. */
    public void stopSync() {
        // The volatile flag is read by runEventLoop on the sync thread; wakeOrInterrupt ends a
        // wait or an interruptible command so the flag is seen promptly.
        this.stopRequested = true;
        wakeOrInterrupt();
    }

    /**
     * Enforce some policies relating to missing credentials, the account being on security hold and changed settings.
     * 
     * @param accountSettingsChanged if the account settings have been modified
     */
    void handleAccountStatus(boolean accountSettingsChanged) {
        // Types above 1 need credentials; without them, the event is replaced by a 10-second wait
        // and is not queued again. Wait and scheduling events skip this check.
        if (this.currentEvent.type > 1 && !hasCredentials()) {
            this.currentEvent = new CommandRequest(RETRY_HANDLING_REQUEST, 10);
        } else if (this.syncAccount.account.isLegacyFlagSet()) {
            AppLogger.info("EAS", "Account is on security hold: %d", this.syncAccount.account.id);
            // backoffManager's enabled flag marks the hold, so the first event after the hold
            // clears takes the branch below. While on hold, only wait, autodiscover, OPTIONS and
            // provision events run.
            this.backoffManager.setEnabled(true);
            if (!isRetryEventCode(this.currentEvent.type)) {
                this.currentEvent = new CommandRequest(RETRY_HANDLING_REQUEST);
            }
        } else if (this.backoffManager.isEnabled()) {
            AppLogger.info("EAS", "Account is coming out of security hold: %d",
                    this.syncAccount.account.id);
            this.backoffManager.setEnabled(false);
            // Leaving the hold resets the counters, drops all queued work, restarts the startup
            // sequence and replaces the current event with the first new one.
            resetAfterSettingsChange();
            resetQueues();
            queueStartupWork();
            pollNextEvent();
        } else if (accountSettingsChanged) {
            AppLogger.info("EAS", "Account settings have changed - get OPTIONS for account:%d",
                    this.syncAccount.account.id);
            // OPTIONS is queued unless it is already the current event, and a current wait is
            // replaced by the next queued event so the new settings are checked at once.
            if (this.currentEvent.type != 10) {
                queueEvent(10);
            }
            resetAfterSettingsChange();
            /** if waiting, take the next event so the OPTIONS check runs */
            if (this.currentEvent.type == RETRY_HANDLING_REQUEST) {
                pollNextEvent();
            }
        }
    }

    protected boolean handleEventResult(CommandRequest responseEvent, SyncResult2 syncResult) {
        // Wait and scheduling events (types below 1) never produce follow-ups or repeats. The
        // return value tells executeEvent whether to queue the same event again.
        if (responseEvent.type < 1) {
            return false;
        }
        long recordId = System.currentTimeMillis();
        if (!syncResult.isSuccess()) {
            AppLogger.debug(
                    "EAS",
                    "Sync result for account %d, status:'%s', HTTP:%d, ActiveSync:%d",
                    this.syncAccount.account.id, syncResult.getStatusMessage(),
                    syncResult.requestId, syncResult.collectionId);

            // Cache the event so we can track the data for dump
            this.failedEvents.put(recordId, Pair.create(responseEvent, syncResult));

            if (syncResult.exception instanceof OAuthHelper.OAuthException) {
                OAuthHelper.OAuthException adalException = (OAuthHelper.OAuthException) syncResult.exception;
                this.adalErrors.put(recordId, adalException.toDisplayString());
            }
        }

        if (syncResult.isSuccess()) {
            // Only a result with requestId 200 is recorded here; any other successful result
            // records and resets nothing. Autodiscover successes are recorded but leave the error
            // and auth counters alone.
            if (syncResult.requestId == 200) {
                this.serviceConnection.onConnectionSuccess();
                this.successEvents.put(recordId, responseEvent);
                this.recentCommandTimes.add(recordId);
                if (responseEvent.type != 7) {
                    this.errorCount = 0;
                    this.backoffManager.consecutiveFailures = 0;
                    clearAuthFailures();
                }
                // A success flagged with dataPresent queues OPTIONS again.
                if (syncResult.dataPresent) {
                    queueEvent(10);
                }
            }
            return false;
        }

        // Protocol errors go to handleSyncStatus; the switch below handles the client and
        // transport codes.
        if (EasStatusCodes.isProtocolError(syncResult.statusCode)) {
            return handleSyncStatus(syncResult, responseEvent);
        }
        switch (syncResult.statusCode) {
            case SyncResult2.CODE_IGNORED:
                AppLogger.info("EAS", "UserEvent: %s was ignored", responseEvent);
                break;
            case -1: {
                AppLogger.warn("EAS", "Sync: status not set");
                break;
            }
            case SyncResult2.CODE_UNKNOWN_ERROR:
                // An unknown error with HTTP 500 tries autodiscover first; any other unknown
                // error, or one where autodiscover is not allowed, waits. shouldRetryEvent then
                // decides whether the event is queued again.
                if (syncResult.requestId != 500 || !scheduleAutodiscoverOnHttpError(syncResult)) {
                    queueEvent(RETRY_HANDLING_REQUEST);
                }
                return shouldRetryEvent(responseEvent);
            // Abort, restart and partial sync always queue the event again, with no wait.
            case SyncResult2.CODE_ABORT:
            case SyncResult2.CODE_RESTART:
            case SyncResult2.CODE_PARTIAL_SYNC:
                return true;
            // A data wipe or a provisioning failure stops the thread.
            case SyncResult2.CODE_USER_DATA_WIPED:
            case SyncResult2.CODE_PROVISIONING_FAILED:
                stopSync();
                break;
            case SyncResult2.CODE_NETWORK_FAILURE:
            case SyncResult2.CODE_SOCKET_ERROR:
            case SyncResult2.CODE_SOCKET_TIMEDOUT:
            case SyncResult2.CODE_CONNECT_TIMEDOUT:
            case SyncResult2.CODE_SSL_FAILURE:
            case SyncResult2.CODE_RESPONSE_PROCESSING_ERROR:
            case SyncResult2.CODE_UNKNOWN_HOST_ERROR:
                handleNetworkError(syncResult);
                break;
            case SyncResult2.CODE_FORBIDDEN:
                handleHttpStatusError(syncResult);
                return shouldRetryEvent(responseEvent);
            case SyncResult2.CODE_AUTHENTICATION_ERROR:
                handleAuthError(syncResult);
                return shouldRetryEvent(responseEvent);
            case SyncResult2.CODE_CLIENT_CERT_REQUIRED:
                // While the keyguard is locked, the cert receiver is registered, a wait is queued
                // and the event is queued again; otherwise the status is handled as an auth error.
                if (isDeviceLocked()) {
                    startCertAuth();
                    queueEvent(RETRY_HANDLING_REQUEST);
                    AppLogger.info("EAS", "Device is locked, not handling cert auth error");
                    return true;
                }
                handleAuthError(syncResult);
                return shouldRetryEvent(responseEvent);
            case SyncResult2.CODE_UNTRUSTED_CERT:
                // A retry is considered only if serviceConnection.handleUntrustedCertError returns
                // true; otherwise the event ends with no follow-up.
                if (this.serviceConnection.handleUntrustedCertError(syncResult.exception)) {
                    return shouldRetryEvent(responseEvent);
                }
                break;
            /** Waits for the necessary amount of time before retrying the request. */
            case SyncResult2.CODE_SERVER_BUSY: {
                handleRetryAfter(syncResult);
                return true;
            }
            case SyncResult2.CODE_SYNC_FOLDERS: {
                AppLogger.info("EAS", "Queuing up FolderSync event");
                queueEvent(30);
                return true;
            }
            case SyncResult2.CODE_MAX_FOLDERS: {
                // Too many folders resets the folder sync state and ends the event.
                resetFolderSyncState();
                break;
            }
            case SyncResult2.CODE_PROTOCOL_ERROR: {
                queueEvent(RETRY_HANDLING_REQUEST);
                break;
            }
            case SyncResult2.CODE_RETRY:
                queueEvent(RETRY_HANDLING_REQUEST);
                return shouldRetryEvent(responseEvent);
            case 3060: {
                // 3060 is handled like protocol statuses 113 and 115; 3070, like a retryable
                // status, queues provisioning before the retry check.
                handleAccountReset();
                return true;
            }
            case 3070:
                queueEvent(20);
                return shouldRetryEvent(responseEvent);
            case SyncResult2.CODE_SERVER_ERROR:
            case SyncResult2.CODE_SERVER_RETRY:
                queueEvent(RETRY_HANDLING_REQUEST);
                break;
            case SyncResult2.CODE_FOLDERS_FOLDER_NOT_FOUND:
            case SyncResult2.CODE_FOLDERS_SERVER_ERROR:
            case SyncResult2.CODE_FOLDERS_BAD_SYNC_KEY:
            case SyncResult2.CODE_FOLDERS_FOLDER_DOES_NOT_EXIST: {
                AppLogger.info("EAS", "Folder management error, queuing up FolderSync event");
                queueEvent(30);
                break;
            }
            default: {
                queueEvent(RETRY_HANDLING_REQUEST);
                break;
            }
        }
        return false;
    }

    /**
     * Runs the command as the current operation, unless the current event was interrupted, and keeps its result.
     */
    @Override
    public void runOperation(EasCommand command, SyncResult2 syncResult) {
        // A null command leaves both lastResult and syncResult untouched.
        if (command == null) {
            return;
        }
        setCurrentOperation(command);
        // The result is reset before the interrupt check, so an interrupted event yields a reset
        // result without the command running.
        syncResult.reset();
        if (!this.currentEvent.isInterrupted()) {
            command.setWakeLock(this.wakeLock);
            command.perform(syncResult);
            // Only positive status codes are logged; an abort is logged as interruption by a
            // higher-priority event.
            if (syncResult.statusCode > 0) {
                if (syncResult.statusCode == SyncResult2.CODE_ABORT) {
                    AppLogger.info("EAS",
                            "Operation '%s' event '%s' was interrupted due to a higher priority event",
                            command.getCommandNameSafe(), this.currentEvent);
                } else {
                    AppLogger.info("EAS", "Operation '%s' event '%s' returned status '%s'",
                            command.getCommandNameSafe(), this.currentEvent,
                            syncResult.getStatusMessage());
                }
            }
        }
        // lastResult is updated whether or not the command ran, and clearing the operation makes
        // wakeOrInterrupt go back to notifying the thread.
        this.lastResult = syncResult;
        setCurrentOperation(null);
    }

    /**
     * Interrupts the current event and operation, or wakes the thread if no operation is running.
     */
    public synchronized void wakeOrInterrupt() {
        // The event is always flagged as interrupted first, so runOperation skips any further
        // commands for it even when the running one cannot be stopped.
        if (this.currentEvent != null) {
            this.currentEvent.interrupt();
        }
        // With no operation running the thread may be sleeping in waitForSeconds, so it is
        // notified instead. Only operations that report isFinalStep are stopped in the background;
        // the rest are left to finish and only logged.
        if (this.currentOperation != null) {
            if (!this.currentOperation.isCancelled()) {
                if (this.currentOperation.isFinalStep()) {
                    AppLogger.info("EAS", "Interrupting operation '%s' for event '%s'",
                            this.currentOperation.getCommandNameSafe(), this.currentEvent);
                    this.currentOperation.stopInBackground();
                } else {
                    AppLogger.info("EAS",
                            "Current operation '%s' for event '%s' is not interruptible",
                            this.currentOperation.getCommandNameSafe(), this.currentEvent);
                }
            }
        } else
            wakeUpThread();
    }

    void enqueueAll(List<CommandRequest> events) {
        // Null or empty lists are ignored; each event goes through enqueueEvent, so a type-0 entry
        // would be dispatched rather than queued.
        if (events != null && !events.isEmpty()) {
            for (CommandRequest event : events) {
                enqueueEvent(event);
            }
        }
    }

    public synchronized void onConnectivityRestored() {
        // A push account with multi-sync allowed and no roaming block gets a full sync to catch
        // up; any other account is only woken, or has its current work interrupted.
        if (this.syncAccount.account.syncInterval == -2
                && this.accountSettings.isMasterSyncEnabled()
                && !isRoamingPushBlocked()
                && this.syncAccount.multiSync
                && this.backoffManager.isMultiSyncAllowed()) {
            AppLogger.info("EAS",
                    "Schedule multi-folder sync to get server changes - connectivity restored");
            queueEvent(301);
        } else {
            wakeOrInterrupt();
        }
    }

    public synchronized void onIdleChanged() {
        // Acts only while an operation reporting isFinalStep is running, and then queues a full
        // sync only when push is not blocked, the device is active and multi-sync is allowed.
        if (this.currentOperation != null
                && this.currentOperation.isFinalStep()) {
            if (!isRoamingPushBlocked() && this.backoffManager.networkStats.isDeviceActive() && this.syncAccount.multiSync && this.backoffManager.isMultiSyncAllowed()) {
                AppLogger.info("EAS",
                        "Schedule multi-folder sync to get server changes - device is not idle");
                queueEvent(301);
            }
        }
    }

    /**
     * Called by other threads to request a sync.
     * 
     * @param extras the bundle parameters
     * @param callback the callback
     */
    public void requestSync(Bundle extras, EmailServiceCallback callback) {
        // dispatchEvent runs on the calling thread through enqueueEvent; only the events it
        // derives are queued for the sync thread.
        enqueueUserEvent(0, extras, callback);
    }

    public void wakeUpThread() {
        AppLogger.info("EAS", "Notify this thread to wake up");
        // notify wakes the thread waiting in waitForSeconds on this same monitor, and does nothing
        // if no thread is waiting.
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void onAccept() {
        // Accepting and rejecting in the certificate notification flow both lead to a full sync.
        queueEvent(301);
        AppLogger.info("EAS", "onAccept adding SYNC event");
    }

    @Override
    public void onReject() {
        queueEvent(301);
        AppLogger.info("EAS", "onReject adding SYNC event");
    }

    /**
     * Initializes the account, runs the event loop until the thread is stopped and cleans up afterwards.
     */
    @Override
    public void run() {
        try {
            // The wake lock is taken first and released in finally, so it covers startup as well
            // as event processing.
            wakeLock.acquireWakeLock();
            initializeSync();
            // initializeSync must run before connectToService because it creates
            // serviceConnection.
            serviceConnection.connectToService();
            AppLogger.info("EAS", "Starting account %d", this.syncAccount.account.id);
            this.startTime = System.currentTimeMillis();
            // The connection and the provisioning handler exist before any event is queued,
            // because runProvision and tryQueueBackgroundSync use them.
            this.protocolHandler = new ServerConnection(this.syncAccount.context,
                    this.syncAccount.account, this.syncAccount.account.hostAuthRecv);
            this.policyHandler = new ProvisionRequest(this.syncAccount.context,
                    this.syncAccount.account.id, this.protocolHandler);
            FolderSyncInitializer.initialize(this.syncAccount.context);
            broadcastSyncStarted();
            queueStartupWork();
            runEventLoop();
            AppLogger.info("EAS", "Stopping account %d", this.syncAccount.account.id);
        } catch (InterruptedException e) {
            // An interrupt is the expected way out of a wait or an event and is logged as a normal
            // shutdown.
            AppLogger.info(
                    "EAS",
                    "Account %d is successfully being shut down",
                    this.syncAccount.account.id);
        } catch (Throwable t) {
            // Any other throwable is logged, and the cleanup below still runs.
            AppLogger.errorWithException("EAS", t, "Throwable stopping account %d",
                    this.syncAccount.account.id);
        } finally {
            // Cleanup clears the queues, stops the connection, unregisters the monitors (each null
            // if initializeSync failed before creating it), releases the wake lock, unbinds the
            // service and finally reports completion with this thread's id.
            this.resetQueues();
            if (this.protocolHandler != null) {
                this.protocolHandler.stop();
            }
            if (this.networkMonitor != null) {
                this.networkMonitor.unregister();
            }
            if (this.lockWatcher != null) {
                this.lockWatcher.unregisterIdleReceiver();
            }
            this.wakeLock.releaseWakeLock();
            unbindService();
            this.completionCallback.onComplete(this.syncAccount.getAndroidAccount(),
                    getId());
        }
    }

    /**
     * Append a summary of the state of the sync thread to the given {@link PrintWriter}.
     * 
     * @param fileDescriptor The file descriptor.
     * @param pw PrintWriter to append state to.
     * @param args Any arguments included with the debug dump request.
     */
    synchronized void dumpState(FileDescriptor fileDescriptor, PrintWriter pw, String[] args) {
        // Synchronized, so currentOperation and currentEvent are read under the same lock that
        // setCurrentOperation and pollNextEvent use.
        pw.println("Account ID: " + this.syncAccount.account.id);
        pw.println(this.syncAccount.toString());
        pw.println(this.backoffManager.toString());
        pw.println("Started at: " + EasUtils.formatLogTime(this.startTime));
        pw.println("Thread alive: " + this.isAlive());
        pw.println("Initial sync complete: " + this.initialSyncDone);
        pw.println("Error count: " + this.errorCount);
        pw.println("Auth error count: " + this.authErrorCount + ", last auth error time: "
                + (this.lastAuthErrorTime == 0 ? "" : EasUtils.formatLogTime(this.lastAuthErrorTime)));
        pw.println(this.folderStates.toString());
        pw.println("Current event: " + ((this.currentEvent == null) ? "" : this.currentEvent.describe()));
        pw.println("Current op: " + ((this.currentOperation == null) ? "" : this.currentOperation.getCommandNameSafe()));
        pw.print("Event queue: ");
        dumpEventQueue(pw, this.eventQueue);
        pw.println(this.backgroundQueue);
        dumpSyncedFolders(pw);
        dumpFailedEvents(pw);
        dumpSuccessfulEvents(pw);
        dumpCatastrophicErrors(pw);
        dumpAdalErrors(pw);
        dumpCommandTimes(pw);
    }

    /**
     * Maps an out of office sync type to an event request code.
     * @param status the out of office sync type
     * @return the event request code
     */
    private int mapSyncTypeToEvent(int status) {
        // 1 maps to event 46 (handleOutOfOfficeGet), 2 to event 47 (handleOutOfOfficeSet) and any
        // other status to 2.
        switch (status) {
            case 1:
                return 46;
            case 2:
                return 47;
            default:
                return 2;
        }
    }

    /**
     * Checks whether the event code is one of the events allowed while on security hold.
     * 
     * @return true for the wait, autodiscover, OPTIONS and provision events
     */
    private boolean isRetryEventCode(int eventCode) {
        // handleAccountStatus keeps these types while the account is on security hold and replaces
        // any other type with a wait.
        return ((eventCode == RETRY_HANDLING_REQUEST)
                || (eventCode == 7)
                || (eventCode == 10)
            || (eventCode == 20));
    }

}
