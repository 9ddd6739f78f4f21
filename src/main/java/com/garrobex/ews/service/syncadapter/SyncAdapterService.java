/*
 * Bound service for EWS that runs in the foreground. It hands out the email sync adapter's binder,
 * or the EWS service binder for one intent action. Static arrays keyed by account id hold one
 * AccountSyncer per account, its last ten errors and the folders being synced. Together with the
 * push registry, they feed the dump output. Static methods that change these arrays synchronize on
 * the class, and dump takes the same lock. On start, runtime permissions are checked, and the
 * service stops itself if any are missing.
 */
package com.garrobex.ews.service.syncadapter;

import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.LongSparseArray;
import android.util.LruCache;

import common.AppLogger;
import app.common.NotificationHelper;
import common.PendingIntentFlags;

import app.push.PushManager;
import app.push.PushThread;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.pimbase.service.SyncAdapterServiceBase;

import ews.FormatUtils;
import ews.sync.AccountSyncer;

import folder.util.FolderUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;

public class SyncAdapterService extends SyncAdapterServiceBase {
    /**
     * One engine per account id, created lazily by getEngine; nothing in this class removes
     * entries.
     */
    private static final LongSparseArray<AccountSyncer> engines = new LongSparseArray<>();
    /**
     * Shared with ConnectivityListener, which pauses and resumes it, and with EwsServiceBinder,
     * which stops push. dump reads its push threads by email address.
     */
    private static final PushManager statusRegistry = new PushManager();
    /**
     * Per-account LruCache keyed by error timestamp; a second error with the same timestamp
     * replaces the first one's message.
     */
    private static final LongSparseArray<LruCache<Long, String>> accountErrors = new LongSparseArray<>();
    /**
     * Per account, maps a folder id to the folder's type name.
     */
    private static final LongSparseArray<LongSparseArray<String>> syncingFolders = new LongSparseArray<>();
    /**
     * Guards only the lazy creation of this instance's sync adapter; the static arrays use the
     * class lock instead.
     */
    private static final Object lock = new Object();

    /**
     * Cleared in onDestroy, so the next getSyncAdapter call builds a new adapter.
     */
    private AbstractThreadedSyncAdapter syncAdapter = null;
    /**
     * One binder per service instance; attachContext points it at this service on each EWS bind.
     */
    private final EwsServiceBinder binder = new EwsServiceBinder();

    public static synchronized void putAccountError(long accountId, String message, long timestamp) {
        LruCache<Long, String> errors = accountErrors.get(accountId);
        if (errors == null) {
            // keep last 10 errors
            errors = new LruCache<>(10);
            accountErrors.put(accountId, errors);
        }

        errors.put(timestamp, message);
    }

    public static synchronized void putSyncingFolder(long accountId, FolderValue folder) {
        LongSparseArray<String> folderArray = syncingFolders.get(accountId);
        if (folderArray == null) {
            folderArray = new LongSparseArray<>();
            syncingFolders.put(accountId, folderArray);
        }

        // Re-adding a folder id overwrites its type name; entries are never removed here.
        folderArray.put(folder.id, FolderUtils.getFolderTypeName(folder.type));
    }

    private void dumpAccountErrors(PrintWriter writer, long accountId) {
        LruCache<Long, String> cache = accountErrors.get(accountId);
        if (cache == null || cache.size() <= 0) {
            return;
        }
        
        writer.println("Last 10 account errors:");
        // snapshot copies the cache, ordered from least to most recently used, so the output is
        // not guaranteed to be in time order.
        for (Map.Entry<Long, String> e : cache.snapshot().entrySet()) {
            writer.println("    " + FormatUtils.formatTime(e.getKey()) + " : " + e.getValue());
        }
        writer.println();
    }

    private void dumpSyncingFolders(PrintWriter writer, long accountId) {
        LongSparseArray<String> folders = syncingFolders.get(accountId);
        if (folders == null || folders.size() <= 0) {
            return;
        }

        writer.println("Syncing folders:");
        int foldersCount = folders.size();
        for (int i=0; i<foldersCount; i++) {
            long folderId = folders.keyAt(i);
            String folderName = folders.get(folderId);
            writer.println("    " + folderName + " (" + folderId + ")");
        }
        writer.println();
    }

    /**
     * Package-private accessor used by ConnectivityListener and EwsServiceBinder.
     */
    static PushManager getStatusRegistry() {
        return statusRegistry;
    }

    public static synchronized AccountSyncer getEngine(Account account, android.accounts.Account syncAccount, Context context) {
        AccountSyncer engine = engines.get(account.id);
        // Creation happens under the class lock, so two threads syncing the same account id get
        // the same engine.
        if (engine == null) {
            AppLogger.debug("EWS", "Create new engine for account:%d", account.id);
            engine = new AccountSyncer(account, syncAccount, context);
            engines.put(account.id, engine);
        }

        return engine;
    }

    @Override
    public AbstractThreadedSyncAdapter getSyncAdapter() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new EmailSyncAdapterService2(this);
            }
        }
        return syncAdapter;
    }

    /**
     * Static, so it is set by the first onCreate only and keeps that first service as its context.
     */
    static ConnectivityListener connectivityListener;

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        synchronized (SyncAdapterService.class) {
            writer.println("EWS sync service information:");
            writer.println("Active accounts: " + engines.size());
            if (engines.size() > 0) {
                int enginesCount = engines.size();
                for (int i = 0; i < enginesCount; i++) {
                    AccountSyncer engine = engines.valueAt(i);
                    if (engine == null)
                        continue;
                    Account account = engine.getAccount();
                    writer.println("**************************************************");
                    engine.dump(writer);
                    writer.println();
                    dumpSyncingFolders(writer, account.id);
                    dumpAccountErrors(writer, account.id);
                    // Push threads are looked up by email address, not by account id.
                    final PushThread pushThread = statusRegistry.pushThreads.get(account.emailAddress);
                    if (pushThread != null) {
                        pushThread.dump(writer);
                    }
                    writer.println("**************************************************");
                    writer.println();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The action match ignores case. Any other action, including a null one, gets the sync
        // adapter's binder.
        if ("com.garrobex.email.EWS_INTENT".equalsIgnoreCase(intent.getAction())) {
            binder.attachContext(this);
            return binder;
        }
        return getSyncAdapter().getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground is started at creation; onStartCommand starts it again when permissions are
        // granted.
        NotificationHelper.startForegroundNotification(this);
        EmailContent.initialize(this);
        if (connectivityListener == null)
            connectivityListener = new ConnectivityListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        syncAdapter = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.verbose("EWS", "%s::onStartCommand(), intent:%s", getClass().getName(), intent != null ? intent.toString() : "");
        // When the intent is null, a new explicit intent for this class is used, so the pending
        // intent always has a target.
        Intent flagIntent = intent != null ? intent : new Intent(this, this.getClass());
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, flagIntent, PendingIntentFlags.getFlags(0));
        ConciergeManager cm = ConciergeManager.getInstance();
        // The pending intent and the intent are handed to the permission check; foreground
        // continues only if every permission is granted.
        if (cm.checkPermissionsWithIntent(this, pendingIntent, flagIntent).getAllGranted()) {
            NotificationHelper.startForegroundNotification(this);
        } else {
            AppLogger.warn("EWS", "Missing runtime permissions, stopping service");
            // stopSelf(startId) stops the service only if this is the latest start request;
            // super.onStartCommand still runs, and its value is returned.
            stopSelf(startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
