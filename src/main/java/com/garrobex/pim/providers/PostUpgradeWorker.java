package com.garrobex.pim.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import app.common.BbmSyncRequester;
import app.common.Logger2;
import app.galsarel.provider.AccountsContract;

import com.garrobex.message.service.AccountValue;
import com.garrobex.pim.providers.bbm.BbmMenuConfig;
import com.garrobex.pim.providers.bbm.BbmSyncService;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import infrastructure.receivers.BbmListRegistrar;

import java.io.File;

/**
 * Worker that performs the post processing of PIM accounts once an upgrade is complete and reacts to the
 * PIM starting, pause and resume broadcasts.
 */
public class PostUpgradeWorker extends PimBroadcastProcessorBase {

    /**
     * Log tag of this worker.
     */
    private static final String LOG_TAG = "PostUpgradeService";

    /**
     * The name of the shared preference file used to store preference for the rsc and bbm providers.
     */
    private static final String PREFS_PRIVATE = "pimproviders_private_prefs";

    /**
     * Preference key that records whether rsc has been upgraded.
     */
    private static final String KEY_RSC_UPGRADED = "key_rsc_upgraded";

    /**
     * Preference key that records whether bbm has been upgraded.
     */
    private static final String KEY_BBM_UPGRADED = "key_bbm_upgraded";

    /**
     * @param context used to construct the worker.
     * @param workerParameters used to construct the worker.
     */
    public PostUpgradeWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    protected void onUpgradeComplete() {
        Logger2.info(LOG_TAG, "PIM upgrade is complete");

        Context context = getApplicationContext();

        updateAccounts(context);

        BbmSyncRequester.requestPackageCheck(context);

        TextMessageProvider.postUpgrade(context);

        deleteSyncedEmailsFile(context);
    }

    @Override
    protected void onAccountsStarting() {
        Logger2.info(LOG_TAG, "onHandlePimIntent - ACTION_STARTING_ACCOUNTS");
        BbmSyncRequester.requestPackageCheck(getApplicationContext());
    }

    @Override
    protected void onUnknownAction(Data inputData) {
        String action = inputData.getString("com.garrobex.pimbase.extra.ACTION");
        Logger2.debug(Logger2.TAG, "PostUpgradeService received %s", action);
    }

    @Override
    protected void onPause() {
        Logger2.info(LOG_TAG, "onHandlePimPaused");
    }

    @Override
    protected void onResume() {
        // The delay is 10 seconds, matching the 10000 ms passed below.
        Logger2.info(LOG_TAG, "Resuming BBM in %d secs", 10);
        BbmSyncService.scheduleResume(getApplicationContext(), 10000L);
    }

    /**
     * Persist a marker indicating that the upgrade has been performed.
     * @param context the application context.
     */
    private void markUpgraded(Context context) {
        // Both flags are always set together; isUpgraded reports true only when both are present.
        SharedPreferences sp = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        if (null != sp) {
            sp.edit().putBoolean(KEY_RSC_UPGRADED, true).apply();
            sp.edit().putBoolean(KEY_BBM_UPGRADED, true).apply();
        }
    }

    /**
     * @param context the application context.
     * @return true if upgraded has been done on this device; otherwise false.
     */
    private boolean isUpgraded(Context context) {
        // Missing keys read as false, so a fresh install or cleared preferences report not
        // upgraded.
        boolean status = false;

        SharedPreferences sp = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        if (null != sp) {
            status = sp.getBoolean(KEY_RSC_UPGRADED, false);
            if (status) {
                status = sp.getBoolean(KEY_BBM_UPGRADED, false);
            }
        }

        return status;
    }

    /**
     * Iterate over all the accounts and post process those of a known type.
     * @param context the application context.
     */
    private void updateAccounts(final Context context) {
        // The pass runs until it succeeds with at least one account. An empty accounts table
        // leaves the flags unset, so the whole pass repeats on the next completion.
        if (!isUpgraded(context)) {
            Logger2.info(LOG_TAG, "Updating accounts");
            Cursor cursor = null;
            boolean accountsFound = false;
            try {
                cursor = context.getContentResolver().query(AccountsContract.CONTENT_URI,
                        AccountsContract.DEFAULT_PROJECTION, null, null, null);
                if (null != cursor && cursor.moveToFirst()) {
                    accountsFound = true;

                    Logger2.debug(LOG_TAG, "Number of accounts: %d", cursor.getCount());
                    do {
                        // The account type selects the handler; unknown types are logged and
                        // skipped.
                        AccountValue account = new AccountValue(cursor);
                        String type = account.type;
                        Logger2.debug(LOG_TAG, "Processing account type: %s", type);
                        if ("com.bbm".equals(type)) {
                            updateBbmAccount(context, account);

                        } else if ("vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(type)) {
                            updateCallLogsAccount(context, account);

                        } else if ("vnd.android-dir/mms-sms".equals(type) ||
                                "vnd.android-dir/mms-sms-conversation".equals(type)) {
                            updateSmsAccount(context, account);

                        } else if ("com.garrobex.dav.caldav".equals(type) ||
                                "com.garrobex.dav".equals(type)) {
                            updateDavAccount(context, account);

                        } else {
                            Logger2.debug(LOG_TAG, "Unhandled account type: %s", type);
                        }
                    } while (cursor.moveToNext());

                } else {
                    Logger2.warn(LOG_TAG, "No accounts to be updated");
                }

                // if accounts are found; post process done; persist a flag that say all done (i.e. upgrade done)
                if (accountsFound) {
                    markUpgraded(context);
                }

            } catch (Exception ex) {
                // An exception from a handler ends the loop before markUpgraded, so every account
                // is processed again next time. BBM errors are caught inside updateBbmAccount and
                // do not reach here.
                Logger2.logException(LOG_TAG, ex, "Exception in PostUpgradeServer.updateAccounts()");
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        } else {
            Logger2.info(LOG_TAG, "No post processing needed.");
        }
    }

    /**
     * Update the icons and capabilities of a BBM account; on failure request a BBM re-registration.
     * @param context the application context.
     * @param account repository of the settings for the account being updated.
     */
    private void updateBbmAccount(final Context context, final AccountValue account) {
        // Failures fall back to a forced BBM re-register and are not rethrown, so they never block
        // the upgrade flags.
        try {
            Logger2.info(LOG_TAG, "Updating BBM account id:%d", account.id);
            BbmMenuConfig menuConfig = new BbmMenuConfig(context);
            BbmListRegistrar.registerProviderDecorations(menuConfig, account.id);
            account.applicationIcon = menuConfig.whiteIconRes;
            account.applicationIconResName = menuConfig.whiteIconName;
            account.capabilities = menuConfig.flags;
            account.save(context);
        } catch (Exception ex) {
            Logger2.warnException(LOG_TAG, ex, "Error updating BBM account id:%d, re-register BBM", account.id);
            BbmSyncRequester.requestForceReregister(context);
        }
    }

    /**
     * Refresh the call log call group if needed for the account being updated.
     * @param context the application context.
     * @param account repository of the settings for the account being updated.
     */
    private void updateCallLogsAccount(final Context context, final AccountValue account) {
        Logger2.info(LOG_TAG, "Updating Call Logs account");
        CallGroupRegistrar.refreshCallGroup(context, account.id);
        CallGroupRegistrar.updateApplicationIcon(context, account.id);
    }

    /**
     * Set a capability flag on the DAV account and save it.
     * @param context the application context.
     * @param account repository of the settings for the account being updated.
     */
    private void updateDavAccount(final Context context, final AccountValue account) {
        Logger2.info(LOG_TAG, "Updating DAV account");

        // 1073741824 is 2^30, so this sets bit 30 of the capabilities.
        account.setCapability(true, 1073741824L);
        account.save(context);
    }

    /**
     * Refresh the icons of the SMS account being updated.
     * @param context the application context.
     * @param account repository of the settings for the account being updated.
     */
    private void updateSmsAccount(final Context context, final AccountValue account) {
        Logger2.info(LOG_TAG, "Updating SMS account");
        MessagingIconRegistry.refreshIcons(context, account.id);
        MessagingIconRegistry.setApplicationIcon(context, account.id);
    }

    /**
     * Remove the legacy synced e-mails file (if it exists).  This function is called as part of the post
     * processing completed when the upgrade completes.
     * @param context the application context.
     */
    private void deleteSyncedEmailsFile(final Context context) {
        File file = new File(context.getFilesDir(), "SyncedEmails.json");
        // A missing file is a no-op. A failed delete is only logged and is tried again on the next
        // completion.
        if (file.exists()) {
            if (file.delete()) {
                Logger2.debug(LOG_TAG, "Deleted %s", file.getAbsolutePath());
            } else {
                Logger2.debug(LOG_TAG, "File '" + file.getAbsolutePath() + "' was not deleted successfully.");
            }
        }
    }
}
