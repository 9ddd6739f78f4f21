/*
 * Reacts to PIM lifecycle events and to account changes for the social accounts. Several hooks
 * call SocialAccounts.confirmAccounts: starting accounts, upgrade completion, account updates, and
 * each onStartCommand, where the call runs in the background through ConfirmAccountsTask. Both
 * upgrade hooks re-register hub icons for every account of each provider. Locale changes refresh
 * tray notifications and rename accounts to their providers' current names, and resume recreates
 * the notification channel. Boot, pause and intent handling only log.
 */
package com.garrobex.bbsis.service;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.garrobex.message.service.AccountValue;
import com.garrobex.pimbase.service.PimBaseService;

import app.notification.NotificationCategory;

import logging.PimLog;

import java.lang.ref.WeakReference;

import social.ProviderRegistry;
import social.SocialAccounts;
import social.SocialHubIcons;
import social.SocialNotifications;

/*
 * This is an internal broadcast processor that will handle internal broadcasts
 * This broadcast does not pass out of the application
 */
public class InfrastructureBroadcastService extends PimBaseService implements OnAccountsUpdateListener {
    private static final String LOG_TAG = "BBSocial";

    public InfrastructureBroadcastService() {
        super(com.garrobex.bbsis.service.InfrastructureBroadcastService.class);
    }

    /**
     * Visits every account of every registered provider type and calls updateHubIcons with that
     * account's applicationName; if there are no accounts, nothing happens.
     */
    private void reregisterDecors() {
        // Re-register decors
        for (AccountValue account : SocialAccounts.listAccountsForTypes(getApplicationContext(),
                ProviderRegistry.getAllProviderNames(getApplicationContext(), false))) {
            PimLog.debug(LOG_TAG, "Re-registering Listitem Decors for account %d", account.id);
            SocialHubIcons.updateHubIcons(account, account.applicationName, getApplicationContext());
        }
    }

    private void updateAccountNames(Context context) {
        for (NotificationCategory accountInfo : ProviderRegistry.getAllProviders(context, true)) {
            // Providers whose vibrateEnabled flag is set are skipped, so their accounts keep their
            // current names.
            if (accountInfo.vibrateEnabled)
                continue;
            // Accounts are listed by the provider's title, and each one is compared against the
            // provider's name.
            for (AccountValue account : SocialAccounts.listAccounts(context, accountInfo.title)) {
                // For example, an account with displayName A under a provider named B gets both
                // name and displayName set to B and is saved; an account already showing B is left
                // alone and not saved.
                if (account.displayName.equals(accountInfo.name))
                    continue; // no change
                PimLog.info(LOG_TAG, "Update account %d name from '%s' to '%s'", account.id, account.displayName, accountInfo.name);
                account.name = account.displayName = accountInfo.name;
                account.save(context);

            }
        }
    }

    @Override
    protected void onApplicationUpgraded() {
        PimLog.debug(LOG_TAG, "Application is being upgraded.");
        reregisterDecors();
    }

    @Override
    protected void onDeviceBootCompleted() {
        PimLog.debug(LOG_TAG, "Device boot has completed.");
    }

    @Override
    protected void onLocaleChanged() {
        PimLog.debug(LOG_TAG, "Device locale has changed.");
        // Remove notifications shown with the old locale
        NotificationTrayService.refreshAllProcessors();
        // refresh account names
        updateAccountNames(getApplicationContext());
    }

    @Override
    protected void onHandlePimIntent(Intent intent) {
        // Nothing to do here.
        PimLog.verbose(LOG_TAG, "onHandlePimIntent");
    }


    @Override
    protected void onHandlePimPause() {
        PimLog.debug(LOG_TAG, "PIM has been paused.");
    }


    @Override
    protected void onHandlePimResume() {
        PimLog.debug(LOG_TAG, "PIM has been resumed.");
        SocialNotifications.createNotificationChannel(getApplicationContext());
    }

    @Override
    protected void onPimUpgradeComplete() {
        PimLog.debug(LOG_TAG, "PIM upgrade complete.");
        SocialAccounts.confirmAccounts(getApplicationContext());
        reregisterDecors();
    }

    @Override
    protected void onHandleStartingAccounts() {
        // Without the required permissions, this hook returns before confirming any accounts.
        if (!SocialAccounts.hasRequiredPermissions(getApplicationContext(), InfrastructureBroadcastService.class.getSimpleName()))
            return;
        PimLog.info(LOG_TAG, "Handle starting accounts");
        SocialAccounts.confirmAccounts(getApplicationContext());
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        PimLog.verbose(LOG_TAG, "onAccountsUpdated");
        // Confirms accounts on the thread that delivers this callback, not through the background
        // task.
        SocialAccounts.confirmAccounts(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PimLog.debug(LOG_TAG, "InfrastructureBroadcastService starting, confirm accounts");
        // Create a worker to refresh the accounts in the background
        new ConfirmAccountsTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The start mode comes from PimBaseService, so this override only adds the background
        // confirmation.
        return super.onStartCommand(intent, flags, startId);
    }

    private class ConfirmAccountsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the context weakly, and doInBackground passes whatever get returns at run time to
         * confirmAccounts.
         */
        private final WeakReference<Context> contextRef;

        ConfirmAccountsTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SocialAccounts.confirmAccounts(contextRef.get());
            return null;
        }
    }

}
