/*
 * Runs an Android service that queues attachment downloads, hands them to each account's email
 * service and records their progress and outcome in the attachment tables. Requests come from
 * three places: start intents (an attachment with new flags, or Wi-Fi coming back), automatic
 * selection of pending attachments, and, at startup, attachments still carrying download flags
 * after an abrupt termination, which a surviving token file reveals. A worker thread started in
 * onCreate loops: it waits for connectivity, runs DownloadQueue.processQueue to start the highest
 * ranked requests, then sleeps until kick() or 30 minutes pass. Status reports reach
 * AttachmentCallback, which sends final statuses to endDownload to retry, fail or finish the
 * request, while a watchdog alarm re-runs the queue as long as downloads are in flight. The static
 * INSTANCE is set by doStart and cleared by onDestroy under SERVICE_LOCK, and it lets the static
 * entry points reach the running service.
 */
package com.garrobex.email.service;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;
import android.widget.Toast;

import app.common.NotificationHelper;
import app.common.Logger2;
import app.common.PendingIntentFlags;

import imap.settings.EmailServiceStatus;
import crypto.BatchExecutor;
import crypto.BatchOperation;
import app.account.setup.AttachmentUtils;
import app.device2.BuildFlags;
import app.message.Attachment;
import app.message.EventAttachment;
import folder.util.FolderUtils;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.SyncContract;
import app.calllog.AttachmentUtilities;
import app.resources2.StringIds;
import net.ixrino.ConnectivityMonitor;
import net.ixrino.ConnectivityWaiter;
import net.ixrino.NetworkUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Service that, as a Runnable, is also the body of its own worker thread. Most queue state is
 * guarded by the DownloadQueue monitor, since most queue methods are synchronized on it. Static
 * entry points take SERVICE_LOCK before they read INSTANCE.
 */
public class AttachmentDownloadService extends Service implements Runnable
{
    /** Time after which a request without updates is considered stale */
    protected static final long STALE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);


    /** Longer staleness limit for requests below foreground priority */
    protected static final long MAX_STALE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(30);


    public static final String TAG = Logger2.DEFAULT_TAG;


    /**
     * Guards INSTANCE together with the actions that depend on it. doStart registers the instance
     * and onDestroy clears it and the token, and the static cancel and restart helpers act on the
     * instance only while they hold this lock.
     */
    private final static Object SERVICE_LOCK = new Object();


    // Single threaded executor for start commands and cancel updates
    private static final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();


    /** Single threaded executor for recovery after an abrupt termination and for change notifications */
    private static final ExecutorService startupExecutor = Executors.newSingleThreadExecutor();


    // Singleton of the AttachmentDownloadService
    volatile static AttachmentDownloadService INSTANCE = null;


    /**
     * The queue of DownloadRequests.
     */
    final DownloadQueue downloadQueue = new DownloadQueue(new PriorityComparator());


    /** Last activity time of any download request, by Account */
    final Map<Long, Long> accountLastActivity = new ConcurrentHashMap<Long, Long>();


    /** A map (by attachmentId) of failure counts for automatic download */
    final HashMap<Long, Integer> failureCounts = new HashMap<Long, Integer>();


    /** The application context */
    Context appContext;


    /** The connectivity waiter */
    ConnectivityWaiter connectivityWaiter;


    /** The account helper instance */
    AccountHelper accountHelper;


    /**
     * One callback object is passed with every requestAttachment call, so every status report for
     * every account arrives at this instance.
     */
    private final AttachmentCallback statusCallback = new AttachmentCallback();


    /**
     * Monitor the worker thread waits on between queue passes; kick() notifies it.
     */
    private final Object sleepMonitor = new Object();


    /**
     * Set by kick() under sleepMonitor and cleared by run() after each wait. Because run() checks
     * it before waiting, a kick that arrives while a pass is still running is not lost: the next
     * wait is skipped and the queue is processed again at once.
     */
    private boolean kicked = false;


    /** Stops the service */
    private volatile boolean stopped = false;


    /**
     * Comparator for AttachmentDownloads. Orders requests by priority, then by time of submission.
     */
    static class PriorityComparator implements Comparator<DownloadRequest>
    {
        /**
         * The skip-list set uses this ordering, not equals, for membership and removal. priority
         * and queuedTime are therefore the sort keys, so a request whose rank must change is
         * removed and re-added as a copy. Requests with equal priority and queuedTime are told apart
         * by attachment id and type, so one queued in the same millisecond is not refused.
         */
        @Override
        public int compare(final DownloadRequest req1, final DownloadRequest req2)
        {
            // NOTE A priority of 0 is further from the front than a priority of 2.
            if (req1.priority != req2.priority)
            {
                // Higher priority.
                return (req1.priority < req2.priority) ? -1 : 1;
            }
            else if (req1.queuedTime != req2.queuedTime)
            {
                // tie breaker, whoever came first !
                return (req1.queuedTime < req2.queuedTime) ? -1 : 1;
            }
            else if (req1.attachmentId != req2.attachmentId)
            {
                return (req1.attachmentId < req2.attachmentId) ? -1 : 1;
            }
            else
            {
                // Zero only when priority, queuedTime, attachment id and type all match. In that
                // case add returns false and the set keeps its existing element.
                return Integer.compare(req1.attachmentType, req2.attachmentType);
            }
        }
    }


    /**
     * One download of one attachment. Its final fields are fixed at creation, and priority and
     * queuedTime are also the set's sort keys, so changing either means building a copy through
     * the private copy constructors. The mutable fields hold the scheduling state that
     * processQueue, the callback and endDownload read and update.
     */
    public static class DownloadRequest
    {
        final long attachmentId;


        /**
         * Chosen from the account's capability when the request is built. An async request counts
         * as actively downloading only after its first callback, and below foreground priority it
         * is exempt from the one-at-a-time limit.
         */
        final boolean async;


        /**
         * Also -1 when the message row could not be loaded.
         */
        final long messageId;   // -1 for calendar attachments


        /**
         * null for message attachments.
         */
        final String contentUri;    // Event id of calendar attachments


        /**
         * Taken from the loaded message, or from the attachment itself for calendar attachments;
         * -1 when the message could not be loaded.
         */
        final long accountId;


        // The following are used to track the scheduling of requests
        boolean inProgress = false;


        /**
         * Wall-clock time from System.currentTimeMillis, set on each start. It stays zero until
         * the first start, and while it is zero isRequestStale's account-silence checks cannot
         * fire.
         */
        long startTime;


        /**
         * Wall-clock time of the latest status callback. Zero means no callback has arrived yet,
         * which isActivelyDownloading relies on for async requests.
         */
        long lastCallback;


        /**
         * Last status code reported by the callback; dump prints it.
         */
        int status;


        /**
         * Last reported percentage. onSyncComplete compares each new value against it to limit
         * logging.
         */
        int progress;


        // The last reported in-progress update.  Useful for stalled detection.
        long lastInProgressUpdate;


        /**
         * Count of failed attempts, carried into copies. cancelDownload and connection errors in
         * endDownload raise it, and the thresholds 2, 5 and 10 decide between immediate retry,
         * delayed retry and giving up.
         */
        long failures;


        /**
         * elapsedRealtime before which processQueue will not restart the request; it is consulted
         * only while failures is above zero.
         */
        long retryAfter;


        /**
         * From getPriority: 3 foreground, 2 outgoing, 1 background allowed over mobile, 0
         * background, -1 not requested. Larger values run first, because processQueue walks the
         * set in descending order.
         */
        final int priority;


        /**
         * elapsedRealtime at creation or at the last re-add. It is a sort key, so it stays fixed
         * while the request is in the set.
         */
        final long queuedTime;


        /**
         * Part of the key in requestsByAttachment and findRequest, so a message attachment and a
         * calendar attachment with the same id are kept apart.
         */
        int attachmentType;     // Storage type of the attachment, 2 for calendar attachments


        /**
         * Used by addOrUpdateRequest to leave a running request alone. Example: a sync request
         * marked in progress is active at once, while an async one stays inactive until
         * lastCallback becomes non-zero.
         */
        public boolean isActivelyDownloading()
        {
            // an async request only counts as active once a callback has been received
            return inProgress && (!async || (lastCallback != 0));
        }


        /**
         * Compares attachment ids only, ignoring type and priority. The skip-list set uses the
         * comparator rather than this method for membership, so this affects only hash-based
         * collections and explicit equals calls.
         */
        @Override
        public boolean equals(final Object object)
        {
            if (!(object instanceof DownloadRequest))
            {
                return false;
            }


            return ((DownloadRequest) object).attachmentId == attachmentId;
        }


        @Override
        public int hashCode()
        {
            // Keeps only the low 32 bits of the id. It stays consistent with equals because both
            // use only attachmentId.
            return (int) attachmentId;
        }


        @Override
        public String toString()
        {
            return String.format(
                    "DownloadRequest:(attachmentId:%d messageId:%d account:%d priority:%d async:%b time:%d)",
                    attachmentId, messageId, accountId, priority, async, queuedTime);
        }


        /**
         * Builds a new request from an attachment row. For any type other than 2 the attachment is
         * cast to MessageAttachmentValue, and its message is loaded to find the account. Priority
         * comes from the attachment's current flags, so callers set or adjust those flags before
         * building the request.
         */
        private DownloadRequest(final Context context, final Attachment attachment, final boolean isAsync)
        {
            attachmentId = attachment.id;
            async = isAsync;


            int storageType = attachment.getType();

            attachmentType = storageType;

            // Type 2 marks a calendar attachment; every other type is handled as a message
            // attachment.
            if (storageType != 2)
            {
                MessageValue msg = MessageValue.loadById(context, ((MessageAttachmentValue) attachment).messageId, false);

                if (msg != null)
                {
                    accountId = msg.accountId;
                    messageId = msg.id;
                }
                else
                {
                    // Make sure we've got sane values for these items
                    messageId = -1;
                    accountId = -1;
                }

                contentUri = null;
            }
            else
            {
                contentUri = ((EventAttachment) attachment).eventId;
                messageId = -1;
                accountId = attachment.accountId;
            }

            priority = getPriority(attachment);
            // elapsedRealtime is monotonic, so wall-clock changes cannot reorder queued requests.
            queuedTime = SystemClock.elapsedRealtime();
            // With MAX_VALUE, the current time minus this value is negative, so isRequestStale
            // cannot flag the request as silent before its first in-progress callback.
            lastInProgressUpdate = Long.MAX_VALUE;
        }


        /**
         * Copy with a new queue time and the same priority, used by cancelDownload to requeue a
         * request.
         */
        private DownloadRequest(final DownloadRequest orig, final long time)
        {
            this(orig, orig.priority, time);
        }


        /**
         * Copy with a new priority and time. Both are sort keys, so the only way to re-rank a
         * queued request is to remove it and add this copy. All tracking state carries over,
         * including failures and inProgress.
         */
        private DownloadRequest(final DownloadRequest orig, final int priority, final long time)
        {
            this.priority = priority;
            attachmentId = orig.attachmentId;
            messageId = orig.messageId;
            contentUri = orig.contentUri;
            accountId = orig.accountId;
            async = orig.async;
            queuedTime = time;
            // inProgress is copied as it is; both callers that requeue clear it on the original
            // before making the copy.
            inProgress = orig.inProgress;
            status = orig.status;
            progress = orig.progress;
            lastCallback = orig.lastCallback;
            startTime = orig.startTime;
            failures = orig.failures;
            retryAfter = orig.retryAfter;
            lastInProgressUpdate = orig.lastInProgressUpdate;
            attachmentType = orig.attachmentType;
        }
    }


    /**
     * Holds the AccountManager for the given context, or null when built without one. run()
     * creates it on the worker thread.
     */
    static class AccountHelper
    {
        private final AccountManager accountManager;


        AccountHelper(final Context context)
        {
            if (context != null)
            {
                accountManager = AccountManager.get(context);
            }
            else
            {
                accountManager = null;
            }
        }
    }


    /**
     * Priority ordered queue of download requests. Requests handed to the email service are also
     * tracked by attachment id and type.
     */
    class DownloadQueue extends ConcurrentSkipListSet<DownloadRequest>
    {
        private static final long serialVersionUID = 1;


        /**
         * Created on first use and then reused. AlarmManager.set with the same PendingIntent
         * replaces the pending alarm rather than adding a second one.
         */
        private PendingIntent watchdogIntent;


        /**
         * Per-account cache of the async capability, filled by supportsAsyncDownloads. An account
         * that could not be loaded is not cached and is looked up again on the next call.
         */
        private LongSparseArray<Boolean> accountAsyncSupport = new LongSparseArray<Boolean>();


        /**
         * Requests handed to the email service and not yet ended, keyed by attachment id and type.
         * Entries are added in markInProgress and removed by cancelDownload, endDownload and a
         * priority raise in addOrUpdateRequest. This map, not the set, drives the
         * simultaneous-download limit, canDownloadNow and isEmpty.
         */
        final ConcurrentHashMap<Pair<Long, Integer>, DownloadRequest> requestsByAttachment = new ConcurrentHashMap<Pair<Long, Integer>, DownloadRequest>();


        DownloadQueue(final Comparator<? super DownloadRequest> priorityComparator)
        {
            super(priorityComparator);
        }


        /**
         * Registers the request as in flight before the remote call, so findInProgress can find it
         * for any callback. If requestAttachment throws RemoteException, the request is still
         * registered, and tryStartDownload then cancels it.
         */
        private void startDownload(final ExpiringCache service, final DownloadRequest req) throws RemoteException
        {
            Logger2.info(TAG, "== ADS.startDownload attId:%d, priority:%d, inProgress:%b",
                    req.attachmentId, req.priority, req.inProgress);


            // Wall-clock start time, read by dump and by isRequestStale's startTime > 0 test.
            req.startTime = System.currentTimeMillis();

            // only a new foreground request marks the attachment as being saved
            final boolean updateState = !req.inProgress && req.priority == 3;

            markInProgress(req, updateState);

            // The boolean argument is true for every priority below 3.
            service.requestAttachment(statusCallback, req.attachmentId, req.priority != 3,
                    req.attachmentType);


            // Counts as account activity, so isRequestStale measures account silence from this
            // start onward.
            accountLastActivity.put(req.accountId, SystemClock.elapsedRealtime());


            Logger2.info(TAG, "== ADS.startDownload attId:%d requested download from service",
                    req.attachmentId);

            // Arms a 20 second watchdog that re-runs the queue, so a request whose service never
            // reports back is still checked for staleness.
            scheduleWatchdog();
        }


        /**
         * Decides whether an attachment picked for automatic download may be queued now. It must
         * be viewable, either account flag 0x100 or attachment flag 0x20 must be set, and at least
         * 1,073,741,824 bytes (1 GiB) must be usable in the parent of msgDir. Example: with 900 MB
         * free this returns false, and the caller still writes the adjusted flags without
         * queueing.
         */
        private boolean canAutoDownload(final Attachment att, final int curFlags, final File msgDir)
        {
            // Initial check to see whether an attachment is eligible for auto download
            if (!AttachmentUtils.canViewAttachment(appContext, att))
            {
                Logger2.info(TAG, "== ADS.canAutoDownloadForAccount att:%d, not eligible for auto download",
                        att.id);

                return false;
            }

            final boolean allowAutoDownload = (curFlags & 0x100) != 0
                    || (att.flags & 0x20) != 0;

            if (!allowAutoDownload)
            {
                Logger2.info(TAG, "== ADS.canAutoDownloadForAccount att:%d, preferences prevent auto download",
                        att.id);

                return false;
            }

            // Get the parent attachment directory and verify there is enough storage
            // to download the file.
            File parentDirectory = msgDir.getParentFile();

            // When the parent directory is null or missing, the space check is skipped and the
            // download is allowed.
            if ((parentDirectory != null) && parentDirectory.exists())
            {
                long usableStorage = parentDirectory.getUsableSpace();

                if (usableStorage < 1073741824L)
                {
                    Logger2.info(TAG,
                            "== ADS.canAutoDownloadForAccount att:%d not enough storage available, Usable:%d Required:%d",
                            att.id, usableStorage, 1073741824L);

                    return false;
                }
            }

            return true;
        }


        /**
         * Stops tracking a request as in flight, resets the attachment's state column to 0 and
         * requeues a copy with the current time and one more failure. With background true the
         * request is dropped once failures passes 10; with false it is always requeued. If the
         * request is no longer in the set, nothing is requeued, but the map entry and the state
         * are still reset.
         */
        private void cancelDownload(final DownloadRequest req, final boolean background)
        {
            Logger2.info(TAG, "== ADS.cancelDownload  attId: %d", req.attachmentId);

            req.inProgress = false;
            requestsByAttachment.remove(new Pair<Long, Integer>(req.attachmentId, req.attachmentType));
            // Only the state column is written; -1 leaves flags and downloaded size unchanged.
            updateAttachment(req.attachmentId, req.attachmentType, 0, -1, -1);


            // Requeue the request; background requests give up after 10 failures
            if (remove(req))
            {
                // The increment happens before the test, so the eleventh failure is the first one
                // to give up. Example: failures goes from 10 to 11, and with background true the
                // request is not re-added.
                if (++req.failures > 10 && background)
                {
                    Logger2.warn(TAG, "== ADS.cancelDownload  too many failures, giving up attId: %d", req.attachmentId);
                }
                else
                {
                    Logger2.debug(TAG, "== ADS.cancelDownload  moving attId: %d to end of queue", req.attachmentId);
                    // The copy inherits the raised failure count and has inProgress cleared, since
                    // it was set to false above.
                    add(new DownloadRequest(req, SystemClock.elapsedRealtime()));
                }
            }
        }


        /**
         * Reads the account's capability once and caches it. If the account cannot be restored,
         * the result is false and nothing is cached.
         */
        private boolean supportsAsyncDownloads(final Context context, final long accountId)
        {
            Boolean asyncDownloads = accountAsyncSupport.get(accountId);

            if (asyncDownloads == null)
            {
                // Retrieve account info if not cached
                final Account account = Account.restoreAccount(context, accountId);

                if (account != null)
                {
                    asyncDownloads = Boolean.valueOf(account.hasCapability(context, 4294967296L));
                    accountAsyncSupport.put(accountId, asyncDownloads);
                    Logger2.debug(TAG, "== ADS.supportsAsyncDownloads account:%d getCapabilities has async: %s",
                            accountId, asyncDownloads.booleanValue() ? "true" : "false");
                }
                else
                {
                    Logger2.warn(TAG, "== ADS.supportsAsyncDownloads account %d is null, async is now false",
                            accountId);
                }
            }
            return (asyncDownloads != null) ? asyncDownloads.booleanValue() : false;
        }


        /**
         * Tells processQueueIfReady whether to arm the watchdog again. It returns false when
         * nothing is in flight or there is no connectivity, true on Wi-Fi, and otherwise true only
         * if an in-flight request has priority 1 or 3.
         */
        private boolean canDownloadNow()
        {
            if (requestsByAttachment.isEmpty())
            {
                return false;
            }

            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(appContext);

            if (!connectivityMonitor.hasConnectivity())
            {
                return false;
            }
            else if (NetworkUtils.getActiveTransport(appContext) == 1)
            {
                // Wi-Fi
                return true;
            }
            else if (hasHighPriorityRequest())
            {
                return true;
            }

            return false;
        }


        /**
         * Writes the final state after a download ends: state 3 for status 0 and state 1
         * otherwise, clearing the download flags in the same update. On failure it also calls
         * setPendingMessageToError for the attachment id. If no attachment is passed in, one is
         * loaded by type and id, and the method does nothing if none exists.
         */
        private void updateAttachmentAndMessage(final long attachmentId, final int statusCode,
                                                Attachment reqAttachment, final int flId)
        {
            Attachment att = reqAttachment;
            int flags;

            // Retrieve the attachment source, if one wasn't provided.
            if (att == null)
            {
                att = Attachment.loadAttachment(flId, appContext, attachmentId);
            }

            if (att == null)
            {
                Logger2.warn(TAG, "== ADS.updateAttachmentAndMessage  unable to find attachment with attId: %d",
                        attachmentId);
                return;
            }


            // saved on success, failed otherwise
            int state = (statusCode == 0) ? 3 : 1;


            // Save away the old state for logging purposes
            flags = att.flags;

            // Always clear the download related flags
            att.flags &= ~0x16;


            Logger2.info(TAG,
                    "== ADS.updateAttachmentAndMessage  updating  attId: %d  old state: %d  new state: %d  old flags: %d  new flags: %d",
                    att.id, att.state, state, flags, att.flags);

            // Update the attachment record
            updateAttachment(att.id, flId, state, att.flags, -1);


            // If the attachment was a failure, make sure Message state knows this
            if (state == 1)
            {
                AttachmentUtils.setPendingMessageToError(appContext, attachmentId);
            }
        }


        /**
         * Counts in-flight requests of one account whose priority is at or above minPriority. Only
         * requestsByAttachment is scanned, so queued requests that have not started never count.
         * Example: minPriority -1 counts every in-flight request of the account, while 3 counts
         * only its foreground ones.
         */
        private synchronized int countDownloadsForAccount(final long accountId, final int minPriority)
        {
            int counter = 0;

            for (DownloadRequest candidate : requestsByAttachment.values())
            {
                if ((candidate.accountId == accountId) && (candidate.priority >= minPriority))
                {
                    ++counter;
                    Logger2.info(TAG, "== ADS.downloadsForAccount attId:%d inProgress:%b priority:%d (minPriority:%d)",
                            candidate.attachmentId, candidate.inProgress, candidate.priority, minPriority);
                }
            }

            return counter;
        }


        /**
         * Reached from doStart when the start intent carries the wifi_connected extra.
         */
        private void onWifiRestored()
        {
            Logger2.debug(TAG, "== ADS.wifiRestored...");

            processQueueIfReady();
        }


        /**
         * Runs one queue pass unless the service is stopping, then re-arms the 20 second watchdog
         * while downloads remain in flight. The queue therefore keeps being revisited, and stalled
         * requests are found even when no callbacks arrive.
         */
        private void processQueueIfReady()
        {
            if (!stopped)
            {
                processQueue();

                if (canDownloadNow())
                {
                    scheduleWatchdog();
                }
            }
        }


        /**
         * Allows at most one counted in-flight download per account. Synchronous requests count
         * every in-flight request of the account, while async foreground requests count only
         * in-flight foreground ones. Example: an async account with two background downloads
         * running still starts a foreground request, because its count at priority 3 is 0.
         */
        private boolean exceedsSimultaneousLimit(final DownloadRequest req)
        {
            // async requests below foreground priority are never limited
            if (req.async && req.priority < 3)
            {
                return false;
            }

            final int minAsyncPriority = !req.async ? -1 : 3;


            final int inProgressCount = countDownloadsForAccount(req.accountId, minAsyncPriority);

            // The limit is one, so any counted in-flight request blocks this one.
            boolean exceedsLimit = (inProgressCount >= 1);

            if (exceedsLimit)
            {
                Logger2.info(TAG, "== ADS.exceedsSimulaneousDownloadLimits %d currently in progress", inProgressCount);
            }

            return exceedsLimit;
        }


        /**
         * Returns the account's flags column and caches it in the caller's map, so one batch
         * queries each account once. It returns -1 when the cursor is null or no row matches, and
         * -1 is not cached, so a later call queries again.
         */
        private int getAccountFlags(final long accountId, final LongSparseArray<Integer> accountFlags)
        {
            Integer flags = accountFlags.get(accountId);

            if (flags == null)
            {
                final Cursor cursor = appContext.getContentResolver().query(Account.accountUri,
                        new String[]{"flags"},
                        "_id=?", new String[]{String.valueOf(accountId)}, null);

                if (cursor != null)
                {
                    try
                    {
                        if (cursor.moveToFirst())
                        {
                            flags = Integer.valueOf(cursor.getInt(0));
                            accountFlags.put(accountId, flags);
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                }
                else
                {
                    Logger2.warning(BuildFlags.TAG, "== ADS.getAccountFlags - null database cursor");
                }
            }

            return (flags != null) ? flags.intValue() : -1;
        }


        /**
         * Looks only in the in-flight map; a request that is queued but not yet started gives
         * null.
         */
        private synchronized DownloadRequest findInProgress(final long attachmentId, final int flType)
        {
            return requestsByAttachment.get(new Pair<Long, Integer>(attachmentId, flType));
        }


        /**
         * Gate for autoDownloadForNetwork: both master sync and connectivity must be on.
         */
        private boolean canAutoDownloadOnNetwork()
        {
            final ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(appContext);


            // short-circuit all automatic downloads if disabled by the global sync preference
            return (NetworkUtils.isMasterSyncEnabled() && connectivityMonitor.hasConnectivity());
        }


        /**
         * Checks in-flight requests only. Priorities 1 and 3 match but 2 and 0 do not, so on a
         * non-Wi-Fi network only those two keep canDownloadNow true.
         */
        private synchronized boolean hasHighPriorityRequest()
        {
            for (final DownloadRequest request : requestsByAttachment.values())
            {
                if (request.priority == 1 || request.priority == 3)
                {
                    return true;
                }
            }

            return false;
        }


        /**
         * Called by the watchdog alarm; processes the queue when there is connectivity.
         */
        private void onWatchdogAlarm()
        {
            Logger2.debug(TAG, "== ADS.onWatchdogAlarm");

            final ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(appContext);

            // Without connectivity the alarm ends without a queue pass and is not re-armed here.
            if (!connectivityMonitor.hasConnectivity())
            {
                return;
            }

            // Runs on the Watchdog's own thread. processQueue is synchronized, so this waits for
            // any pass already running on the worker thread.
            processQueueIfReady();
        }


        /**
         * Requests a sync of the account's outbox once an outgoing message has all its
         * attachments. If the account, the service info or the outbox folder is missing, the
         * method logs it and returns without a sync request.
         */
        private void scheduleSendPending(final Context context, final long accountId)
        {
            Logger2.debug(TAG, "== ADS.scheduleSendPending Request an outbox sync to send pending messages");

            final Account account = Account.restoreAccount(context, accountId);

            if (account == null)
            {
                Logger2.warn(TAG,
                        "== ADS.scheduleSendPending Unable to retrieve account for %d - not issuing an outbox sync request",
                        accountId);
                return;
            }

            EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(appContext, accountId);

            if (info == null)
            {
                Logger2.warn(TAG,
                        "== ADS.scheduleSendPending Unable to retrieve EmailServiceInfo for account %d - not issuing an outbox sync request",
                        accountId);
                return;
            }

            // Converts the account to a platform account using the account type from the service
            // info, which requestSync needs.
            android.accounts.Account androidAccount = account.toAndroidAccount(info.accountType);

            // folder type 3 is the outbox
            Long outboxId = FolderUtils.getFolderIdByType(context, accountId, 3, true);

            if (outboxId == FolderUtils.NO_ID)
            {
                Logger2.warn(TAG, "== ADS.scheduleSendPending Unable to retrieve outbox for account %d - not issuing an outbox sync request", accountId);
                return;
            }

            // The bundle is built from the outbox id alone and passed with the sync request.
            Bundle bundle = FolderUtils.createSingleFolderBundle(outboxId);
            ContentResolver.requestSync(androidAccount, SyncContract.authority, bundle);
        }


        private void scheduleWatchdog()
        {
            setWatchdogAlarm(20000L);
        }


        /**
         * Arms a one-shot wake-up alarm delayMillis from now on the wall clock. Because the same
         * PendingIntent is reused, a later call moves the alarm instead of adding one, so the 10
         * second retry delay and the 20 second watchdog share a single alarm. When it fires,
         * Watchdog calls watchdogAlarm.
         */
        private void setWatchdogAlarm(final long delayMillis)
        {
            if (watchdogIntent == null)
            {
                final Intent intent = new Intent(appContext, Watchdog.class);
                watchdogIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntentFlags.getFlags(0));
            }

            final AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + delayMillis), watchdogIntent);
            Logger2.debug(TAG, "== ADS.setWatchdogAlarm  will go off in %d ms", delayMillis);
        }


        /**
         * Handles each attachment not already queued. It deletes the row when its account has no
         * flags, skips it after more than 5 recorded failures, recomputes the mobile and
         * background flags, and queues a request when canAutoDownload allows. Flag changes are
         * collected and written in one batch at the end, and account flags are cached across the
         * whole list.
         */
        protected void autoDownloadList(final List<? extends Attachment> attachments)
        {
            final LongSparseArray<Integer> accountsFlagMap = new LongSparseArray<Integer>();

            final ArrayList<BatchOperation> batch = new ArrayList<BatchOperation>();

            int queued = 0;

            boolean changed;

            for (final Attachment att : attachments)
            {
                // queue an attachment for download if not already queued for download
                if (findRequest(att.id, att.getType()) == null)
                {
                    final int flags = getAccountFlags(att.accountId, accountsFlagMap);

                    // -1 comes from getAccountFlags when no account row is found or the query
                    // returns no cursor.
                    final boolean forceProcess = (flags == -1);

                    if (forceProcess)
                    {
                        // The account no longer exists; remove the attachment from the database.
                        final Uri found = ContentUris.withAppendedId(att.getBaseUri(), att.id);
                        appContext.getContentResolver().delete(found, null, null);
                        continue;
                    }

                    // Skip attachments that have failed too often
                    final Integer failureCount = failureCounts.get(att.id);

                    // endDownload raises failureCounts on every non-zero status and clears it on
                    // success. The sixth consecutive failure therefore stops automatic attempts
                    // until a download of that attachment succeeds another way.
                    if (failureCount != null && failureCount.intValue() > 5)
                    {
                        continue;
                    }

                    changed = false;

                    // Both adjusters run, since the compound |= evaluates each call, and they run
                    // before canAutoDownload so it sees the 0x20 bit recomputed from the current
                    // account flags.
                    changed |= adjustFlagsForBackgroundOverMobile(att);
                    changed |= adjustFlagsForDisallowBackground(att);


                    if (canAutoDownload(att, flags, AttachmentUtilities.getAttachmentDbFile(appContext, att.accountId)))
                    {
                        // Start the download process
                        att.flags |= 0x10;

                        // The 0x10 bit set just above makes getPriority return 0 or 1, unless a
                        // foreground or outgoing bit is also set.
                        final DownloadRequest req = new DownloadRequest(appContext, att, supportsAsyncDownloads(appContext, att.accountId));

                        // processQueue creates its iterator after this method returns, so a
                        // request added here can start in the same pass.
                        add(req);

                        queued++;

                        Logger2.info(TAG, "== ADS.autoDownloadNextAttachment  attId: %d  size: %d  state: %d  flags: %d",
                                req.attachmentId, att.size, att.state, att.flags);

                        changed = true;
                    }
                    else
                    {
                        Logger2.info(TAG, "== ADS.autoDownloadNextAttachment not downloading but adjusting  flags for attId: %d  flags: %d",
                                att.id, att.flags);
                    }


                    // Flags are written even when no request was queued, so the recomputed mobile
                    // and background bits are stored.
                    if (changed)
                    {
                        // queue the flags for update
                        final ContentValues values = new ContentValues();
                        values.put("flags", att.flags);

                        final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(att.getBaseUri(), att.id)).withValues(values);

                        batch.add(new BatchOperation(builder));
                    }
                }
            }


            final int batchSize = batch.size();

            if (batchSize > 0)
            {
                try
                {
                    // One batch covers all updates for this list. On IOException only a log entry
                    // is written, and the requests already added stay queued.
                    BatchExecutor.applyBatch(appContext.getContentResolver(), MessageContract.authority, batch);
                    Logger2.info(TAG, "== ADS.autoDownloadAttachmentList  queued %d attachments", queued);
                }
                catch (IOException e)
                {
                    Logger2.logException(TAG, e, "== ADS.autoDownloadAttachmentList  failed to update attachment flags");
                }

            }
        }


        /**
         * Wi-Fi path. A minimum of -1 counts every queued request, and the method stops when there
         * are more than 20; otherwise it fetches up to 25 message and 25 calendar attachments.
         * Example: with 18 queued requests the check passes, and the two lists can add up to 50
         * more in one pass.
         */
        protected void autoDownloadAttachments()
        {
            // if the request list is already too long, don't auto download new attachments
            if (countRequestsAtPriority(-1) > 20)
            {
                Logger2.info(TAG, "== ADS.autoDownloadAttachments - queue too big");
                return;
            }

            autoDownloadList(MessageAttachmentValue.getNextDownloads(appContext, 25, true));
            autoDownloadList(EventAttachment.findNextDownloads(appContext, 25, true));
        }


        /**
         * Mobile path. Only requests at priority 1 or above count toward the limit of 20, so
         * queued priority 0 requests do not block it, and the lists come from the mobile-specific
         * queries.
         */
        protected void autoDownloadOnMobile()
        {
            // if the request list is long enough, don't start any automatic downloads
            if (countRequestsAtPriority(1) > 20)
            {
                Logger2.debug(TAG, "== ADS.autoDownloadMobileOk - mobile quota already met");
                return;
            }

            autoDownloadList(MessageAttachmentValue.getNextMobileDownloads(appContext, 25, true));
            autoDownloadList(EventAttachment.findMobileNextDownloads(appContext, 25, true));
        }


        /**
         * Chooses the Wi-Fi or mobile selection by the active transport; any transport other than
         * 1 takes the mobile path.
         */
        protected void autoDownloadForNetwork()
        {
            if (!canAutoDownloadOnNetwork())
            {
                return;
            }


            int connectionType = NetworkUtils.getActiveTransport(appContext);

            // Wi-Fi
            if (connectionType == 1)
            {
                autoDownloadAttachments();
            }
            else
            {
                autoDownloadOnMobile();
            }
        }


        /**
         * Starts one request unless the in-flight map already holds its attachment. It returns
         * false only in that case, after setting inProgress so later passes treat this copy as
         * running. After a RemoteException it still returns true, because cancelDownload has
         * already requeued the request with background set to true.
         */
        protected synchronized boolean tryStartDownload(final DownloadRequest req)
        {
            // The service is looked up for the request's account before the in-flight check and is
            // used only if the start goes ahead.
            final ExpiringCache service = EmailServiceUtils.getServiceForAccount(AttachmentDownloadService.this, req.accountId);

            final boolean alreadyInProgress =
                    (requestsByAttachment.get(new Pair<Long, Integer>(req.attachmentId, req.attachmentType)) != null);

            Logger2.info(TAG, "== ADS.tryStartDownload attId:%d priority:%d alreadyInProgress:%b",
                    req.attachmentId, req.priority, alreadyInProgress);


            if (alreadyInProgress)
            {
                Logger2.warn(TAG, "== ADS.tryStartDownload attId:%d already in progress, skipping", req.attachmentId);
                req.inProgress = true;
                return false;
            }

            try
            {
                startDownload(service, req);
            }
            catch (RemoteException e)
            {
                Logger2.logException(TAG, e, "== ADS.tryStartDownload  exception - canceling attId: %d", req.attachmentId);
                cancelDownload(req, true);
            }


            return true;
        }


        /**
         * Counts queued requests, started or not, whose priority is at or above minPriority, by
         * walking the whole set.
         */
        public synchronized int countRequestsAtPriority(final int minPriority)
        {
            int count = 0;

            Iterator<DownloadRequest> descendingIter = descendingIterator();

            while (descendingIter.hasNext())
            {
                DownloadRequest req = descendingIter.next();

                if (req.priority >= minPriority)
                {
                    count++;
                }
            }


            return count;
        }


        /**
         * Handles a final status from the callback. The in-flight entry is always removed and
         * failureCounts is updated. A connection error (32) keeps or drops the request by its
         * failure count and returns early, while any other status removes the request from the
         * queue and writes the outcome. The method holds the queue lock, so it cannot interleave
         * with processQueue.
         */
        synchronized void endDownload(final long attachmentId, final int statusCode, final int attFlId)
        {
            final String statString = EmailServiceStatus.statusToString(statusCode);

            Logger2.info(TAG, "== ADS.endDownload attId:%d status:%s", attachmentId, statString);


            // The callback calls this as downloadQueue.endDownload, so downloadQueue here is this
            // same object. req is null if the request was dequeued meanwhile.
            DownloadRequest req = downloadQueue.findRequest(attachmentId, attFlId);

            if (req == null)
            {
                Logger2.info(TAG,
                        "== ADS.endDownload attId:%d unable to find request to update inProgress", attachmentId);
            }
            else
            {
                req.inProgress = false;
            }

            downloadQueue.requestsByAttachment.remove(new Pair<Long, Integer>(attachmentId, attFlId));

            // The count is removed first and put back incremented only on failure, so status 0
            // resets it. Example: a third failure stores 2 + 1 = 3.
            final Integer flFailureCount = failureCounts.remove(attachmentId);

            if (statusCode != 0)
            {
                failureCounts.put(attachmentId, ((flFailureCount != null) ? flFailureCount : 0) + 1);
            }


            // Connection error
            if (statusCode == 32)
            {
                if (req != null)
                {
                    req.failures++;


                    // The thresholds in order: above 10 gives up, 6 to 10 waits 10 seconds,
                    // exactly 2 on a foreground request gives up with a toast, and anything else
                    // retries at once.
                    if (req.failures > 10)
                    {
                        // We've tried too many times. Just remove it.
                        Logger2.info(TAG,
                                "== ADS.endDownload  CONNECTION_ERROR giving up after max retries  attId: %d",
                                attachmentId);

                        // Removed from the set and marked failed in the database; its in-flight
                        // entry was already removed above.
                        downloadQueue.remove(req);

                        downloadQueue.updateAttachmentAndMessage(attachmentId, statusCode, null, attFlId);
                    }


                    // if failing but further retries are expected, add a delay before new connections.
                    else if (req.failures > 5)
                    {
                        Logger2.info(TAG,
                                "== ADS.endDownload  CONNECTION_ERROR, adding delay; retry=%d, attachment=%d",
                                req.failures, attachmentId);

                        // processQueue skips the request until this time and re-arms the 10 second
                        // alarm while it waits.
                        req.retryAfter = SystemClock.elapsedRealtime() + 10000L;

                        setWatchdogAlarm(10000L);
                    }

                    else if (req.failures == 2 && req.priority == 3)
                    {
                        Logger2.info(TAG,
                                "== ADS.endDownload  CONNECTION_ERROR on foreground request giving up after 2nd attempt, attId: %d",
                                attachmentId);

                        downloadQueue.remove(req);
                        downloadQueue.updateAttachmentAndMessage(attachmentId, statusCode, null, attFlId);
                        showFailureToast(appContext);
                    }


                    else
                    {
                        Logger2.info(TAG,
                                "== ADS.endDownload  CONNECTION_ERROR, retrying; retry=%d, attachment=%d, priority=%d",
                                req.failures, attachmentId, req.priority);


                        // Zero lets the next pass start the request right away, and kick wakes the
                        // worker for that pass.
                        req.retryAfter = 0;


                        kick();
                    }
                }

                // Connection errors never reach the database update below. The request stays
                // queued with inProgress false unless it was dropped above.
                return;
            }

            else if (req != null)
            {
                // Any other final status, success included, removes the request from the set.
                downloadQueue.remove(req);
            }


            final long finishTime = SystemClock.elapsedRealtime();
            long elapsedTime = 0;

            // info level
            if (Logger2.isLoggable(TAG, 4))
            {
                // Seconds from queueing to completion. queuedTime is reset when a request is
                // requeued, so the figure covers only its last stay in the queue.
                elapsedTime = (req != null) ? ((finishTime - req.queuedTime) / 1000L) : 0;
                Logger2.info(TAG, "== ADS.endDownload attId:%d time from req:%dsecs status:%s",
                        attachmentId, elapsedTime, statString);
            }


            final Attachment att = Attachment.loadAttachment(attFlId, appContext, attachmentId);

            // A missing row ends the method after a kick, so the code below can use att without a
            // null check.
            if (att == null)
            {
                Logger2.warn(TAG,
                        "== ADS.endDownload  unable to find attachment with attId: %d", attachmentId);
                kick();
                return;
            }

            {
                // Outgoing message attachment
                if (attFlId == 1 && (4 & att.flags) != 0)
                {
                    // An outbox sync is requested only when a request was found and no attachment
                    // of the message is still unloadable. The message is therefore sent after its
                    // last attachment arrives.
                    if (req != null && !AttachmentUtils.hasUnloadableAttachments(appContext, ((MessageAttachmentValue) att).messageId))
                    {
                        // For outgoing messages, if there are no unloadable
                        // attachments pending, start any pending outbox sync.
                        Logger2.info(TAG,
                                "== ADS.endDownload  Downloads finished for outgoing msgId: %d, scheduling send.",
                                req.messageId);
                        scheduleSendPending(appContext, att.accountId);
                    }
                }


                // Message not found
                if (statusCode == 16)
                {
                    // Only type 1 attachments are checked against their message; for other types,
                    // status 16 writes nothing.
                    if (attFlId == 1)
                    {
                        final MessageValue msg = MessageValue.loadById(appContext, ((MessageAttachmentValue) att).messageId, false);

                        // The message still exists, so the attachment row is kept and the worker
                        // is kicked to go on with the queue.
                        if (msg != null)
                        {
                            Logger2.info(TAG, "== ADS.endDownload Message not found status but there really IS a message, retry");
                            kick();
                            return;
                        }

                        // The message is gone, so remove its attachment
                        final Uri found = ContentUris.withAppendedId(MessageContract.AttachmentTable.CONTENT_URI, att.id);
                        // Deleted by id from the message attachment table.
                        appContext.getContentResolver().delete(found, null, null);
                    }
                }
                else
                {
                    // Let the database know the final state of the attachment represented by this download request
                    downloadQueue.updateAttachmentAndMessage(attachmentId, statusCode, att, attFlId);
                }

                // After a successful download of a zero-size attachment, the empty toast appears
                // only for a foreground request whose attachment has neither sync2 text nor flag
                // 2048.
                if (statusCode == 0 && att.size == 0)
                {
                    if (req != null)
                    {
                        if (req.priority == 3 && !downloadQueue.hasContentLocation(att))
                        {
                            Logger2.info(TAG,
                                    "== ADS.endDownload attachment:%d was empty show toast, status:%s %s",
                                    attachmentId, statString, req.toString());
                            showEmptyToast(appContext);
                        }
                    }
                }
            }

            // Wakes the worker so that freed download slots are used at once.
            kick();
        }


        /**
         * Linear scan of queued requests, started or not, by attachment id and type; the
         * comparator is not used, so each call costs one pass over the set.
         */
        protected synchronized DownloadRequest findRequest(final long attachmentId, final int attFlId)
        {
            for (final DownloadRequest candidate : this)
            {
                if ((candidate.attachmentId == attachmentId) && candidate.attachmentType == attFlId)
                {
                    return candidate;
                }
            }

            return null;
        }


        /**
         * True when sync2 holds text or flag 2048 is set.
         */
        protected boolean hasContentLocation(final Attachment attachment)
        {
            return !TextUtils.isEmpty(attachment.sync2) || attachment.hasFlag(2048);
        }


        // Examine an in-progress request to see if it has stalled: either the request itself has
        // not been updated for STALE_TIMEOUT_MS, or its account has not updated any request for
        // STALE_TIMEOUT_MS (foreground) or MAX_STALE_TIMEOUT_MS (lower priorities).
        public boolean isRequestStale(final DownloadRequest req)
        {
            // Monotonic clock, matching lastInProgressUpdate and accountLastActivity.
            final long cur = SystemClock.elapsedRealtime();

            // This tracks the inactivity on this request.
            final long diff = cur - req.lastInProgressUpdate;

            // A request that is not in progress is never stale.
            if (req.inProgress)
            {
                if (diff > STALE_TIMEOUT_MS)
                {
                    Logger2.warn(TAG,
                            "== ADS.isRequestStale request for att:%d has not been updated in %d secs",
                            req.attachmentId, TimeUnit.MILLISECONDS.toSeconds(diff));
                    return true;
                }

                final Long lastActivity = accountLastActivity.get(req.accountId);


                // With no recorded activity for the account, the account checks are skipped.
                if (lastActivity != null)
                {
                    // Example: a started foreground request whose account was last active 150 s
                    // ago gives 150,000 ms, which exceeds 120,000, so it is stale. A background
                    // request would need more than 1,800,000 ms.
                    final long value = cur - lastActivity;

                    // if we haven't received any updates and we've been going long enough since
                    // starting, we are probably stalled
                    if ((req.priority == 3) && (req.startTime > 0) && (value > STALE_TIMEOUT_MS))
                    {
                        Logger2.warn(TAG,
                                "== ADS.isRequestStale account %d has not updated any requests in %d secs",
                                req.accountId, TimeUnit.MILLISECONDS.toSeconds(value));
                        return true;
                    }
                    else if ((req.priority < 3) && (req.startTime > 0) && (value > MAX_STALE_TIMEOUT_MS))
                    {
                        Logger2.warn(TAG,
                                "== ADS.isRequestStale account %d has not updated any requests in %d secs",
                                req.accountId, TimeUnit.MILLISECONDS.toSeconds(value));
                        return true;
                    }

                    Logger2.debug(TAG,
                            "== ADS.isRequestStale account %d last updated a request %d secs ago",
                            req.accountId, TimeUnit.MILLISECONDS.toSeconds(value));
                }
            }

            return false;
        }


        /**
         * Empty only when no request is queued and none is in flight, so an in-flight entry whose
         * request already left the set still counts.
         */
        @Override
        public synchronized boolean isEmpty()
        {
            return super.isEmpty() && requestsByAttachment.isEmpty();
        }


        /**
         * Applies an attachment's new flags to the queue. After recomputing the flags, it leaves
         * an actively downloading request alone unless its priority rises or the flags changed.
         * Priorities 2 and 3 add a request or re-add a higher ranked copy, while lower priorities
         * never queue here and only lose the 0x10 bit. Changed flags are written back and the
         * worker is kicked.
         */
        public synchronized void addOrUpdateRequest(final Context context, final Attachment att)
        {
            final DownloadRequest req = findRequest(att.id, att.getType());


            final int flags = att.flags;

            // make sure the flags are sane with current background/mobile state
            boolean stateChanged = adjustFlagsForDisallowBackground(att) | adjustFlagsForBackgroundOverMobile(att);

            // Computed after the adjusters, so the 0x20 bit that chooses between priority 1 and 0
            // reflects the current account flags.
            final int priority = getPriority(att);

            Logger2.info(TAG,
                    "== ADS.onChange  existing req for attId:%d %sfound  priority:%d (was:%d)  flags:0x%02x (was 0x%02x)  isDownloading:%b",
                    att.id, ((req == null) ? "NOT " : ""), priority, ((req == null) ? -1 : req.priority),
                    att.flags, flags, ((req != null) && req.isActivelyDownloading()));

            // Leave a request alone that is downloading with at least this priority and unchanged flags
            if ((req == null) || !req.isActivelyDownloading() || (priority > req.priority) || stateChanged)
            {
                // A priority equal to or below the existing request's leaves the queue unchanged.
                // Example: a foreground request that receives another foreground change only gets
                // its flags written.
                if (priority > 1)
                {
                    final boolean isEmpty = req == null;

                    // Never decrease priority in this path
                    if (isEmpty)
                    {
                        // The constructor derives its own priority from att.flags, which here
                        // equals priority because the flags were already adjusted.
                        final DownloadRequest newReq = new DownloadRequest(context, att, supportsAsyncDownloads(context, att.accountId));

                        Logger2.info(TAG,
                                "== ADS.onChange adding attId:%d size:%d flags:%d priority:%d",
                                newReq.attachmentId, att.size, att.flags, priority);

                        add(newReq);

                        if (priority == 3)
                        {
                            // Forces a write so a new foreground request's adjusted flags reach
                            // the database even if the adjusters changed nothing.
                            stateChanged = true;
                        }
                    }
                    else if (priority > req.priority)
                    {
                        // Removal finds the element by its old sort keys, so it has to happen
                        // before the copy with new keys is added.
                        remove(req);
                        req.inProgress = false;
                        // Dropping the in-flight entry lets tryStartDownload start the higher
                        // priority copy instead of skipping it as already in progress.
                        requestsByAttachment.remove(new Pair<Long, Integer>(req.attachmentId, req.attachmentType));
                        add(new DownloadRequest(req, priority, SystemClock.elapsedRealtime()));

                        Logger2.info(TAG,
                                "== ADS.onChange  priority increased  attId: %d, priority %d",
                                att.id, priority);

                        // State 2 means a download was already saving. If it had failed before, a
                        // foreground retry shows the failure toast.
                        if (att.state == 2)
                        {
                            if (req.failures > 0)
                            {
                                Logger2.info(TAG,
                                        "== ADS.onChange previously failed and retrying attId: %d",
                                        att.id);

                                if (priority == 3)
                                {
                                    showFailureToast(context);
                                }
                            }
                        }


                        stateChanged = true;
                    }
                }
                else
                // Otherwise remove the background download flag
                {
                    // Only a set 0x10 bit is cleared and written; any request already in the set
                    // stays in place.
                    if ((att.flags & 0x10) != 0)
                    {
                        att.flags &= ~0x10;

                        Logger2.debug(TAG,
                                "== ADS.onChange remove BG flags for attid: %d newFlags", att.id, att.flags);

                        stateChanged = true;
                    }
                }

                // Writes flags only; state and downloaded size stay as they are.
                if (stateChanged && !updateAttachmentRecord(context, att.id, att.getType(), -1, att.flags, -1))
                {
                    Logger2.warn(TAG,
                            "== ADS.onChange failed to update flags, attid: %d desiredFlags: %d", att.id, att.flags);
                }

                Logger2.debug(TAG, "== ADS.onChange kicking the service...");

                kick();
            }
            else
            {
                Logger2.info(TAG, "== ADS.onChange  already downloading attId: %d", req.attachmentId);
            }
        }


        /**
         * Sets attachment bit 0x20 exactly when attachment bit 0x800 and account bit 0x8000 are
         * both set, clears it otherwise, and returns whether it changed. A fresh map means the
         * account row is queried on every call. If the account is missing, its flags read as -1
         * with every bit set, so the result depends only on 0x800.
         */
        protected boolean adjustFlagsForBackgroundOverMobile(final Attachment att)
        {
            final LongSparseArray<Integer> accountFlags = new LongSparseArray<Integer>();

            int accountFlag = getAccountFlags(att.accountId, accountFlags);
            int flags = att.flags;

            // allow the download over the mobile network only if both the attachment and the
            // account allow it
            if ((flags & 0x800) != 0
                    && (accountFlag & 0x8000) != 0)
            {
                flags |= 0x20;
            }
            else
            {
                flags &= ~0x20;
            }

            Logger2.debug(TAG,
                    "== ADS.adjustFlagsForBackgroundDownloadOverMobile attId %d: old %d new %d",
                    att.id, att.flags, flags);

            // save it off if necessary
            boolean flagsChanged = ((flags) != att.flags);

            att.flags = flags;

            return flagsChanged;
        }


        /**
         * Sets bit 0x40 when the account lacks bit 0x100 and the 0x800 and 0x8000 bits are not
         * both set; otherwise it clears 0x40. Example: account flags 0x8000 with attachment flags
         * 0x800 give disallow false, so 0x40 is cleared; without 0x800 it is set.
         */
        protected boolean adjustFlagsForDisallowBackground(final Attachment att)
        {
            final LongSparseArray<Integer> accountFlags = new LongSparseArray<Integer>();

            final int accountFlag = getAccountFlags(att.accountId, accountFlags);
            final int oldFlags = att.flags;
            int flags = att.flags;

            final boolean disallowBackground = (accountFlag & 0x100) == 0
                    && (((flags & 0x800)) == 0
                    || (accountFlag & 0x8000) == 0);

            // update the flags to reflect whether the attachment may be downloaded in the background
            if (disallowBackground)
            {
                flags |= 0x40;
            }
            else
            {
                flags &= ~0x40;
            }

            Logger2.debug(TAG,
                    "== ADS.adjustFlagsForDisallowBackgroundDownload attId %d: old %d new %d",
                    att.id, oldFlags, flags);


            // was the flag toggled? If so, save it
            final boolean flagsChanged = (oldFlags != flags);

            att.flags = flags;


            return flagsChanged;
        }


        /**
         * Queues automatic downloads, then starts the queued requests that may run now.
         */
        synchronized void processQueue()
        {
            Logger2.info(TAG, "== ADS.processQueue queue has %d entries", this.size());


            // Automatic selection runs first, so the requests it adds are visible to the iterator
            // created next.
            autoDownloadForNetwork();


            // Descending order visits the highest priority first. Within one priority the latest
            // queuedTime comes first, because the comparator sorts earlier times lower.
            final Iterator<DownloadRequest> descendingIter = this.descendingIterator();

            while (descendingIter.hasNext())
            {
                final DownloadRequest req = descendingIter.next();

                Logger2.info(TAG,
                        "== ADS.processQueue process request for attId:%d priority:%d async:%b",
                        req.attachmentId, req.priority, req.async);


                // skip over any requests that are in progress
                if (req.inProgress)
                {
                    Logger2.debug(TAG, "== ADS.processQueue skipping attId:%d already in progress", req.attachmentId);

                    // cancel requests that have stalled
                    if (isRequestStale(req))
                    {
                        // With background false, cancelDownload requeues the request however often
                        // it has failed.
                        cancelDownload(req, false);
                    }
                }

                else if (exceedsSimultaneousLimit(req))
                {
                    // The request stays queued and is revisited on the next pass, after a kick, an
                    // alarm or the 30 minute wait.
                    Logger2.info(TAG, "== ADS.processQueue skipping attId:%d download limit exceeded", req.attachmentId);
                }

                // don't start downloads that are scheduled to retry
                else if ((req.failures > 0) && (req.retryAfter > SystemClock.elapsedRealtime()))
                {
                    Logger2.info(TAG,
                            "== ADS.processQueue waiting to retry attId:%d retryCount=%d",
                            req.attachmentId, req.failures);

                    // Re-arms the shared alarm for 10 seconds, so the pass repeats once the delay
                    // is over.
                    setWatchdogAlarm(10000L);
                }
                else
                {
                    // The result is ignored, since a skipped start has already set inProgress on
                    // this copy.
                    tryStartDownload(req);
                }
            }
        }
    }


    /**
     * Receiver for the alarm set by setWatchdogAlarm. onReceive runs on the main thread, so the
     * queue pass, with its database work and possible wait for the queue lock, moves to a new
     * thread.
     */
    public static class Watchdog extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    AttachmentDownloadService.watchdogAlarm();
                }
            }, "AttachmentDownloadService Watchdog");

            thread.start();
        }
    }


    /**
     * Receives status reports from the email services. Reports with status 1 update progress; any
     * other status is final and goes to endDownload, even when handling the report throws.
     */
    private class AttachmentCallback extends EmailServiceCallback.EmailServiceCallbackStub
    {
        /**
         * Turns a percentage of the attachment's size into bytes and stores it as downloaded_size.
         * Example: size 2,000,000 with progress 45 gives 900,000. It writes only on the first
         * report of 0 while the row is not saving, which also moves the state to 2, or while
         * saving when the byte count has grown, so repeated percentages cause no writes.
         */
        private void updateDownloadProgress(final long attachmentId, final int flId, final int progress)
        {
            final Uri uri = ContentUris.withAppendedId(Attachment.getContentUri(flId), attachmentId);
            final String[] projection = new String[]{"size", "state", "downloaded_size"};
            final Cursor cursor = appContext.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        final long total = cursor.getLong(0);
                        final int oldState = cursor.getInt(1);
                        final long oldProgress = cursor.getLong(2);
                        int state = oldState;
                        // total is a long, so the multiplication and division happen in long
                        // arithmetic before the cast.
                        final int newProgress = (int) (total * progress / 100);
                        // move to the saving state when the download starts
                        final boolean forceUpdate = (oldState != 2) && progress == 0;

                        if (forceUpdate)
                        {
                            state = 2;
                        }

                        if (forceUpdate || ((state == 2) && (newProgress > oldProgress)))
                        {
                            updateAttachment(attachmentId, flId, state, -1, newProgress);
                        }
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }


        /**
         * Looks for the request first in the in-flight map and then among queued requests. A
         * queued request that reports status 1 is registered through markInProgress, which also
         * sets its row to state 2.
         */
        @Override
        public void onSyncComplete(final long accountId, final long attachmentId,
                                   final int statusCode, final int progress, final int attFlId)
        {
            Logger2.debug(TAG, "== ADS.loadAttachmentStatus attId:%d, statusCode:%s, progress:%d",
                    attachmentId,
                    EmailServiceStatus.statusToString(statusCode), progress);


            try
            {
                DownloadRequest req = downloadQueue.findInProgress(attachmentId, attFlId);


                if (req == null)
                {
                    Logger2.info(TAG, "== ADS.loadAttachmentStatus attId:%d not in-progress", attachmentId);
                    req = downloadQueue.findRequest(attachmentId, attFlId);
                    if ((req != null) && (statusCode == 1))
                    {
                        Logger2.info(TAG, "== ADS.loadAttachmentStatus attId:%d moving to in-progress", attachmentId);
                        markInProgress(req, true);
                    }
                }
                if (req != null)
                {
                    // Any report counts as account activity for isRequestStale.
                    accountLastActivity.put(req.accountId, SystemClock.elapsedRealtime());


                    // Logs only when progress reaches a higher band of 34. Example: previous 30
                    // and new 40 give 34 > 30, so it logs; previous 40 and new 60 give 34, so it
                    // does not.
                    if (progress / 34 * 34 > req.progress)
                    {
                        Logger2.info(TAG,
                                "== ADS.loadAttachmentStatus attId:%d, statusCode:%s, progress:%d",
                                attachmentId,
                                EmailServiceStatus.statusToString(statusCode), progress);
                    }


                    req.status = statusCode;
                    req.progress = progress;
                    req.lastCallback = System.currentTimeMillis();


                    // in progress
                    if (statusCode == 1)
                    {
                        // Only in-progress reports refresh this time; isRequestStale compares it
                        // with the 2 minute per-request limit.
                        req.lastInProgressUpdate = SystemClock.elapsedRealtime();

                        updateDownloadProgress(attachmentId, attFlId, progress);
                    }
                }
            }
            catch (Exception e)
            {
                Logger2.logError(TAG, e, "== ADS.loadAttachmentStatus error, attId:%d", attachmentId);
            }
            finally
            {
                // Placed in finally so that a failure above still ends the download and frees its
                // in-flight slot.
                if (statusCode != 1)
                {
                    downloadQueue.endDownload(attachmentId, statusCode, attFlId);
                }
            }
        }
    }


    /**
     * Runs the first given Runnable on the executor passed to executeOnExecutor and reports
     * whether there was one; any later runnables are ignored.
     */
    private static class RunnableTask extends AsyncTask<Runnable, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(final Runnable... runnables)
        {
            boolean ran = false;

            if (runnables.length > 0)
            {
                runnables[0].run();
                ran = true;
            }

            return Boolean.valueOf(ran);
        }
    }


    /**
     * Prints the queue in processing order while holding the queue lock, which blocks the
     * synchronized queue methods until it finishes. Wall-clock fields are compared with
     * currentTimeMillis and elapsedRealtime fields with elapsedRealtime.
     */
    @Override
    public void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args)
    {
        writer.println("AttachmentDownloadService");

        final long now = System.currentTimeMillis();


        synchronized (downloadQueue)
        {
            writer.println("  Queue, " + downloadQueue.size() + " entries");

            Iterator<DownloadRequest> descendingIter = downloadQueue.descendingIterator();

            while (descendingIter.hasNext())
            {
                final DownloadRequest req = descendingIter.next();

                writer.println("    Account: " + req.accountId + ", Attachment: "
                        + req.attachmentId);

                writer.println("      Priority: " + req.priority + ", Time: " + req.queuedTime);

                boolean inProgressMap = (downloadQueue.requestsByAttachment.get(new Pair<Long, Integer>(req.attachmentId, req.attachmentType)) != null);

                writer.println("      InProgress: req:" + Boolean.toString(req.inProgress) + ", map:" + Boolean.toString(inProgressMap));

                final Attachment att = Attachment.loadAttachment(req.attachmentType, this, req.attachmentId);


                if (att == null)
                {
                    writer.println("      Attachment not in database?");
                }
                else if (att.name != null)
                {
                    final String attName = att.name;

                    String suffix = "[none]";
                    // Only the extension from the last dot is printed, for example .pdf for
                    // report.pdf; a name without a dot prints [none].
                    int lastDot = attName.lastIndexOf('.');

                    if (lastDot >= 0)
                    {
                        suffix = attName.substring(lastDot);
                    }

                    writer.print("      Suffix: " + suffix);

                    if (att.uri != null)
                    {
                        writer.print(" ContentUri: " + att.uri);
                    }

                    writer.print(" Mime: ");

                    final String mimeType = att.mimeType;

                    if (mimeType != null)
                    {
                        writer.print(mimeType);
                    }
                    else
                    {
                        // With no stored MIME type, one is resolved from the name and marked as
                        // inferred.
                        writer.print(AttachmentUtilities.resolveMimeType(attName, null));
                        writer.print(" [inferred]");
                    }

                    writer.println(" Size: " + att.size);
                }

                // Details for requests in progress
                if (req.inProgress)
                {
                    writer.println("      Status: " + req.status + ", Progress: " + req.progress);

                    writer.println("      Started: " + req.startTime + ", Callback: "
                            + req.lastCallback);

                    writer.println("      Elapsed: " + ((now - req.startTime) / 1000) + "s");

                    if (req.lastCallback > 0)
                    {
                        writer.println("      Last callback: " + ((now - req.lastCallback) / 1000) + "s");
                    }

                    // MAX_VALUE means no in-progress update has arrived yet.
                    if (req.lastInProgressUpdate != Long.MAX_VALUE)
                    {
                        writer.println("      Last In-progress update: " + ((SystemClock.elapsedRealtime() - req.lastInProgressUpdate) / 1000) + "s");
                    }
                }
            }
        }
    }


    /**
     * Processes the queue of the running service when the watchdog alarm goes off.
     */
    public static void watchdogAlarm()
    {
        // Reads INSTANCE once. Before doStart registers a service, or after onDestroy clears it,
        // the alarm does nothing.
        final AttachmentDownloadService service = INSTANCE;

        if (service != null)
        {
            service.downloadQueue.onWatchdogAlarm();
        }
    }


    /**
     * Tells the service that Wi-Fi is available again.
     */
    public static void wifiRestored(final Context context)
    {
        // Sends the service a start intent with the wifi_connected extra, and doStart then runs a
        // queue pass. The start is posted to startupExecutor, so it runs after any recovery work
        // queued there earlier.
        try
        {
            new RunnableTask().executeOnExecutor(startupExecutor, new Runnable()
            {
                @Override
                public void run()
                {
                    final Intent intent = new Intent(context, AttachmentDownloadService.class);
                    intent.putExtra("com.garrobex.email.AttachmentDownloadService.wifi_connected", true);
                    NotificationHelper.startForegroundServiceSafely(context, intent);
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            Logger2.logException(TAG, e, "== ADS.wifiRestored caught RejectedExecutionException");
        }
    }


    /**
     * Hands an attachment with new flags to the service.
     */
    public static void attachmentChanged(final Context context, final long attachmentId, final int flags)
    {
        // Loads the attachment on startupExecutor, replaces its flags with the given ones and
        // sends it to the service along with its storage type. If the attachment cannot be loaded,
        // nothing is sent.
        try
        {
            new RunnableTask().executeOnExecutor(startupExecutor, new Runnable()
            {
                @Override
                public void run()
                {
                    final int type = Attachment.getStorageType(flags);
                    final Attachment attachment = Attachment.loadAttachment(type, context, attachmentId);

                    if (attachment != null)
                    {
                        attachment.flags = flags;
                        final Intent intent = new Intent(context, AttachmentDownloadService.class);
                        intent.putExtra("com.garrobex.email.AttachmentDownloadService.attachment", attachment);
                        // recoverFromAbruptTermination reads this type to choose which attachment
                        // table to reset, using 1 when it is absent.
                        intent.putExtra("com.garrobex.email.AttachmentDownloadService.calendar_attachment", type);
                        NotificationHelper.startForegroundServiceSafely(context, intent);
                    }
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            Logger2.logException(TAG, e, "== ADS.attachmentChanged caught RejectedExecutionException for attId: %d  flags: %d",
                    attachmentId, flags);
        }
    }


    /**
     * Removes a queued request that has not started yet and stores the given flags.
     */
    public static void attachmentDownloadCanceled(final Context context, final long attachmentId, final int flags)
    {
        // Removes the request only while the service is running and the attachment is not in
        // flight, so a started download is left to finish. The flags are written only for a
        // request that was dequeued, later on commandExecutor and after any start commands queued
        // before them.
        Logger2.info(TAG, "== ADS.attachmentDownloadCanceled  attId: %d  flags: %d", attachmentId, flags);

        final int type = Attachment.getStorageType(flags);
        DownloadRequest req;

        synchronized (SERVICE_LOCK)
        {
            final AttachmentDownloadService service = INSTANCE;

            // For an attachment in requestsByAttachment, req stays null and nothing is removed or
            // written.
            if (service != null && service.downloadQueue.findInProgress(attachmentId, type) == null)
            {
                req = service.downloadQueue.findRequest(attachmentId, type);

                if (req != null && !req.inProgress)
                {
                    service.dequeue(attachmentId, type);
                }
            }
            else
            {
                req = null;
            }
        }

        if (req != null && !req.inProgress)
        {
            Logger2.debug(TAG, "== ADS.attachmentDownloadCanceled  updating  attId: %d", attachmentId);

            try
            {
                new RunnableTask().executeOnExecutor(commandExecutor, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateAttachmentRecord(context, attachmentId, type, -1, flags, -1);
                    }
                });
            }
            catch (RejectedExecutionException e)
            {
                Logger2.logException(TAG, e,
                        "== ADS.attachmentDownloadCanceled caught RejectedExecutionException - updateAttachment skipped for attId: %d  flags: %d",
                        attachmentId, flags);
            }
        }

        if (req != null)
        {
            Logger2.info(TAG, "== ADS.attachmentDownloadCanceled  attId:%d inProgress:%b", attachmentId, req.inProgress);
        }
    }


    /**
     * Cancels the downloads in progress for an account.
     */
    public static void cancelInProgressDownloads(final long accountId)
    {
        // Cancels every started request of the account under SERVICE_LOCK, requeueing each with
        // background false so none is dropped. The skip-list iterator is weakly consistent, so
        // removing and re-adding during the loop is allowed. A re-added copy may be visited again,
        // but its inProgress is false and it is skipped.
        Logger2.info(TAG, "== ADS.cancelInProgressDownloads account:%d", accountId);

        synchronized (SERVICE_LOCK)
        {
            if (INSTANCE == null)
            {
                Logger2.info(TAG, "== ADS.cancelInProgressDownloads ADS is not available");
                return;
            }

            final DownloadQueue queue = INSTANCE.downloadQueue;

            Logger2.info(TAG, "== ADS.cancelInProgressDownloads downloads queued count:%d", queue.size());

            for (final DownloadRequest req : queue)
            {
                if (req.accountId == accountId && req.inProgress)
                {
                    Logger2.info(TAG, "== ADS.cancelInProgressDownloads cancel req for attId:%d", req.attachmentId);
                    queue.cancelDownload(req, false);
                }
            }
        }
    }


    /**
     * Restarts the service if it was terminated while downloads were in progress.
     */
    public static void restartIfNeeded(final Context context)
    {
        // Starts the service when no instance is registered but the token file still exists; only
        // onDestroy deletes that file.
        synchronized (SERVICE_LOCK)
        {
            if (INSTANCE == null && getTokenFile(context).exists())
            {
                NotificationHelper.startForegroundServiceSafely(context, new Intent(context, AttachmentDownloadService.class));
            }
        }
    }


    /**
     * Instance shortcut that uses appContext, so it works only after run or onStartCommand has set
     * it.
     */
    private boolean updateAttachment(final long attachmentId, final int type, final int state, final int flags,
                                     final long downloadedSize)
    {
        return updateAttachmentRecord(appContext, attachmentId, type, state, flags, downloadedSize);
    }


    /**
     * Updates the given columns of an attachment; -1 leaves a column unchanged.
     */
    private static boolean updateAttachmentRecord(final Context context, final long attachmentId, final int type,
                                                  final int state, final int flags, final long downloadedSize)
    {
        // With nothing to change, no update is issued and false is returned.
        if (state == -1 && flags == -1 && downloadedSize == -1L)
        {
            return false;
        }

        final Uri uri = ContentUris.withAppendedId(Attachment.getContentUri(type), attachmentId);
        final ContentValues values = new ContentValues();

        if (state != -1)
        {
            values.put("state", Integer.valueOf(state));
        }

        if (flags != -1)
        {
            values.put("flags", Integer.valueOf(flags));
        }

        if (downloadedSize != -1L)
        {
            values.put("downloaded_size", Long.valueOf(downloadedSize));
        }

        // True when at least one row was updated.
        return context.getContentResolver().update(uri, values, null, null) > 0;
    }


    private void clearToken()
    {
        Logger2.debug(TAG, "ADS.clearToken");
        getTokenFile(this).delete();
    }


    /**
     * createNewFile leaves an existing file in place. A failure is only logged, and the next start
     * then finds no token and skips recovery.
     */
    private void createToken()
    {
        try
        {
            getTokenFile(this).createNewFile();
        }
        catch (IOException e)
        {
            Logger2.warning(TAG, "Failed to set the attachment download service token.");
        }
    }


    // The token file exists while the service is running
    private static File getTokenFile(final Context context)
    {
        // Kept in the app's files directory, which outlives the process, so its presence at
        // startup shows that the previous run never reached onDestroy.
        return new File(context.getFilesDir(), "AttachmentDownloadsInProgress");
    }


    /**
     * Wakes the worker from its wait. If the worker is busy, the kicked flag makes it skip its
     * next wait.
     */
    private void kick()
    {
        synchronized (sleepMonitor)
        {
            Logger2.debug(TAG, "== ADS.kick  Kicking!");
            kicked = true;
            sleepMonitor.notify();
        }
    }


    /**
     * Marks the request started, both on the request and in the in-flight map. With updateState
     * set, the attachment row also moves to state 2.
     */
    private void markInProgress(final DownloadRequest req, final boolean updateState)
    {
        req.inProgress = true;
        downloadQueue.requestsByAttachment.put(new Pair<Long, Integer>(req.attachmentId, req.attachmentType), req);

        if (updateState)
        {
            // mark the attachment as being saved
            updateAttachment(req.attachmentId, req.attachmentType, 2, -1, -1L);
        }
    }


    /**
     * Removes the first queued match by id and type; the in-flight map is left unchanged.
     */
    boolean dequeue(final long attachmentId, final int type)
    {
        final DownloadRequest req = downloadQueue.findRequest(attachmentId, type);

        if (req != null)
        {
            Logger2.debug(TAG, "== ADS.dequeue  attId: %d", attachmentId);
            downloadQueue.remove(req);
            return true;
        }

        return false;
    }


    /**
     * Gives accounts time to appear after startup, for up to 20 rounds. In each round the first
     * missing account causes a one second sleep and a new round. Example: an account that appears
     * after about 3 seconds costs three sleeping rounds, and the fourth round finds it. An
     * interrupt ends the wait early, and neither outcome reports an error.
     */
    protected void waitForAccounts(final List<? extends Attachment> attachments)
    {
        try
        {
            final Set<Long> accountIds = new HashSet<Long>();

            for (final Attachment attachment : attachments)
            {
                accountIds.add(attachment.accountId);
            }

            final int maxTries = 20;


            int counter = 0;

            boolean exists = false;

            // exists becomes true only after a round in which every account was found, because a
            // missing account breaks out with exists false.
            while (!exists && (counter < maxTries))
            {
                ++counter;

                for (final Long accountId : accountIds)
                {
                    Account acct = Account.restoreAccount(appContext, accountId);

                    if (acct == null)
                    {
                        exists = false;
                        // wait a second and retry
                        Thread.sleep(1000);
                        break;
                    }
                    else
                    {
                        exists = true;
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // stop waiting
        }
    }


    /**
     * Worker thread body. If a token file survives from an earlier run, it requeues the unfinished
     * downloads; then it writes the token and loops over connectivity wait, queue pass and sleep
     * until stopped is set.
     */
    @Override
    public void run()
    {
        appContext = this;
        connectivityWaiter = new ConnectivityWaiter(this, TAG);
        accountHelper = new AccountHelper(this);


        // If the token file exists, the service was terminated abruptly; requeue the pending downloads
        File tokenFile = getTokenFile(this);

        if (tokenFile.exists())
        {
            final List<Attachment> attList = new ArrayList<Attachment>();
            // 22 equals 0x16, the same download bits that updateAttachmentAndMessage clears, so
            // these are attachments whose flags no finished download has cleared.
            attList.addAll(MessageAttachmentValue.getByFlags(appContext, 22));
            attList.addAll(EventAttachment.findByFlags(appContext, 22));

            final int pendingCount = attList.size();

            if (pendingCount > 0)
            {
                Logger2.info(TAG, "== ADS.run  initial attachment download count: %d", pendingCount);

                // The accounts are waited for before requeueing, because addOrUpdateRequest reads
                // account flags and capabilities.
                waitForAccounts(attList);


                // One exception stops the rest of the list from being requeued, and it is only
                // logged.
                try
                {
                    for (final Attachment attachment : attList)
                    {
                        downloadQueue.addOrUpdateRequest(this, attachment);
                    }
                }
                catch (Exception e)
                {
                    Logger2.logException(TAG, e, e.getMessage());
                }

            }
        }

        // the token stays until onDestroy clears it
        Logger2.debug(TAG, "== ADS.run  persisting Token");

        createToken();


        while (!stopped)
        {
            // check (synchronously) for connectivity
            final ConnectivityWaiter waiter = connectivityWaiter;

            if (waiter != null)
            {
                Logger2.debug(TAG, "== ADS.run  before waitForConnectivity");
                waiter.waitForConnectivity();
                Logger2.debug(TAG, "== ADS.run  after waitForConnectivity");
            }

            // Checked again after the connectivity wait, which may be long, so that onDestroy
            // stops the loop before another pass.
            if (stopped)
            {
                break;
            }

            Logger2.debug(TAG, "== ADS.run  before processQueue");

            downloadQueue.processQueue();

            Logger2.debug(TAG, "== ADS.run  after processQueue");


            synchronized (sleepMonitor)
            {
                try
                {
                    // kicked is read and cleared under the same monitor kick() uses to set it, so
                    // no wake-up is lost between the pass and the wait.
                    if (!kicked)
                    {
                        Logger2.debug(TAG, "== ADS.run  going to sleep");

                        // sleep for up to 30 minutes or until kicked
                        sleepMonitor.wait(1800000L);
                        Logger2.debug(TAG, "== ADS.run  waking up from sleep");
                    }
                    else
                    {
                        Logger2.debug(TAG, "== ADS.run  NOT going to sleep, already kicked!");
                    }
                }
                catch (InterruptedException ignore)
                {
                    // This is okay; we'll just retry whatever we were doing.
                }

                kicked = false;
            }
        }

        final ConnectivityWaiter waiter = connectivityWaiter;

        if (waiter != null)
        {
            // Clean up so we don't leak
            waiter.unregisterCallbacks();
        }
    }


    void enqueue(final Attachment att)
    {
        downloadQueue.addOrUpdateRequest(this, att);
    }


    /**
     * Starts the foreground notification through NotificationHelper; both onCreate and every
     * onStartCommand call it.
     */
    protected void initializeLogging()
    {
        NotificationHelper.startForegroundNotification(this);
    }


    @Override
    public void onCreate()
    {
        initializeLogging();

        // The worker runs run(), so recovery, connectivity waits and queue passes all happen off
        // the main thread.
        new Thread(this, "AttachmentDownloadService").start();
    }


    @Override
    public void onDestroy()
    {
        // Set first, so the worker sees it when the kick below wakes it.
        stopped = true;

        synchronized (SERVICE_LOCK)
        {
            if (INSTANCE != null)
            {
                // kick the BG thread so that it stops ASAP
                kick();
                clearToken();
                // Cleared only while still set, under the lock that the static helpers hold while
                // they use the instance.
                INSTANCE = null;
            }
        }

        final ConnectivityWaiter waiter = connectivityWaiter;

        if (waiter != null)
        {
            // connectivityWaiter is set to null afterwards, so the worker's next read finds no
            // waiter.
            waiter.unregisterCallbacks();
            connectivityWaiter.destroy();
            connectivityWaiter = null;
        }
    }


    /**
     * Each start is posted to a single-threaded executor, so it is handled off the main thread.
     * When no instance is registered and the token exists, the command first goes through recovery
     * on startupExecutor; otherwise it goes straight to doStart on commandExecutor. START_STICKY
     * asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        initializeLogging();

        appContext = this;

        Logger2.debug(TAG, "== ADS.onStartCommand  flags: %d  startId: %d", flags, startId);

        synchronized (SERVICE_LOCK)
        {
            if (INSTANCE == null && getTokenFile(this).exists())
            {
                try
                {
                    new RunnableTask().executeOnExecutor(startupExecutor, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            recoverFromAbruptTermination(AttachmentDownloadService.this, intent);
                        }
                    });
                }

                catch (RejectedExecutionException e)
                {
                    Logger2.logException(TAG, e,
                            "== ADS.onStartCommand caught RejectedExecutionException when trying to recover from an abrupt termination  intent: %s  flags: %d  startId: %d",
                            intent.toUri(0).toString(), flags, startId);
                }
            }
            else
            {
                long attachmentId = -1;

                // The attachment id is read only for the log line.
                if (intent != null && intent.hasExtra("com.garrobex.email.AttachmentDownloadService.attachment"))
                {
                    attachmentId = ((Attachment) intent.getParcelableExtra("com.garrobex.email.AttachmentDownloadService.attachment")).id;
                }

                try
                {
                    Logger2.info(TAG,
                            "== ADS.onStartCommand  flags: %d  startId: %d  queuing intent attId: %d", flags, startId, attachmentId);

                    new RunnableTask().executeOnExecutor(commandExecutor, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doStart(intent);
                        }
                    });
                }
                catch (RejectedExecutionException e)
                {
                    Logger2.logException(TAG, e,
                            "== ADS.onStartCommand caught RejectedExecutionException when trying to start the AttachmentDownloadService  intent: %s  flags: %d  startId: %d  attId: %d",
                            intent.toUri(0).toString(), flags, startId, attachmentId);
                }
            }
        }

        return START_STICKY;
    }


    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }


    /**
     * Runs on startupExecutor. If no instance is registered, it resets rows left in state 2 to
     * state 0 in one attachment table, chosen by the intent's type extra or 1, then calls doStart.
     * doStart runs even if the update throws.
     */
    private void recoverFromAbruptTermination(final Context context, final Intent intent)
    {
        synchronized (SERVICE_LOCK)
        {
            // Only when the service is not running: reset downloads left in the saving state
            if ((AttachmentDownloadService.INSTANCE == null))
            {
                final int attPath =
                        (intent == null) ? 1 : intent.getIntExtra("com.garrobex.email.AttachmentDownloadService.calendar_attachment", 1);

                try
                {
                    final ContentValues cv = new ContentValues();

                    final Uri uri = Attachment.getContentUri(attPath);

                    cv.put("state", Integer.valueOf(0));
                    // Example: three rows left saving by a killed process become state 0, and
                    // count is 3.
                    int count = context.getContentResolver().update(uri, cv, "state=?", new String[]{String.valueOf(2)});

                    Logger2.info(TAG, "== ADS.rADIC Processed %d orphaned attachment download(s) during integrity check after abrupt termination", count);
                }
                finally
                {
                    doStart(intent);
                }
            }
            else
            {
                doStart(intent);
            }
        }
    }


    /**
     * Registers this instance if none is set, then handles at most one action: an attachment extra
     * goes to addOrUpdateRequest, otherwise a wifi_connected extra triggers a queue pass. A null
     * intent, which a sticky restart can deliver, only registers the instance.
     */
    private void doStart(final Intent intent)
    {
        // Register this instance as the running service
        synchronized (SERVICE_LOCK)
        {
            if (INSTANCE == null)
            {
                INSTANCE = this;
            }
        }

        if (intent != null)
        {
            if (intent.hasExtra("com.garrobex.email.AttachmentDownloadService.attachment"))
            {
                final Attachment attachment = (Attachment) intent.getParcelableExtra("com.garrobex.email.AttachmentDownloadService.attachment");
                Logger2.debug(TAG, "== ADS.doStart  intent has attId: %d", attachment.id);

                enqueue(attachment);
            }
            // Wi-Fi became available
            else if (intent.hasExtra("com.garrobex.email.AttachmentDownloadService.wifi_connected"))
            {
                downloadQueue.onWifiRestored();
            }
        }
    }


    /**
     * Returns the logical priority of the attachment
     */
    protected static int getPriority(final Attachment att)
    {
        // Checks the bits from most to least urgent, so the first set bit wins. Example: flags
        // 0x16 give 3 even though the outgoing and background bits are set; 0x30 gives 1, and 0x10
        // alone gives 0.
        final int flags = att.flags;

        // Foreground request
        if ((flags & 2) != 0)
        {
            return 3;
        }

        // Outgoing attachment
        else if ((flags & 4) != 0)
        {
            return 2;
        }

        // Background download, higher when allowed over the mobile network
        else if ((flags & 0x10) != 0)
        {
            return ((flags & 0x20) == 0) ? 0 : 1;
        }


        // Not requested
        return -1;
    }


    /**
     * Posts to the main looper, because a toast needs a thread with a looper and the callers run
     * on worker threads.
     */
    private static void showEmptyToast(final Context context)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final Toast toast = Toast.makeText(context, context.getString(StringIds.attachment_empty), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }


    /**
     * Uses the same main-thread posting as showEmptyToast, with the download-failed text.
     */
    private static void showFailureToast(final Context context)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final Toast toast = Toast.makeText(context, context.getString(StringIds.attachment_download_failed), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
