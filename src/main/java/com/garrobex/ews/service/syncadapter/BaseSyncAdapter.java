/*
 * Runs one Android sync request for an account and authority, and is shared by data-type adapters
 * that differ only in a sync type number, a name and how they detect pending local changes.
 * performSync sorts the request by its extras, starts SyncAdapterService in the foreground, loads
 * the provider account and hands the work to an AccountSyncer engine from SyncAdapterService. When
 * the engine reports SYNC_COMPLETE, schedulePeriodicSync either schedules a periodic job and stops
 * push, or starts push, depending on the account's sync interval. onPerformSync wraps the whole
 * flow so that exceptions are logged and never reach the sync framework.
 */
package com.garrobex.ews.service.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import ews.auth.EwsAuthCallback;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import app.common.Logger2;
import app.common.NotificationHelper;
import ews.sync.AccountSyncer;
import app.torrarel.EasAccountHelper;
import app.push.PushManager;
import app.account.setup.MessageStore;
import ews.SyncHelper;

import java.util.concurrent.TimeUnit;

public class BaseSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Static, so one sequence is shared by every adapter instance; it starts at 1 and only tags
     * the start and end log lines of a request.
     */
    private static int syncRequestCount = 1;

    final Context context;

    private final String adapterName;

    /**
     * Passed unchanged to engine.startSync; the subclasses pass 46 for Notes and 43 for Tasks.
     */
    private final int syncType;

    BaseSyncAdapter(Context context, int syncType, String dataClasName) {
        // The true argument is the framework's autoInitialize flag, so an account whose syncable
        // state is unknown is made syncable automatically.
        super(context, true);
        this.context = context;
        this.syncType = syncType;
        this.adapterName = dataClasName;
    }

    /**
     * Subclasses override this to report pending local changes; with this default, no request
     * counts as an upsync.
     */
    boolean isSyncEnabled(Account account) {
        return false;
    }

    /**
     * A request is user-initiated if the manual flag or any of the custom flags is true;
     * "ResolveRecipientsCertificates" counts when the key is merely present, whatever its value.
     */
    static boolean isUserInitiated(Bundle extras) {
        return extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)
                || extras.containsKey("ResolveRecipientsCertificates")
                || extras.getBoolean("__MESSAGE_BODY_DOWNLOAD__", false)
                || extras.getBoolean("__emptyFolder__", false)
                || extras.getBoolean("__folderCRUD__", false);
    }

    private void performSync(Account account, Bundle extras, String authority,
            SyncResult syncResult) {
        // Post-increment: this request gets the current value and the next one gets one more.
        int syncId = syncRequestCount++;
        boolean expedited = extras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
        boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        boolean userInitiated = isUserInitiated(extras);
        boolean uiRefresh = extras.getBoolean("__ui_refresh__", false);
        boolean isUpsyncRequired = isSyncEnabled(account);
        // Periodic means the framework passed no extras and nothing local is waiting; an empty
        // bundle while isSyncEnabled returns true counts as an upsync instead.
        boolean isPeriodic = extras.isEmpty() && !isUpsyncRequired;
        boolean isRescheduled = extras.getBoolean("__rescheduled__", false);

        Logger2.info("EWS", "Sync request for %s periodic:%b upload:%b user:%b"
                        + " upSync:%b expedited:%b rescheduled:%b [id: %d]", adapterName,
                isPeriodic, upload, userInitiated, isUpsyncRequired, expedited, isRescheduled,
                syncId);
        Logger2.verbose("EWS", "Sync extras: %s", extras);

        Logger2.trace("EWS", "Making sure SyncAdapterService started");

        // The service is started before any account work, even for requests that later turn out to
        // have nothing to do.
        Intent serviceIntent = new Intent(context, SyncAdapterService.class);
        serviceIntent.setAction("com.garrobex.email.EWS_START");
        NotificationHelper.startForegroundServiceSafely(context, serviceIntent);

        // Only these four kinds of request do work; a bundle holding just "__rescheduled__" or
        // "__ui_refresh__" is non-empty, so it is not periodic and falls to the debug branch.
        if (userInitiated || upload || isUpsyncRequired || isPeriodic) {
            com.garrobex.email.provider.contract.Account providerAccount =
                    EasAccountHelper.loadAccount(account, context);
            // The account may have gone from the provider; the request returns without calling the
            // engine or touching syncResult.
            if (providerAccount == null) {
                Logger2.warn("EWS",
                                "Skipping %s sync, account not available", adapterName);
                return;
            }

            if (uiRefresh) {
                Logger2.info("EWS",
                        "User selected send/receive clearing send errors");
                MessageStore.clearSendErrorState(context, providerAccount.id);
            }

            // Create main controller engine
            final AccountSyncer engine = SyncAdapterService
                    .getEngine(providerAccount, account, context);

            // A periodic request starts a sync only when this authority is the account's syncable
            // provider, and it always passes false for upsync. A rescheduled request skips
            // startSync but still calls performAccountSync below.
            if (isPeriodic) {
                // only sync periodic sync is the provider sync is set
                if (TextUtils.equals(app.account.setup.SyncHelper.getSyncableProvider(account), authority)) {
                    engine.startSync(syncType, adapterName, extras, upload, false, authority);
                }
            } else if (!isRescheduled) {
                engine.startSync(syncType, adapterName, extras, upload, isUpsyncRequired, authority);
            }

            AccountSyncer.SyncStatus status =
                    engine.performAccountSync(adapterName, syncResult, expedited);
            // Schedules and push change only after a complete sync; any other status leaves them
            // as they were.
            if (status == AccountSyncer.SyncStatus.SYNC_COMPLETE) {
                schedulePeriodicSync(account, providerAccount, authority, extras,
                        engine.getCertificateHelper());
            }
        } else {
            Logger2.debug("EWS",
                            "Sync for %s with nothing to do", adapterName);
        }

        Logger2.info("EWS", "Sync request for %s done. [id: %d]", adapterName,
                syncId);
    }

    private void schedulePeriodicSync(Account account,
            com.garrobex.email.provider.contract.Account providerAccount,
            String authority, Bundle extras, EwsAuthCallback authCallback) {
        // Locking on the class keeps scheduling and push changes from different adapter instances
        // and threads from interleaving.
        synchronized (BaseSyncAdapter.class) {
            // wait for initial sync to complete.
            if (!SyncHelper.isInitialSyncComplete(context, providerAccount.id)) {
                Logger2.info("EWS", "Initial sync in progress don't enable"
                        + " periodic or push syncs yet");
                return;
            }

            PushManager pushMgr = SyncAdapterService.getStatusRegistry();
            // syncInterval is in minutes; 15, for example, becomes 900 seconds for the job. The
            // value -2 selects push, and 0, -1 and any other value change nothing.
            if (providerAccount.syncInterval > 0) {
                Bundle syncBundle = new Bundle();
                syncBundle.putBoolean("__periodoc__", true);
                long intervalSeconds = TimeUnit.MINUTES.toSeconds(providerAccount.syncInterval);
                int jobId = DozeAccountSyncHelper.scheduleAccountSyncJob(account, authority,
                        syncBundle, intervalSeconds, MessageStore.getSyncComponentName(authority),
                        true, true, context);
                // A negative job id is logged as not added; push is stopped either way.
                Logger2.info("EWS",
                        "Add periodic '%s' sync for account:%d added:%s interval:%d(mins)",
                        adapterName, providerAccount.id, jobId < 0 ? "false" : "true",
                        providerAccount.syncInterval);
                // if periodic disable the push
                pushMgr.stopPush(providerAccount.id, account.name);
            } else if (providerAccount.syncInterval == -2) {
                // Push folders are refreshed first, and only when the request asked for folder
                // sync and the account is delegated.
                if (extras.getBoolean("__enableFolderSync__", false)
                        && providerAccount.isDelegated()) {
                    pushMgr.refreshPushFolders(providerAccount);
                }
                pushMgr.startPush(context, account, providerAccount, authCallback);
            }
        }
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Catches every Exception, so a failed sync is only logged and this catch does not record
        // the error in syncResult.
        try {
            performSync(account, extras, authority, syncResult);
        } catch(Exception e) {
            Logger2.error("EWS", e, "Error performing sync");
        }
    }

    @Override
    public void onSyncCanceled() {
        // Only logs, then leaves cancellation to the framework.
        Logger2.info("EWS", "onSyncCanceled");
        super.onSyncCanceled();
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        // Same as the no-argument form, for cancelling the sync running on a given thread.
        Logger2.info("EWS", "onSyncCanceled");
        super.onSyncCanceled(thread);
    }
}
