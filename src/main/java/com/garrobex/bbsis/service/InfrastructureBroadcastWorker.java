/*
 * Does, on a WorkManager thread, the account upkeep for broadcasts that the receivers queue; each
 * hook below overrides one in the base processor. Upgrades, account starts and account updates
 * re-confirm the social accounts, and upgrades also re-register every account's hub icons. A
 * locale change refreshes the tray's notification processors and then renames accounts. An
 * unrecognised action hands confirmation to a separate unique work request.
 */
package com.garrobex.bbsis.service;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.notification.NotificationCategory;
import app.common.Logger2;

import com.garrobex.message.service.AccountValue;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import java.util.Collection;
import java.util.List;

import social.ProviderRegistry;
import social.SocialAccounts;
import social.SocialHubIcons;
import social.SocialNotifications;

/**
 * Handle broadcast intents forwarded by the infrastructure receivers.
 *
 * Processing is performed on a background thread to avoid blocking  the main thread.
 */
public class InfrastructureBroadcastWorker extends PimBroadcastProcessorBase implements OnAccountsUpdateListener
{
    /*
     * Explicitly look up our account names and update them if necessary.
     */
    private void updateAccountNames(Context context)
    {
        Collection<NotificationCategory> notificationCategories = ProviderRegistry.getAllProviders(context, true);
        for (NotificationCategory category : notificationCategories) {
            // Categories whose vibrateEnabled flag is set are skipped, so their accounts keep
            // their current names.
            if (category.vibrateEnabled) {
                continue;
            }

            // Accounts are found by the category title but compared against the category name.
            List<AccountValue> accountList = SocialAccounts.listAccounts(context, category.title);
            for (AccountValue account : accountList) {
                if (!account.name.equals(category.name)) {
                    Logger2.info("BBSocial", "Update account %d name from '%s' to '%s'", account.id, account.name, category.name);
                    // For example, an account named 'Chat' under a category now named 'Chats' gets
                    // 'Chats' as both name and display name. Only accounts that differ are saved,
                    // so an unchanged locale writes nothing.
                    account.displayName = account.name = category.name;
                    account.save(context);
                }
            }
        }
    }

    private void reregisterDecors(Context context) {
        // Re-register the list item decors of every account.

        for (AccountValue accountValue : SocialAccounts.listAccountsForTypes(context, ProviderRegistry.getAllProviderNames(context, false))) {
            Logger2.debug("BBSocial", "Re-registering Listitem Decors for account %d", accountValue.id);
            // Each account's own applicationName is passed along with the account.
            SocialHubIcons.updateHubIcons(accountValue, accountValue.applicationName, context);
        }
    }

    public InfrastructureBroadcastWorker(Context context, WorkerParameters workerParameters)
    {
        super(context, workerParameters);
    }

    @Override
    protected void onUpgradeComplete()
    {
        Logger2.debug("BBSocial", "PIM upgrade complete.");

        // Confirm accounts
        SocialAccounts.confirmAccounts(getApplicationContext());

        // Refresh Listitem Decors
        reregisterDecors(getApplicationContext());
    }

    @Override
    protected void onMyPackageReplaced()
    {
        Logger2.debug("BBSocial", "Application is being upgraded.");

        // Refresh Listitem Decors
        reregisterDecors(getApplicationContext());
    }

    @Override
    protected void onAccountsStarting()
    {
        // This hook alone rechecks permissions, because account starting can arrive without the
        // receivers' gate.
        if (!SocialAccounts.hasRequiredPermissions(getApplicationContext(), InfrastructureBroadcastWorker.class.getSimpleName())) {
            return;
        }

        Logger2.info("BBSocial", "Handle starting accounts");
        SocialAccounts.confirmAccounts(getApplicationContext());
    }

    @Override
    protected void onBootCompleted()
    {
        Logger2.debug("BBSocial", "Device boot has completed.");
    }

    @Override
    protected void onLocaleChanged()
    {
        // Processors are refreshed before accounts are renamed; both steps run on every locale
        // change.
        Logger2.debug("BBSocial", "Device locale has changed.");

        // Refresh the notification processors
        NotificationTrayService.refreshAllProcessors();

        // The locale has changed and we may need to update our account titles.  Ensure all of our
        // titles are correct.
        updateAccountNames(getApplicationContext());
    }

    @Override
    public void onAccountsUpdated(Account[] accounts)
    {
        Logger2.verbose("BBSocial", "onAccountsUpdated");
        // Called through OnAccountsUpdateListener rather than a decoded intent, with the same
        // confirmation as the other hooks.
        SocialAccounts.confirmAccounts(getApplicationContext());
    }

    @Override
    protected void onUnknownAction(Data intentData)
    {
        Logger2.verbose("BBSocial", "onHandlePimIntent");
        Logger2.debug("BBSocial", "InfrastructureBroadcastService starting, confirm accounts");

        // Confirm accounts as a separate unique work request.
        OneTimeWorkRequest task = new OneTimeWorkRequest.Builder(ConfirmAccountsTask.class).build();
        // With KEEP, a new request is dropped while one named "confirm_accounts" is still pending
        // or running, so a burst of unknown actions leads to a single confirmation.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("confirm_accounts", ExistingWorkPolicy.KEEP, task);
    }

    @Override
    protected void onPause()
    {
        Logger2.debug("BBSocial", "PIM has been paused.");
    }

    @Override
    protected void onResume()
    {
        Logger2.debug("BBSocial", "PIM has been resumed.");

        // The notification channel is created again on each resume.
        SocialNotifications.createNotificationChannel(getApplicationContext());
    }

    /**
     * Worker task to confirm accounts.
     */
    public static class ConfirmAccountsTask extends Worker
    {
        public ConfirmAccountsTask(Context context, WorkerParameters workerParams)
        {
            super(context, workerParams);
        }

        @Override
        public Result doWork()
        {
            // Confirm accounts
            SocialAccounts.confirmAccounts(getApplicationContext());

            // Success is always reported, so WorkManager never retries this work.
            return Result.success();
        }
    }
}
