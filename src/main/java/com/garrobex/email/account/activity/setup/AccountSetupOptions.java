package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.account.setup.AccountSetupUtils;
import app.common.Logger2;
import email.settings.ActivityIntent;
import resources.IdRes;
import resources.LayoutRes;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;

/**
 * The setup step after the servers passed their check: shows the account's options (sync,
 * windows, notifications) as its service gives them by default; on Next registers the account
 * with the options chosen, stores it in the provider and goes on to the names screen. A failed
 * registration is reported and the user stays on the screen.
 */
public class AccountSetupOptions extends SetupBaseActivity
        implements AccountSetupFragment.AccountSetupCallbacks {
    private AccountSetupOptionsFragment optionsFragment;

    public static void start(Activity fromActivity, SetupData setupData) {
        Intent intent = new ActivityIntent(fromActivity, AccountSetupOptions.class);
        intent.putExtra("com.garrobex.email.setupdata", setupData);
        fromActivity.startActivity(intent);
    }

    public static void launch(Activity fromActivity, SetupData setupData) {
        start(fromActivity, setupData);
    }

    /** Registers the account of the setup data with the options chosen and stores it; true when stored. */
    static boolean registerAccount(Context context, SetupData setupData, AccountSetupOptionsFragment options) {
        Account account = setupData.getAccount();
        EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.getServiceInfo(context, account.getHostAuthRecv(context).protocol);
        AccountSetupUtils.applyAccountFlags(account, info, options.isBackgroundAttachmentsEnabled(),
                options.isDownloadBodyRoamingEnabled(), options.isDownloadImagesEnabled(), options.isExtraOptionEnabled());
        AccountSetupUtils.applySyncSettings(context, setupData, info, options.getSyncIntervalValue(),
                options.getEmailTimeframeValue(), options.getEmailCountValue(), options.getCalendarTimeframeValue());
        if (!AccountSetupUtils.registerAccount(context, setupData, null, info, options.isEmailSyncEnabled(),
                options.isCalendarSyncEnabled(), options.isContactsSyncEnabled(), options.isTasksSyncEnabled(),
                options.isNotesSyncEnabled(), options.getNotificationOptions(), null, false, false)) {
            return false;
        }
        // Clear the incomplete flag and commit the account
        account.flags &= ~0x10;
        return AccountSetupUtils.addAccount(context, account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!usesBundleState()) {
            finish();
            return;
        }
        setContentView(LayoutRes.account_setup_options);
        optionsFragment = (AccountSetupOptionsFragment) getFragmentManager().findFragmentById(IdRes.options_fragment);
    }

    @Override
    public void onSetupNext() {
        new RegisterTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        RegisterTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            try {
                return registerAccount(context, setupData, optionsFragment);
            } catch (RuntimeException e) {
                Logger2.warn(Logger2.TAG, "Registering the account failed: %s", e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean registered) {
            if (registered) {
                AccountSetupNames.launch(AccountSetupOptions.this, setupData, false);
            } else {
                AccountSetupUtils.showSetupFailedDialog(AccountSetupOptions.this, getFragmentManager(),
                        setupData.getAccount().getEmailAddress());
                return;
            }
            finish();
        }
    }
}
