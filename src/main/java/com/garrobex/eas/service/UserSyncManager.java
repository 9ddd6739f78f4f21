/*
 * Keeps one AccountSyncThread per Android account name and routes sync requests, interrupts and
 * stops to it. startOrQueueSync loads the account, applies any pending policy mark and optionally
 * wipes the account's content. It then either hands the request to the running thread or starts a
 * new one, and the first thread also starts the sync adapter service in the foreground. Threads
 * report back through onComplete, which removes a map entry only if it still belongs to the
 * reporting thread. The thread map and the pending-policy list are read and changed only while
 * holding lock.
 */
package com.garrobex.eas.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.account.setup.AccountHelper;
import app.common.Logger2;
import app.common.NotificationHelper;
import app.torrarel.EasAccountHelper;

import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceCallback;

import email.config.AccountConfig;

import sync.SyncCompleteListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserSyncManager implements SyncCompleteListener
{
    /**
     * Keyed by android.accounts.Account.name; the String parameters of interruptUser and
     * stopUserSync are looked up against these same keys.
     */
    private final Map<String, AccountSyncThread> userThreads = new HashMap<>();
    private final Object lock = new Object();
    // Logins of accounts whose policy has not been accepted yet
    private final ArrayList<String> policyPending = new ArrayList<>();

    // Removes the account's thread from the list if it is the one that completed.
    @Override
    public void onComplete(android.accounts.Account account, long threadId)
    {
        String accountEmail = Logger2.redact("EAS", account.name);
        Logger2.info("EAS", "onComplete call for account: %s", accountEmail);
        synchronized (lock) {
            AccountSyncThread thread = userThreads.get(account.name);
            // The thread ID check matters after a wipe. The old thread is replaced under the same
            // name, and its later onComplete must not remove the new thread.
            if (thread != null && threadId == thread.getId()) {
                userThreads.remove(account.name);
                Logger2.info(
                    "EAS",
                    "Account %s associated with thread %d removed from list",
                    accountEmail,
                    threadId);
            }
        }
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args)
    {
        ArrayList<AccountSyncThread> threads;
        synchronized (lock) {
            // Threads are copied under the lock and dumped outside it, so dumpState never runs
            // while lock is held.
            threads = new ArrayList<>(userThreads.values());
        }
        writer.println("Active users: " + threads.size());
        for (AccountSyncThread thread: threads) {
            writer.println();
            writer.println("Thread: " + thread.getName());
            thread.dumpState(fd, writer, args);
        }
    }

    void interruptUser(String userEmailAddress)
    {
        synchronized (lock) {
            String accountEmailAddress = userEmailAddress;
            if (!userThreads.containsKey(accountEmailAddress)) {
                return;
            }
            Logger2.info("EAS", "Interrupting user");
            AccountSyncThread thread = userThreads.get(accountEmailAddress);
            // Nothing happens when the address has no thread, such as a wakeup arriving after
            // stopUserSync.
            thread.wakeOrInterrupt();
        }
    }

    /*
     * Passes the sync request to the account's thread, starting the thread if it isn't running.
     */
    public void startOrQueueSync(Context context,
        android.accounts.Account account,
        Bundle aSyncExtras,
        EmailServiceCallback callback)
    {
        synchronized (lock) {
            com.garrobex.email.provider.contract.Account ga =
                EasAccountHelper.loadAccount(account, context);
            // Accounts that can't be loaded, or that have no receive HostAuth, are dropped with
            // only a log entry, and the callback is never invoked.
            if (ga == null) {
                Logger2.error(
                    "EAS",
                    "Unable to load BlackBerry account %s",
                    account.hashCode());
                return;
            }
            HostAuth hostAuth = ga.getHostAuthRecv(context);
            if (hostAuth == null) {
                Logger2.error("EAS", "Unable to load HostAuth for account %s", ga.id);
                return;
            }

            // This runs before the request reaches a thread, so the "user_needs_policy" extra
            // travels with this sync request.
            flagPolicyRequired(hostAuth, aSyncExtras, ga.id);

            boolean resetFolderSyncState = aSyncExtras.getBoolean(
                "__reset_folder_sync_state__",
                false);
            // The reset flag is removed so the thread receiving these extras does not see it; the
            // wipe is handled here instead.
            aSyncExtras.remove("__reset_folder_sync_state__");

            AccountSyncThread thread = userThreads.get(account.name);

            if (thread != null) {
                if (resetFolderSyncState) {
                    Logger2.info(
                        "EAS",
                        "Stopping thread for account %s wipe requested.",
                        ga.id);
                    // The old thread is stopped and unmapped before the wipe, and a fresh thread
                    // is started afterwards with the same extras and callback.
                    thread.stopSync();
                    userThreads.remove(account.name);
                    EasAccountHelper.wipeAccountContent(
                        context,
                        ga,
                        "com.garrobex.eas");
                    startUserThread(context, ga, account, aSyncExtras, callback);
                } else {
                    // thread is already running. Just pass sync
                    // request to syncthread.
                    Logger2.info(
                        "EAS",
                        "Queue sync request event for account %s (thread alive:%b)",
                        ga.id,
                        thread.isAlive());
                    thread.requestSync(aSyncExtras, callback);
                }
            } else {
                // The foreground service is started only for the first thread, while the map is
                // still empty.
                if (userThreads.isEmpty()) {
                    Intent syncService = new Intent(context, EmailSyncAdapterService.class);
                    syncService.setAction("com.garrobex.email.EAS_START");
                    NotificationHelper.startForegroundServiceSafely(context, syncService);
                }
                if (resetFolderSyncState) {
                    EasAccountHelper.wipeAccountContent(
                        context,
                        ga,
                        "com.garrobex.eas");
                }
                startUserThread(context, ga, account, aSyncExtras, callback);
            }
        }
    }

    public void startUserThreads(Context context)
    {
        synchronized (lock) {
            // This only runs when no threads exist, so a repeat call while syncs are active does
            // nothing. The nested startOrQueueSync calls take the same lock again, which Java
            // monitors allow for the owning thread.
            if (userThreads.isEmpty()) {
                Logger2.info("EAS", "Starting user threads");
                android.accounts.Account[] accounts = AccountHelper.getAccountsByFeature(
                    context,
                    "com.garrobex.eas");
                for (android.accounts.Account account: accounts) {
                    // Each account starts with empty extras and no callback.
                    startOrQueueSync(context, account, new Bundle(), null);
                }
            }
        }
    }

    public void stopAllUserSyncs()
    {
        synchronized (lock) {
            // The keys are copied first because stopUserSync removes entries from the map.
            ArrayList<String> userEmailAddress = new ArrayList<>(userThreads.keySet());
            for (String emailAddress: userEmailAddress) {
                stopUserSync(emailAddress);
            }
        }
    }

    public void stopUserSync(String userEmailAddress)
    {
        String accountEmail = Logger2.redact("EAS", userEmailAddress);
        Logger2.info("EAS", "stopUserSync call for account: %s", accountEmail);
        synchronized (lock) {
            if (userThreads.containsKey(userEmailAddress)) {
                try {
                    AccountSyncThread thread = userThreads.get(userEmailAddress);
                    // If stopSync throws, the entry stays in the map and only a log line records
                    // the failure.
                    thread.stopSync();
                    userThreads.remove(userEmailAddress);
                    Logger2.info("EAS", "Account %s removed from list", accountEmail);
                } catch (Exception e) {
                    Logger2.info(
                        "EAS",
                        "Unable to stop the user thread for account %s",
                        accountEmail);
                }
            }
        }
    }

    public void markPolicyRequired(String userEmailAddress)
    {
        synchronized (lock) {
            // Duplicates are ignored, so one flagged sync clears the mark however many times it
            // was set.
            if (!policyPending.contains(userEmailAddress)) {
                policyPending.add(userEmailAddress);
            }
        }
    }

    public boolean hasActiveUsers()
    {
        synchronized (lock) {
            if (userThreads.isEmpty()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Called when performing a sync. If the account's login is marked as needing policy, this
     * flags it in the sync extras and clears the mark.
     *
     * @param ha HostAuth from the account we want to sync
     * @param syncExtras from the ContentResolver sync engine.
     * @param accountId id of the account, for logging
     */
    private void flagPolicyRequired(HostAuth ha, Bundle syncExtras, long accountId)
    {
        // With null extras the mark is kept for a later sync.
        if (ha.login != null && policyPending.contains(ha.login)) {
            if (syncExtras != null) {
                Logger2.info(
                    "EAS",
                    "Policy has not been accepted for account %s",
                    accountId);
                syncExtras.putBoolean("user_needs_policy", true);
                policyPending.remove(ha.login);
            }
        }
    }

    private void startUserThread(Context context,
        Account eaAccount,
        android.accounts.Account account,
        Bundle aSyncExtras,
        EmailServiceCallback callback)
    {
        Logger2.info("EAS", "Starting thread for account %s", eaAccount.id);
        // The thread is started and given its first request before it is mapped. Callers hold lock
        // throughout, so no other caller sees the account between these steps.
        AccountSyncThread thread = new AccountSyncThread(
            this,
            new AccountConfig(eaAccount, account, context));
        thread.start();
        thread.requestSync(aSyncExtras, callback);
        userThreads.put(account.name, thread);
    }

}
