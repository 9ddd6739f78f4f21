/*
 * Keeps one Exchange Web Services streaming subscription open for an account on a dedicated thread
 * and turns the events it receives into sync requests. run() opens the connection, creates a
 * PushTimer on the main looper, then loops while running: each pass refreshes the OAuth token,
 * subscribes again if no subscription id is held, and reads responses until the stream closes or
 * the subscription is cleared. Each response is parsed under the watchdog timer. Its events are
 * mapped to local folders, grouped by provider authority and sent as expedited syncs, and
 * folder-level changes trigger a folder sync and a new subscription. Failures go through
 * handleError, which may stop the thread, ask for credentials, or record the error and wait with a
 * growing back-off that wakeUp or resetErrors can cut short.
 */
package app.push;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Pair;

import app.account.setup.MessageStore;
import app.common.Logger2;
import net.ixrino.ConnectivityMonitor;
import app.notification4.AccountNotifier;
import app.oauth.OAuthHelper;
import app.ssl.CertUtils;
import folder.util.FolderUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import ews.auth.EwsAuthCallback;

import ews.ErrorMapper;
import ews.FolderMapping;
import ews.FormatUtils;
import ews.ServiceFactory;
import ews.SyncHelper;

import exchange.ews.AbstractNamedItem;
import exchange.ews.ConnectionState;
import exchange.CopiedEvent;
import exchange.CreatedEvent;
import exchange.ews.DeletedEvent;
import exchange.ews.EnumConverter;
import exchange.ews.ErrorCode;
import exchange.ews.EwsClient;
import exchange.ews.FolderId;
import exchange.FreeBusyChangedEvent;
import exchange.ews.ItemEventType;
import exchange.ModifiedEvent;
import exchange.MovedEvent;
import exchange.NewMailEvent;
import exchange.ews.Notification2;
import exchange.ews.ServiceException;
import exchange.StatusEvent;
import exchange.ews.StreamingEventsResponse;
import exchange.StreamingSubscription;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

public class PushThread extends Thread {
    private static final String UNKNOWN = "UNKNOWN";
    /**
     * Watchdog length for one response read: five minutes plus 200 ms, i.e. 300200 ms, after which
     * PushTimer.onFinish aborts the pending request.
     */
    private static final long TIMER_DURATION = TimeUnit.MINUTES.toMillis(5) + 200L;
    /**
     * Ticks only log the remaining time, so a full timer logs about ten ticks.
     */
    private static final long TICK_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    /**
     * Event types passed to every StreamingSubscription that createSubscription builds.
     */
    private static final List<ItemEventType> SUBSCRIBED_EVENTS = new ArrayList<>(Arrays.asList(
            ItemEventType.COPIED, ItemEventType.CREATED, ItemEventType.DELETED,
            ItemEventType.FREE_BUSY_CHANGED, ItemEventType.MODIFIED, ItemEventType.MOVED,
            ItemEventType.NEW_MAIL));
    public final Account account;
    /**
     * Keyed by the time in milliseconds, with values cut to 100 characters; at most 10 entries are
     * kept, the least recently used being evicted. Two errors in the same millisecond share one
     * entry. Read by dump.
     */
    public final LruCache<Long, String> recentErrors = new LruCache<>(10);
    private final android.accounts.Account androidAccount;
    private final EwsAuthCallback errorHandler;
    private final Context context;
    /**
     * Set by requestFolderRefresh from other threads and consumed and reset by needsFolderRefresh
     * on this thread; volatile so the write is seen across threads.
     */
    volatile boolean folderChanged;
    /**
     * Incremented by PushTimer.onFinish on the main thread and reset here on a successful
     * response, so it is atomic.
     */
    AtomicInteger consecutiveTimerExpiries = new AtomicInteger(0);
    /**
     * Drives getRetryDelay and the connection rebuild at 9 errors; reset to 0 by a successful
     * response and by resetErrors.
     */
    public int errorCount;
    /**
     * Only stopPush writes it, and only to false, so a stopped thread never resumes; its run loop
     * exits on the next check.
     */
    private volatile boolean running = true;
    /**
     * Replaced by recordError after repeated errors and read by abortRequest and PushTimer from
     * other threads, hence volatile.
     */
    private volatile EwsClient connection;
    /**
     * Assigned on the main looper in run before streaming starts; readPushResponse starts and
     * cancels it around every read.
     */
    private PushTimer timer;
    /**
     * Null means streamEvents must subscribe before reading; clearSubscription sets it to null,
     * which also ends the read loop.
     */
    private String subscriptionId;

    /**
     * Creates a new push listening thread for the specified account
     *
     * @param context      The current application context.
     * @param account      The email account to be used with this thread
     * @param errorHandler Handler which can be used to report push trust errors
     */
    public PushThread(Context context, Account account, android.accounts.Account androidAccount, EwsAuthCallback errorHandler) {
        // Starts clear; only requestFolderRefresh sets it.
        folderChanged = false;
        this.context = context;
        this.account = account;
        this.androidAccount = androidAccount;
        errorCount = 0;
        this.errorHandler = errorHandler;
        if (errorHandler == null) {
            Logger2.warn("EWS", "Started with null errorhandler");
        }
    }

    /**
     * Maps the exception to an EWS error code. A certificate validation cause is reported to the
     * callback whatever the code is. An invalid server version stops the thread and asks for a
     * config-only sync. Password and authentication errors notify the user and stop. Any other
     * code is recorded with resubscribe, which also waits out the back-off.
     */
    private void handleServiceError(ServiceException e) {
        ErrorCode errorCode = ErrorMapper.getResponseError(e);
        String errorDesc = EnumConverter.errorCodeToString(errorCode);
        Logger2.info("EWS", "Push service, service error '%s' receiving events (%s)", errorDesc, e.getMessage());
        if (CertUtils.hasValidationCause(e)) {
            // Trust error, notify app
            errorHandler.onUntrustedCertificate(e);
        }
        switch (errorCode) {
            case ERROR_INVALID_SERVER_VERSION:
                // Stopping first means run's loop ends after this pass instead of retrying against
                // an unsupported server.
                stopPush();
                requestConfig();
                break;
            case ERROR_PASSWORD_EXPIRED:
            case ERROR_PASSWORD_CHANGE_REQUIRED:
            case ERROR_AUTHENTICATION:
                Logger2.info("EWS", "Exchange server reported authentication error");
                handleAuthError();
                break;
            default:
                recordError(String.format("%s (%s)", errorDesc, e.getMessage()), true);
                break;
        }
    }

    /**
     * Starts the watchdog, builds the response from the stream and handles it; the finally block
     * cancels the timer on success or exception. Returns false only for a CLOSED connection, which
     * ends streamEvents' loop; true keeps it reading.
     */
    private boolean readPushResponse(InputStream inputStream) {
        try {
            timer.start();
            StreamingEventsResponse response = new StreamingEventsResponse(inputStream);
            if (response.isSuccess()) {
                // A successful response restarts both the back-off and the expiry count, even if
                // the connection is then reported closed.
                consecutiveTimerExpiries.set(0);
                errorCount = 0;
            }
            ConnectionState connectionState = response.getConnectionStatus();
            if (connectionState == ConnectionState.CLOSED) {
                Logger2.debug("EWS", "Push connection closed for account:%d", account.id);
                return false;
            }
            if (!response.isSuccess()) {
                Logger2.info("EWS", "Push error %s (%s) for account:%d",
                        response.getErrorCode(), response.getErrorMessage(), account.id);
                // recordError with resubscribe clears subscriptionId, so streamEvents' loop stops
                // after this return and the next pass of run subscribes again.
                recordError(String.format("%s (%s)", response.getErrorCode(),
                        response.getErrorMessage()), true);
            } else if (needsFolderRefresh(response)) {
                // A folder change needs a new subscription so that it covers the new folder set.
                clearSubscription();
            } else {
                Logger2.verbose("EWS", "Push responded from server empty for account:%d",
                        account.id);
            }
        } finally {
            timer.cancel();
        }
        return true;
    }

    /**
     * Sends a manual, expedited sync flagged config-only to the account's default syncable
     * provider.
     */
    private void requestConfig() {
        Logger2.debug("EWS", "Push, request config for account:%d", account.id);
        Bundle extras = createConfigBundle();
        sendRequest(null, extras);
    }

    /**
     * A null authority falls back to the account's syncable provider; the sync component name is
     * looked up for whichever authority is used.
     */
    private void sendRequest(String authority, Bundle extras) {
        if (authority == null) {
            authority = app.account.setup.SyncHelper.getSyncableProvider(androidAccount);
        }
        DozeAccountSyncHelper.requestSync(androidAccount, authority, extras,
                MessageStore.getSyncComponentName(authority), context);
    }

    /**
     * Goes to the default provider, with the bundle from createFolderSyncBundle.
     */
    private void requestFolderSync(ArrayList<Long> folders) {
        Logger2.info("EWS", "Push, request folder sync for account:%d", account.id);
        Bundle extras = createFolderSyncBundle(folders);
        sendRequest(null, extras);
    }

    /**
     * Sync for one authority, limited to the given local folder ids.
     */
    private void requestSync(String authority, Set<Long> folders) {
        Logger2.debug("EWS", "Push, request sync for account:%d folders:%s", account.id,
                folders.toString());
        Bundle extras = createSyncBundle(folders);
        sendRequest(authority, extras);
    }

    /**
     * Check for folder refresh needed
     *
     * @param response with events if any received
     * @return true if folders should be refreshed by a folder sync
     */
    private boolean needsFolderRefresh(StreamingEventsResponse response) {
        // Runs handleEvents first because processing events can call requestFolderRefresh, for
        // example for a delegated account. The flag is then read and cleared, so one request
        // causes one refresh.
        boolean needRefresh;

        List<Notification2> notifications = response.getNotifications();
        if (notifications != null && notifications.size() > 0) {
            handleEvents(notifications);
        }

        if (folderChanged) {
            Logger2.debug("EWS", "Folder change, refresh folders for push for account:%d",
                    account.id);
            // Reset the notify folder refresh flag.
            folderChanged = false;
            needRefresh = true;
        } else {
            needRefresh = false;
        }
        return needRefresh;
    }

    /**
     * Subscribes when no subscription id is held; a null subscription, as for a delegated account
     * with no folders, stops the thread. The response stream is closed by try-with-resources when
     * reading ends, and exceptions propagate to run's handleError.
     */
    private void streamEvents() throws Exception {
        if (subscriptionId == null) {
            StreamingSubscription streamingSubscription = createSubscription();
            if (streamingSubscription == null) {
                stopPush();
                return;
            }
            subscriptionId = connection.subscribe(streamingSubscription).getSubscriptionId();
        }
        try (InputStream inputStream = connection.getResponseStream(subscriptionId, 30)) {
            // Reported only after the stream opens, so the callback marks a working connection.
            errorHandler.onConnectionSucceeded();
            boolean streaming = true;
            // Stops when the thread is stopped, the subscription is cleared or the server closes
            // the connection.
            while (isRunning() && subscriptionId != null && streaming) {
                streaming = readPushResponse(inputStream);
            }
        }
    }

    /**
     * Groups local folder ids by the provider authority of their folder type. For example, events
     * in folders 5 and 7 of the same type give one entry, that authority with {5, 7}, and the set
     * drops repeated ids.
     */
    private void collectFolderEvent(Map<String, Set<Long>> toSync, AbstractNamedItem item,
                                    Pair<Long, Integer> localFolder) {
        Logger2.info("EWS", "Received %s for folder:%s (id:%d)", eventName(item),
                FolderUtils.getFolderTypeName(localFolder.second), localFolder.first);
        String authority = FolderMapping.getProviderPackage(localFolder.second);
        Set<Long> folderIds = toSync.get(authority);
        if (null == folderIds) {
            folderIds = new HashSet<>();
            toSync.put(authority, folderIds);
        }
        folderIds.add(localFolder.first);
    }

    /**
     * Resolves the remote folder id to a local id using the account's pimAccountId; NO_ID results
     * are skipped. Callers only pass events whose item id is a FolderId, so the cast holds.
     */
    private void addModifiedFolder(ModifiedEvent modifiedFolder, ArrayList<Long> folderList) {

        String remoteId = ((FolderId) modifiedFolder.getItemId()).getId();
        long folderId = app.torrarel.FolderUtils.getIdByRemoteId(context, account.pimAccountId, remoteId);
        if (folderId != FolderUtils.NO_ID) {
            folderList.add(folderId);
        }
    }

    /**
     * Clear the current subscription id and run a folder sync
     */
    private void clearSubscription() {
        Logger2.debug("EWS",
                "Push clearing Subscription and requesting sync for account:%d", account.id);
        // Nulling the id ends streamEvents' loop and forces a new subscription on the next pass of
        // run; a sync of the whole account is requested as well.
        subscriptionId = null;
        SyncHelper.requestSync(context, androidAccount);
    }

    /**
     * Manual and expedited flags plus the config-only key, used by requestConfig.
     */
    static Bundle createConfigBundle() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean("__config_only__", true);
        return extras;
    }

    /**
     * Label for log lines only; any other type gives UNKNOWN.
     */
    private String eventName(AbstractNamedItem item) {
        if (item instanceof CopiedEvent) {
            return "CopiedEvent";
        } else if (item instanceof CreatedEvent) {
            return "CreatedEvent";
        } else if (item instanceof DeletedEvent) {
            return "DeletedEvent";
        } else if (item instanceof FreeBusyChangedEvent) {
            return "FreeBusyChangedEvent";
        } else if (item instanceof ModifiedEvent) {
            return "ModifiedEvent";
        } else if (item instanceof MovedEvent) {
            return "MovedEvent";
        } else if (item instanceof NewMailEvent) {
            return "NewMailEvent";
        } else if (item instanceof StatusEvent) {
            return "StatusEvent";
        }
        return UNKNOWN;
    }

    /**
     * Always marks the sync account-only; folder ids and the fetch flag are added only when the
     * list is non-empty. For example, [12] gives the ids bundle plus the fetch flag, while an
     * empty list gives only the account-only request.
     */
    static Bundle createFolderSyncBundle(ArrayList<Long> folders) {

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean("__account_only__", true);
        if (!folders.isEmpty()) {
            Long[] array = new Long[folders.size()];
            array = folders.toArray(array);

            extras.putAll(FolderUtils.createFolderIdsArrayBundle(array));
            extras.putBoolean("__fetch_folders__", true);
        }
        return extras;
    }

    /**
     * Starts from the folder-id bundle and adds the manual and expedited flags.
     */
    static Bundle createSyncBundle(Set<Long> folders) {
        Long[] array = new Long[folders.size()];
        array = folders.toArray(array);
        Bundle extras = FolderUtils.createFolderIdsArrayBundle(array);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        return extras;
    }

    /**
     * Folders to subscribe to for a delegated account: root folders of type 41 only when they
     * have capability 65536, every other folder always.
     *
     * @return The folders to subscribe to.
     */
    private List<FolderId> getDelegateFolders() {
        // Builds FolderIds from each stored folder's remoteId for this account.
        List<FolderId> folders = new ArrayList<>();
        for (FolderValue folder : app.torrarel.FolderUtils.getFolders(context, account.id)) {
            if (folder.type == 41) {
                if (folder.hasCapability(65536)) {
                    FolderId folderId = new FolderId(folder.remoteId);
                    folders.add(folderId);
                }
            } else {
                FolderId folderId = new FolderId(folder.remoteId);
                folders.add(folderId);
            }
        }
        return folders;
    }

    /**
     * Shows a credentials-required notification and stops, so the thread ends after the current
     * pass.
     */
    private void handleAuthError() {
        final AccountNotifier notifier = AccountNotifier.getInstance(context);
        notifier.notifyCredentialsRequired(account);
        stopPush();
    }

    /**
     * Records an error for the current thread
     *
     * @param desc     The error string
     * @param resubscribe Whether to resubscribe or not
     */
    private void recordError(String desc, boolean resubscribe) {
        // Clears the subscription first, which also requests a sync, then counts and stores the
        // error. The wait is under this object's monitor so wakeUp and resetErrors, which notify
        // on it, can end it early. If the thread is no longer running it returns without waiting.
        if (resubscribe) {
            clearSubscription();
        }
        ++errorCount;
        if (desc == null) {
            desc = "null";
        }
        // Example: a 250-character message is stored as its first 100 characters.
        recentErrors.put(System.currentTimeMillis(), desc.substring(0,
                Math.min(desc.length(), 100)));
        try {
            synchronized (this) {
                if (isRunning()) {
                    // errorCount has already been incremented, so the first error waits 10 seconds
                    // and the fifth waits 30 seconds.
                    long delay = getRetryDelay();
                    Logger2.debug("EWS", "AccountThread: Error: %s", desc);
                    Logger2.info("EWS", "AccountThread: Error count %d, push waiting %d secs",
                            errorCount, delay / 1000);
                    // Wait for something to happen
                    wait(delay);
                    // After a few errors, recreate the service connection
                    if (errorCount >= 9) {
                        try {
                            // From the ninth error on, each wait is followed by a fresh
                            // connection; if building it fails the old connection is kept.
                            connection = ServiceFactory.getServiceForAccount(context, account);
                        } catch (OAuthHelper.OAuthException e) {
                            Logger2.error("EWS", "AccountThread: Error: %s", e);
                        }
                    }
                } else {
                    Logger2.info("EWS", "AccountThread no longer running.");
                }
            }
        } catch (java.lang.InterruptedException e) {
            Logger2.verbose("EWS", "InterruptedException:%s", e.getMessage());
        }
    }

    /**
     * Decides per failure type whether to wait. Plain socket errors and timeouts are only logged,
     * so run's loop retries at once. An SSLException cause is recorded without resubscribing when
     * there is connectivity; without connectivity the request is aborted. Any other failure is
     * recorded with resubscribe.
     */
    private void handleError(Throwable e) {
        if (e instanceof ServiceException) {
            handleServiceError((ServiceException) e);
        } else if (e instanceof OAuthHelper.OAuthException) {
            OAuthHelper.OAuthException oe = (OAuthHelper.OAuthException) e;
            Logger2.logException("EWS", e, "Error getting OAuth for push thread");
            // Retryable OAuth errors are only logged, and run's loop tries again straight away.
            if (!oe.isRetryable()) {
                // Try re-authorisation
                Logger2.info("EWS", "Not a network error");
                handleAuthError();
            }
        } else if (e instanceof SocketException) {
            Logger2.debug("EWS", "Handling socket error:%s", e.getMessage());
        } else if (e instanceof SocketTimeoutException) {
            Logger2.debug("EWS", "Handling socket timeout error:%s", e.getMessage());
        } else {
            Throwable cause = e.getCause();
            if (cause instanceof SSLException) {
                // No point in re-establishing the connection if we just lost connectivity
                boolean haveConnectivity = ConnectivityMonitor.getInstance(context).hasConnectivity();
                if (haveConnectivity) {
                    recordError(String.format("%s (hadConnectivity=%b)", cause.getMessage(),
                            haveConnectivity), false);
                } else {
                    Logger2.info("EWS", "Push service, lost connectivity (%s) for account:%d",
                            cause.getMessage(), account.id);
                    // abortRequest runs on its own thread, so this call does not block.
                    abortRequest();
                }
            } else if (cause instanceof SocketException) {
                Logger2.debug("EWS", "Handling socket error cause:%s", e.getMessage());
            } else if (cause instanceof SocketTimeoutException) {
                Logger2.debug("EWS", "Handling socket timeout error cause:%s",
                        e.getMessage());
            } else {
                Logger2.logException("EWS", e, "Push service, general error receiving "
                        + "events for account:%d", account.id);
                recordError(e.getMessage(), true);
            }
        }
    }

    /**
     * Handle the case where we get a folder event for one of the folders of interest
     *
     * @param pair        The local folder id and type associated with the remote folder on the server.
     * @param obj         The NamedItem for the event.
     * @param folderList  A list in which to add a folder that has been modified.
     * @param eventsCount The total number of events received in this notification.
     * @return true if there is a folder changed
     */
    boolean handleFolderEvent(Pair<Long, Integer> pair, AbstractNamedItem obj, ArrayList<Long> folderList,
                              int eventsCount) {
        // This local folderChanged is separate from the field; only the return value carries the
        // result. Created, deleted and moved events count whenever their item is a folder. A
        // modified folder counts only when it is the notification's sole event, and then its local
        // id goes into folderList: one ModifiedEvent on a FolderId gives true, three events give
        // false.
        boolean folderChanged = false;
        if (obj instanceof CreatedEvent) {
            CreatedEvent createdFolder = (CreatedEvent) obj;
            if (createdFolder.getItemId() instanceof FolderId) {
                folderChanged = true;
                Logger2.info("EWS", "Folder created under folder:%s, folder sync required",
                        FolderUtils.getFolderTypeName(pair.second));
            }
        } else if (obj instanceof DeletedEvent) {
            DeletedEvent deletedFolder = (DeletedEvent) obj;
            if (deletedFolder.getItemId() instanceof FolderId) {
                folderChanged = true;
                Logger2.info("EWS", "Folder deleted under folder:%s, folder sync required",
                        FolderUtils.getFolderTypeName(pair.second));
            }
        } else if (obj instanceof MovedEvent) {
            MovedEvent movedFolder = (MovedEvent) obj;
            if (movedFolder.getItemId() instanceof FolderId) {
                folderChanged = true;
                Logger2.info("EWS", "Folder moved under folder:%s, folder sync required",
                        FolderUtils.getFolderTypeName(pair.second));
            }
        } else if (obj instanceof ModifiedEvent) {
            // A folder modification only counts when it is the sole event of the notification.
            ModifiedEvent modifiedFolder = (ModifiedEvent) obj;
            if (modifiedFolder.getItemId() instanceof FolderId && eventsCount == 1) {
                folderChanged = true;
                Logger2.info("EWS", "Folder modified under folder:%s, folder sync required",
                        FolderUtils.getFolderTypeName(pair.second));
                addModifiedFolder(modifiedFolder, folderList);
            }
        }
        return folderChanged;
    }

    /**
     * True only for a delegated account whose notification holds exactly one event, a
     * ModifiedEvent on a folder.
     */
    boolean isDelegateFolderModified(List<AbstractNamedItem> events) {
        return account.isDelegated() &&
                events.size() == 1 &&
                events.get(0) instanceof ModifiedEvent &&
                ((ModifiedEvent) events.get(0)).getItemId() instanceof FolderId;
    }

    /**
     * Synchronized on this thread object, the same monitor used by stopPush, wakeUp and
     * recordError.
     */
    synchronized boolean isRunning() {
        return running;
    }

    /**
     * Takes effect when needsFolderRefresh next runs, after the next successful response;
     * PushManager.refreshPushFolders calls it.
     */
    void requestFolderRefresh() {
        folderChanged = true;
    }

    /**
     * Only clears the flag. The thread exits when its loop next checks isRunning, so a read in
     * progress finishes first.
     */
    synchronized void stopPush() {
        Logger2.info("EWS", "Stopping push for account:%d (thread:%d)", account.id, getId());
        running = false;
    }

    /**
     * notify must hold this monitor; it ends recordError's wait.
     */
    synchronized void wakeUp() {
        if (isRunning()) {
            notify();
        }
    }

    /**
     * Aborts the current connection's request on a new thread, so the caller, such as
     * PushManager.pauseAll, is not blocked.
     */
    void abortRequest() {
        Logger2.debug("EWS", "Connectivity lost, abort request for account:%d", account
                .id);
        Thread aborter = new Thread(new AbortTask(connection, account.id));
        aborter.start();
    }

    /**
     * With errorCount at 0, the next error waits only 10 seconds, and wakeUp ends any wait in
     * progress.
     */
    void resetErrors() {
        synchronized (this) {
            errorCount = 0;
            wakeUp();
        }
    }

    /**
     * Prints the error count and, if any are kept, the stored errors with formatted times, oldest
     * access first as LruCache.snapshot orders them.
     */
    public void dump(PrintWriter writer) {
        writer.println("Push error(s):" + errorCount);
        if (recentErrors.size() > 0) {
            writer.println("Last 10 push errors:");
            for (Map.Entry<Long, String> error : recentErrors.snapshot().entrySet()) {
                writer.println("    " + FormatUtils.formatTime(error.getKey().longValue()) + " : "
                        + error.getValue());
            }
            writer.println();
        }
    }

    /**
     * For each event in each non-null notification, looks up every folder id the event names.
     * Known local folders are collected per authority and checked for folder changes. Unknown
     * folders take the delegate path or are checked with a placeholder pair. Any folder change
     * leads to one folder sync at the end, before the caller's per-authority syncs. Example: a
     * CopiedEvent from known folder A to unknown folder B collects A, and B's check returns false
     * because copies are never folder changes.
     */
    Map<String, Set<Long>> processEvents(List<Notification2> notifications) {
        Map<String, Set<Long>> toSync = new HashMap<>();
        ArrayList<Long> folderList = new ArrayList<>();
        boolean folderChanged;
        boolean refreshFolders = false;
        for (Notification2 notification : notifications) {
            if (notification != null) {
                List<AbstractNamedItem> items = notification.getEvents();
                for (AbstractNamedItem obj : items) {
                    List<String> remoteIds = getEventFolderIds(obj);
                    for (String remoteId : remoteIds) {
                        if (!remoteIds.isEmpty()) {
                            Pair<Long, Integer> localFolder = findFolder(remoteId);
                            if (localFolder != null) {
                                collectFolderEvent(toSync, obj, localFolder);
                                // If this is a folder event, then that may require us to sync folders.
                                folderChanged = handleFolderEvent(localFolder, obj, folderList, items.size());
                            } else {
                                if (isDelegateFolderModified(items)) {
                                    // A lone folder modification on a delegated account refreshes
                                    // the push folders.
                                    folderChanged = true;
                                    requestFolderRefresh();
                                    addModifiedFolder(((ModifiedEvent) items.get(0)), folderList);
                                } else {
                                    // The (-1, -1) pair lets folder changes be detected for
                                    // folders not stored locally; the type only appears in log
                                    // text.
                                    folderChanged = handleFolderEvent(Pair.create(-1L, -1), obj, folderList, items.size());
                                }
                            }
                            // Once any event is a folder change, the flag stays set for the rest
                            // of the call.
                            refreshFolders |= folderChanged;
                        }
                    }
                }
            }
        }
        if (refreshFolders) {
            // Request a folder sync before the normal sync.
            requestFolderSync(folderList);
        }
        return toSync;
    }

    /**
     * processEvents treats a null result as a remote id with no local folder.
     */
    Pair<Long, Integer> findFolder(String id) {
        return app.torrarel.FolderUtils.getIdAndTypeByRemoteId(context, account.id, id);
    }

    /**
     * Copied and moved events give two ids, source and destination or old and new parent. A
     * modified folder gives its parent and itself, and other known events give one id. Any other
     * type gives an empty list, so processEvents does nothing with it.
     */
    List<String> getEventFolderIds(AbstractNamedItem item) {
        List<String> folderIds = new ArrayList<>();
        if (item instanceof CopiedEvent) {
            CopiedEvent copiedEvent = (CopiedEvent) item;
            folderIds.add(copiedEvent.getSourceId().getId());
            folderIds.add(copiedEvent.getDestinationId().getId());
        } else if (item instanceof CreatedEvent) {
            CreatedEvent createdEvent = (CreatedEvent) item;
            folderIds.add(createdEvent.getParentFolderId().getId());
        } else if (item instanceof DeletedEvent) {
            DeletedEvent deletedEvent = (DeletedEvent) item;
            folderIds.add(deletedEvent.getParentFolderId().getId());
        } else if (item instanceof FreeBusyChangedEvent) {
            FreeBusyChangedEvent freeBusyChangedEvent = (FreeBusyChangedEvent) item;
            folderIds.add(freeBusyChangedEvent.getItemId().getId());
        } else if (item instanceof ModifiedEvent) {
            ModifiedEvent modifiedEvent = (ModifiedEvent) item;
            folderIds.add(modifiedEvent.getParentFolderId().getId());
            if (modifiedEvent.getItemId() instanceof FolderId) {
                folderIds.add(((FolderId) modifiedEvent.getItemId()).getId());
            }
        } else if (item instanceof MovedEvent) {
            MovedEvent movedEvent = (MovedEvent) item;
            folderIds.add(movedEvent.getOldParentId().getId());
            folderIds.add(movedEvent.getNewParentId().getId());
        } else if (item instanceof NewMailEvent) {
            NewMailEvent newEmailEvent = (NewMailEvent) item;
            folderIds.add(newEmailEvent.getParentFolderId().getId());
        }
        return folderIds;
    }

    @Override
    public void run() {
        Logger2.info("EWS", "Receiving push events for account:%d", account.id);
        try {
            // A null service ends run before the loop, so the thread exits without streaming.
            connection = ServiceFactory.getServiceForAccount(context, account);
            if (connection == null) {
                Logger2.error("EWS", "No service for push for account:%d", account.id);
                return;
            }
            final CountDownLatch timerReady = new CountDownLatch(1);
            // CountDownTimer delivers its callbacks through the Looper of the thread that creates
            // it, and this thread has none, so the timer is built on the main looper. The latch
            // holds this thread until the timer is assigned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    timer = new PushTimer(PushThread.this);
                    timerReady.countDown();
                }
            });
            timerReady.await();
        } catch (Exception e) {
            // Setup failures are handled like streaming failures, and the loop below still runs.
            handleError(e);
        }
        while (isRunning()) {
            try {
                Logger2.debug("EWS", "Streaming events for account:%d", account.id);
                // Refreshes the token before each attempt, so a reconnect after an error uses
                // current credentials.
                ServiceFactory.updateOAuthToken(context, connection, account);
                streamEvents();
            } catch (Throwable e) {
                handleError(e);
            }
        }

    }

    /**
     * A delegated account subscribes to the folders from getDelegateFolders and returns null if
     * there are none. Any other account uses the boolean constructor.
     */
    StreamingSubscription createSubscription() {
        Logger2.info("EWS", "Get push subscription for account:%d", account.id);
        StreamingSubscription streamingSubscription;
        if (account.isDelegated()) {
            List<FolderId> delegateFolders = getDelegateFolders();
            if (!delegateFolders.isEmpty()) {
                streamingSubscription = new StreamingSubscription(delegateFolders,
                        SUBSCRIBED_EVENTS);
            } else {
                Logger2.info("EWS",
                        "Cannot create subscription, no delegate folders for account:%d",
                        account.id);
                return null;
            }
        } else {
            streamingSubscription = new StreamingSubscription(true, SUBSCRIBED_EVENTS);
        }
        return streamingSubscription;
    }

    /**
     * Returns the delay required before retrying after an error.
     *
     * @return The delay, in milliseconds.
     */
    long getRetryDelay() {
        long delay; // Delay before retrying, in milliseconds
        if (errorCount < 4) {
            delay = TimeUnit.SECONDS.toMillis(10);
        } else if (errorCount < 7) {
            delay = TimeUnit.SECONDS.toMillis(30);
        } else if (errorCount < 10) {
            delay = TimeUnit.MINUTES.toMillis(2);
        } else {
            delay = TimeUnit.MINUTES.toMillis(15);
        }
        return delay;
    }

    /**
     * Requests one sync per authority with a non-empty folder set, after processEvents has already
     * asked for any folder sync.
     */
    synchronized void handleEvents(List<Notification2> notifications) {
        Logger2.info("EWS", "Push received %d new event(s)", notifications.size());
        Map<String, Set<Long>> toSync = processEvents(notifications);
        for (String authority : toSync.keySet()) {
            Set<Long> folders = toSync.get(authority);
            if (folders != null && !folders.isEmpty()) {
                requestSync(authority, folders);
            }
        }
    }

    /**
     * Keeps the connection given at construction and logs any failure, so an abort never throws
     * into the thread that started it.
     */
    private static class AbortTask implements Runnable {
        private final EwsClient connection;
        private final long accountId;

        AbortTask(EwsClient connection, long accountId) {
            this.connection = connection;
            this.accountId = accountId;
        }

        @Override
        public void run() {
            try {
                connection.abortRequest();
            } catch (Throwable e) {
                Logger2.logError("EWS", e, "Error aborting request for account:%d",
                        accountId);
            }

        }
    }

    /**
     * Watchdog started and cancelled by readPushResponse around each read, counting TIMER_DURATION
     * with a tick every TICK_INTERVAL on the main looper.
     */
    private static class PushTimer extends CountDownTimer {
        private final PushThread thread;
        private final long accountId;
        private final EwsClient connection;
        private final android.accounts.Account androidAccount;

        PushTimer(PushThread thread) {
            super(TIMER_DURATION, TICK_INTERVAL);
            this.thread = thread;
            // Stored but not read by onFinish, which aborts thread.connection so that a rebuilt
            // connection is the one aborted.
            this.connection = thread.connection;
            this.androidAccount = thread.androidAccount;
            this.accountId = thread.account.id;
        }

        @Override
        public void onFinish() {
            // No response in time: abort the pending request
            Logger2.error("EWS", "Push timer expired for account:%d", accountId);
            // The second expiry in a row without a successful response requests a sync and resets
            // the count. The first expiry only aborts; the second syncs, resets to 0 and aborts.
            boolean requestSync = (thread.consecutiveTimerExpiries.incrementAndGet() == 2);
            if (requestSync) {
                Logger2.error("EWS", "Consecutive Push timers expired for account:%d "
                        + "requesting a " + "sync", accountId);
                SyncHelper.requestSync(thread.context, androidAccount);
                thread.consecutiveTimerExpiries.set(0);
            }
            // The abort runs off the main thread so the looper is not blocked by it.
            Thread aborter = new Thread(new AbortTask(thread.connection, accountId));
            aborter.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Logger2.verbose("EWS", "Push timer tick for account:%d left:%d s", accountId,
                    millisUntilFinished / 1000L);
        }
    }

}
