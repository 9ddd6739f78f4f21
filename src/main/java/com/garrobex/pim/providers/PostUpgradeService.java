/*
 * Handles lifecycle callbacks from its base service. When accounts are starting it requests a BBM
 * package check. On resume it schedules a BBM resume ten seconds later. When the upgrade completes
 * it runs a one-time pass over the accounts, requests a package check, runs the text message
 * provider's post-upgrade step and deletes a leftover JSON file. The one-time pass reads every row
 * from the accounts provider, sends each row to an updater chosen by its type string, and then
 * sets two flags in a private preferences file. Later passes are skipped only while both flags are
 * true, so clearing either flag makes the pass run again.
 */
package com.garrobex.pim.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.garrobex.message.service.AccountValue;
import com.garrobex.pim.providers.bbm.BbmMenuConfig;
import com.garrobex.pim.providers.bbm.BbmSyncService;
import com.garrobex.pimbase.service.PimBaseService;

import app.common.BbmSyncRequester;
import app.galsarel.provider.AccountsContract;
import common.PimLog;

import infrastructure.receivers.BbmListRegistrar;

import java.io.File;

/**
 *  Performs operations after a provider upgrade has occurred.
 *
 */
public class PostUpgradeService extends PimBaseService {

    private static final String TAG = "PostUpgradeService";

    // This is the SharedPreference file
    public static final String SHARED_PREFS_FILE_NAME = "pimproviders_private_prefs";

    // Shared preference for rsc upgrade
    public static final String KEY_RSC_UPGRADED = "key_rsc_upgraded";
    /**
     * Read together with KEY_RSC_UPGRADED by isUpgraded; setUpgradedFlags writes both of them as
     * true.
     */
    public static final String KEY_BBM_UPGRADED = "key_bbm_upgraded";

    public PostUpgradeService() {
        super(PostUpgradeService.class);
    }

    @Override
    protected void onHandlePimReceived(Intent intent) {
        PimLog.debug(PimLog.DEFAULT_TAG, "PostUpgradeService received %s", intent.getAction());
    }

    @Override
    protected void onHandlePimStartingAccounts() {
        PimLog.info(TAG, "onHandlePimIntent - ACTION_STARTING_ACCOUNTS");
        BbmSyncRequester.requestPackageCheck(this);
    }
    @Override
    protected void onHandlePimPaused() {
        PimLog.info(TAG, "onHandlePimPaused");
    }

    @Override
    protected void onHandlePimResumed() {
        // Delay in seconds; it is multiplied by 1000 to give the 10000 ms the scheduler expects.
        int resumeDelay = 10;
        PimLog.info(TAG, "Resuming BBM in %d secs", resumeDelay);
        BbmSyncService.scheduleResume(getApplicationContext(), resumeDelay * 1000L);
    }

    @Override
    protected void onHandlePimUpgradeComplete() {
        PimLog.info(TAG, "PIM upgrade is complete");

        // Perform the post-upgrade processing for all accounts
        updateAccounts();

        // Trigger BBM registration
        BbmSyncRequester.requestPackageCheck(this);

        // Runs after the account pass and the package check request, whether or not the account
        // pass did any work.
        TextMessageProvider.postUpgrade(this);

        // A failed delete is only logged, so this step can never stop the callback.
        deleteSyncedEmailsFile();
    }

    /**
     * Deletes the SyncedEmails.json file from the files directory if it exists.
     */
    private void deleteSyncedEmailsFile() {
        // The file sits in the app's private files directory; if it is absent, the exists check
        // simply skips the delete.
        File log = new File(getFilesDir(), "SyncedEmails.json");
        if (log.exists()) {
            if (!log.delete()) {
                PimLog.debug(TAG, "File '" + log.getAbsolutePath() + "' was not deleted successfully.");
            } else {
                PimLog.debug(TAG, "Deleted %s", log.getAbsolutePath());
            }
        }
    }

    /**
     * Set flags to indicate that all
     * the required upgrade housekeeping is complete.
     */
    private void setUpgradedFlags() {

        // Get the shared pref or default
        final SharedPreferences sharedPref =
                getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            // Each flag is applied in its own edit, and isUpgraded needs both to be true before it
            // skips the account pass.
            sharedPref.edit().putBoolean(KEY_RSC_UPGRADED, true).apply();
            sharedPref.edit().putBoolean(KEY_BBM_UPGRADED, true).apply();
        }
    }

    /**
     * Only update the accounts once. This will check the internal
     * preference store for the updated key.
     *
     * @return true if the accounts have been upgraded.
     */
    private boolean isUpgraded() {
        boolean upgraded = false;
        // Get the shared pref or default
        final SharedPreferences sharedPref =
                getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            // The BBM flag is read only when the RSC flag is true, so the result is the AND of the
            // two flags; a missing key counts as false.
            upgraded = sharedPref.getBoolean(KEY_RSC_UPGRADED, false);

            // If rsc is upgraded then check bbm
            if (upgraded) {
                upgraded = sharedPref.getBoolean(KEY_BBM_UPGRADED, false);
            }
        }
        return upgraded;
    }

    /**
     * Updates all accounts following an upgrade, according to their account type.
     */
    private void updateAccounts() {
        // If either flag is false or missing, the whole pass runs, including for accounts that
        // were already updated.
        if (!isUpgraded()) {
            PimLog.info(TAG, "Updating accounts");
            Cursor cursor = null;

            try {
                cursor = getContentResolver().query(AccountsContract.CONTENT_URI,
                        AccountsContract.DEFAULT_PROJECTION, null, null, null);

                // Becomes true once at least one row is visited, so a null or empty cursor leaves
                // the flags unset and the pass runs again on the next upgrade-complete callback.
                boolean needToUpdateUpgradeStore = false;
                if ((null != cursor) && cursor.moveToFirst()) {
                    PimLog.debug(TAG, "Number of accounts: %d", cursor.getCount());

                    do {
                        // Built from the current cursor row; for example, a row of type
                        // com.garrobex.dav.caldav is sent to updateDavAccount.
                        AccountValue accountValue = new AccountValue(cursor);

                        String accountType = accountValue.type;
                        PimLog.debug(TAG, "Processing account type: %s", accountType);

                        if ("com.bbm".equals(accountType)) {
                            updateBbmAccount(accountValue);
                        } else if ("vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(accountType)) {
                            updateCallLogsAccount(accountValue);
                        } else if ("vnd.android-dir/mms-sms".equals(accountType)
                                || "vnd.android-dir/mms-sms-conversation".equals(accountType)) {
                            updateSmsAccount(accountValue);
                        } else if ("com.garrobex.dav.caldav".equals(accountType)
                                || "com.garrobex.dav".equals(accountType)) {
                            updateDavAccount(accountValue);
                        } else {
                            // Unknown types are only logged, but they still count as processed for
                            // the completion flag.
                            PimLog.debug(TAG, "Unhandled account type: %s", accountType);
                        }

                        //  All done with this account
                        needToUpdateUpgradeStore = true;

                    } while (cursor.moveToNext());
                } else {
                    PimLog.warn(TAG, "No accounts to be updated");
                }

                // Post the completed update to the upgrade store
                if (needToUpdateUpgradeStore) {
                    // Reached only when the loop finishes; an exception part way through skips
                    // this call, so the pass repeats later.
                    setUpgradedFlags();
                }
            } catch (Exception ex) {
                // Catches failures from the query and from the call log, SMS and DAV updaters; the
                // BBM updater handles its own exceptions and does not throw them here.
                PimLog.error(TAG, ex, "Exception in PostUpgradeServer.updateAccounts()");
            } finally {
                if (null != cursor) {
                    // Closed on every path, including after an exception.
                    cursor.close();
                }
            }
        } else {
            PimLog.info(TAG, "No post processing needed.");
        }
    }

    /**
     * Upgrade process for BBM accounts.
     * @param accountValue BBM account
     */
    private void updateBbmAccount(final AccountValue accountValue) {
        try {

            PimLog.info(TAG, "Updating BBM account id:%d", accountValue.id);
            final BbmMenuConfig menuConfig = new BbmMenuConfig(this);

            // The icon and capability values copied below are read from menuConfig after this
            // registration call.
            BbmListRegistrar.registerProviderDecorations(menuConfig, accountValue.id);

            //  Update the icons and capabilities to match the registrations
            accountValue.applicationIcon = menuConfig.whiteIconRes;
            accountValue.applicationIconResName = menuConfig.whiteIconName;
            accountValue.capabilities = menuConfig.flags;

            accountValue.save(this);
        } catch (Exception ex) {

            // Re-register BBM
            PimLog.critical(TAG, ex, "Error updating BBM account id:%d, re-register BBM",
                    accountValue.id);
            // Handling the error here keeps it from reaching updateAccounts, so the loop goes on
            // and the pass can still be marked complete.
            BbmSyncRequester.requestForceReregister(this);

        }
    }

    private void updateCallLogsAccount(AccountValue accountValue) {
        PimLog.info(TAG, "Updating Call Logs account");
        CallGroupRegistrar.refreshCallGroup(this, accountValue.id);
        CallGroupRegistrar.updateApplicationIcon(this, accountValue.id);
    }

    private void updateSmsAccount(AccountValue accountValue) {
        PimLog.info(TAG, "Updating SMS account");
        MessagingIconRegistry.refreshIcons(this, accountValue.id);
        MessagingIconRegistry.setApplicationIcon(this, accountValue.id);
    }

    private void updateDavAccount(AccountValue accountValue) {
        PimLog.info(TAG, "Updating DAV account");
        // Sets bit 30 (1073741824 = 1L << 30) of the account capabilities, and save() persists the
        // change.
        accountValue.setCapability(true, 1073741824L);
        accountValue.save(this);
    }
}
