/*
 * Reacts to network changes for EWS. When connectivity is lost, every entry in the shared status
 * registry is paused. When it comes back, they are resumed, and a background thread then requests
 * a sync for each account with the "com.garrobex.ews" feature whose stored record is missing or
 * marks it for this.
 */
package com.garrobex.ews.service.syncadapter;

import android.content.Context;

import app.account.setup.AccountHelper;
import common.AppLogger;
import app.torrarel.EasAccountHelper;

import ews.SyncHelper;

import net.ixrino.ConnectivityWatcher;

public class ConnectivityListener extends ConnectivityWatcher {

    /**
     * Package-private: SyncAdapterService creates one instance in its onCreate and keeps it in a
     * static field.
     */
    ConnectivityListener(Context context) {
        super(context, "EWS Connectivity Listener");
    }

    private void triggerSyncOnNetwork(final String network) {
        AppLogger.info("EWS", "Connectivity event on network %s has triggered sync", network);
        // Entries are resumed first; the orphan check runs afterwards and does not hold up the
        // callback.
        SyncAdapterService.getStatusRegistry().resumeAll();

        // Account lookup and loading run on a new thread, so the connectivity callback returns
        // without waiting for them.
        new Thread(new Runnable() {
            @Override
            public void run() {
            cleanUpOrphanAccounts();
            }
        }).start();
    }

    // Requests a sync for EWS accounts that have no stored account or a sync interval of -2
    private void cleanUpOrphanAccounts() {
        final android.accounts.Account[] accountsByFeature = AccountHelper.getAccountsByFeature(context, "com.garrobex.ews");
        for (final android.accounts.Account account : accountsByFeature) {

            final com.garrobex.email.provider.contract.Account dbAccount = EasAccountHelper.loadAccount(account, context);
            if (dbAccount == null || dbAccount.syncInterval == -2) {
                SyncHelper.requestSync(context, account);
            }
        }
    }

    @Override
    public void onConnectivityLost(String network) {
        SyncAdapterService.getStatusRegistry().pauseAll();
    }

    @Override
    public void onConnectivityRestored(String network) {
        triggerSyncOnNetwork(network);
    }
}
