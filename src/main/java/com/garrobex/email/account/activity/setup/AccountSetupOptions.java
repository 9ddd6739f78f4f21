package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.account.setup.AccountSetupUtils;
import app.common.Logger2;
import email.settings.ActivityIntent;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;

/**
 * The setup step after the servers passed their check: registers the account with the options
 * its service gives by default (sync, windows, notifications), stores it in the provider and
 * goes on to the names screen. A failed registration is reported and the user stays on the
 * screen before.
 */
public class AccountSetupOptions extends SetupBaseActivity {

    public static void start(Activity fromActivity, SetupData setupData) {
        Intent intent = new ActivityIntent(fromActivity, AccountSetupOptions.class);
        intent.putExtra("com.garrobex.email.setupdata", setupData);
        fromActivity.startActivity(intent);
    }

    public static void launch(Activity fromActivity, SetupData setupData) {
        start(fromActivity, setupData);
    }

    /** Registers the account of the setup data and stores it; true when it was stored. */
    static boolean registerAccount(Context context, SetupData setupData) {
        Account account = setupData.getAccount();
        EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.getServiceInfo(context, account.getHostAuthRecv(context).protocol);
        AccountSetupUtils.applyAccountFlags(account, info, true, true, true,
                "imap".equals(info.protocol));
        AccountSetupUtils.setSyncWindows(context, setupData, info, AccountSetupUtils.getServiceType(info),
                AccountSetupUtils.getDefaultCalendarWindow(context, account),
                AccountSetupUtils.getDefaultDelegateWindow(context, account),
                AccountSetupUtils.getDefaultSyncWindow(context, account));
        if (!AccountSetupUtils.registerAccountWithDefaults(context, setupData, null, info, true,
                setupData.isCalendarEnabled(), setupData.getPasswordRequired(), true, true, true, null,
                false, false)) {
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
                return registerAccount(context, setupData);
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
