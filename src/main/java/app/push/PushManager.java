package app.push;

import android.content.Context;
import android.content.Intent;

import app.common.NotificationHelper;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.ews.service.syncadapter.SyncAdapterService;

import ews.auth.EwsAuthCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps at most one PushThread per account name; every access to pushThreads here is made while
 * holding lock.
 */
public class PushManager {

    public final Map<String, PushThread> pushThreads;
    private final Object lock;

    public PushManager() {
        this.pushThreads = new HashMap<>();
        lock = new Object();
    }

    /**
     * Only aborts each thread's current request; the threads stay registered and keep looping.
     */
    public void pauseAll() {
        synchronized (lock) {
            for (PushThread thread : pushThreads.values()) {
                thread.abortRequest();
            }
        }
    }

    /**
     * Clears each thread's error count and wakes any thread waiting out a retry delay.
     */
    public void resumeAll() {
        synchronized (lock) {
            for (PushThread thread : pushThreads.values()) {
                thread.resetErrors();
            }
        }
    }

    /**
     * Let the Push thread for this account know that the folders should be refreshed.
     *
     * @param account The account whose push folders should be refreshed.
     */
    public void refreshPushFolders(Account account) {
        Logger2.info("EWS", "Force a refresh of the push folders for account:%d", account.id);
        synchronized (lock) {
            // The lookup uses emailAddress while startPush and stopPush use the Android account
            // name, so a thread is found only when the two match.
            if (pushThreads.containsKey(account.emailAddress)) {
                PushThread thread = pushThreads.get(account.emailAddress);
                if (thread != null) {
                    thread.requestFolderRefresh();
                }
            }
        }
    }

    /**
     * Starts a new push listening thread for the specified account
     *
     * @param context    The current application context.
     * @param account    The user account to be used with this thread.
     * @param eAccount   The exchange account to be use
     * @param authHelper The Authentication callback helper
     **/
    public void startPush(Context context, android.accounts.Account account, Account eAccount,
                          EwsAuthCallback authHelper) {
        synchronized (lock) {
            PushThread thread = pushThreads.get(account.name);
            if (thread != null) {
                Logger2.debug("EWS", "Push sync for account:%d running:%b alive:%b",
                        eAccount.id, thread.isRunning(), thread.isAlive());

                // A thread that has stopped running or has exited is dropped and replaced below.
                if (thread.isRunning() && thread.isAlive()) {
                    return;
                } else {
                    pushThreads.remove(account.name);
                }
            }

            // The service start is requested only when no other push thread is registered,
            // including after a stale entry was just removed.
            if (pushThreads.isEmpty()){
                Intent pushIntent = new Intent(context, SyncAdapterService.class);
                pushIntent.setAction("com.garrobex.email.EWS_START");
                NotificationHelper.startForegroundServiceSafely(context, pushIntent);
            }

            Logger2.info("EWS", "Starting push sync for account:%d", eAccount.id);

            thread = new PushThread(context, eAccount, account, authHelper);
            thread.start();
            pushThreads.put(account.name, thread);
        }
    }

    /**
     * Stop the Push thread for a specified account.
     *
     * @param accountId   The id of the account whose thread should be stopped
     * @param accountName The name of the account whose thread should be stopped
     **/
    public void stopPush(long accountId, String accountName) {
        Logger2.info("EWS", "Stop sync for account:%d", accountId);
        synchronized (lock) {
            if (pushThreads.containsKey(accountName)) {
                PushThread thread = pushThreads.get(accountName);
                if (thread != null) {
                    // stopPush only clears the running flag; the thread leaves its loop at the
                    // next check.
                    thread.stopPush();
                }
                pushThreads.remove(accountName);
            }
        }
    }

}
