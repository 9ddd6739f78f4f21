/*
 * Final setup step: it lets the user set a description for the account, saves it on a background
 * task and then reopens AccountSetupBasics in a way that depends on the setup mode. The saving
 * flag blocks a second confirm and the back button while a save is running. SaveAccountTask writes
 * the description, updates the account name, refreshes CalDav and then calls finishFlow, which
 * starts the next activity and finishes this one.
 */
package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.dav.provider.contract.Account;

import app.accountsetup.SetupIntent;
import app.caldav2.CalDavRefresher;
import app.ids4.IdRes;
import app.ids4.LayoutRes;
import app.profile.PermissionRequester;

import dav.account.DavAccountHelper;

public class AccountSetupNames extends SetupActivity implements AccountSetupNamesFragment.AccountSetupNamesListener {

    /**
     * Found by id after the layout is set in onCreate; it supplies the entered name.
     */
    private AccountSetupNamesFragment setupFragment;

    /**
     * Raised by onConfirm and by the task constructor, and cleared in onPostExecute; while it is
     * true, onConfirm and onBackPressed do nothing.
     */
    private boolean saving = false;

    /**
     * Direct entry point for AccountSetupNames activity.
     *
     * @param context the parent Activity
     */
    public static void startNames(final Activity context, final SetupData setupData, final String accountType) {
        // The setupData and account type come from the previous step and are read by the fragment
        // through getSetupData.
        final Intent i = new SetupIntent(context, AccountSetupNames.class);
        i.putExtra("com.garrobex.dav.setupdata", setupData);
        i.putExtra("ACCOUNT_TYPE", accountType);
        context.startActivity(i);
    }

    private class SaveAccountTask extends AsyncTask<Void, Void, Boolean> {
        private final Account account;
        private final Context context;

        public SaveAccountTask(final Account account) {
            super();

            this.account = account;
            context = AccountSetupNames.this;
            saving = true;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {

            // Only the description column is written; DavAccountHelper then updates the account
            // name.
            final ContentValues cv = new ContentValues();
            cv.put("description", account.getDescription());
            account.update(context, cv);

            DavAccountHelper.updateAccountName(context, account);

            CalDavRefresher.refreshCalDav(AccountSetupNames.this);

            // The Boolean result is not read by onPostExecute.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            saving = false;

            // A cancelled task does not end the flow.
            if (!isCancelled()) {
                finishFlow();
            }
        }
    }

    /**
     * Mode 8 goes to startAccountFlowForResult, which uses mode 7; any other non-zero mode goes to
     * startNewAccount, which uses mode 5; mode 0 reopens the account for editing, or just finishes
     * when there is no account.
     */
    private void finishFlow() {
        if (setupData.getSetupMode() == 8) {
            AccountSetupBasics.startAccountFlowForResult(AccountSetupNames.this);
        } else if (setupData.getSetupMode() != 0) {
            AccountSetupBasics.startNewAccount(AccountSetupNames.this);
        } else {
            final Account account = setupData.getAccount();
            if (account != null) {
                AccountSetupBasics.startEditAccount(AccountSetupNames.this, account);
            }
        }

        finish();
    }

    /**
     * Returns unless onConfirm has already raised saving; an empty name keeps the account's
     * current description.
     */
    private void saveAccountName() {
        if (!saving) {
            return;
        }
        final Account account = setupData.getAccount();
        final String name = setupFragment.getName();
        if (!TextUtils.isEmpty(name)) {
            account.setDescription(name);
        }

        final SaveAccountTask task = new SaveAccountTask(account);
        // The serial executor runs queued saves one after another.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onConfirm() {
        if (saving) {
            return;
        }

        saving = true;
        saveAccountName();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 0 ends the flow; super is still called for every code.
        if (requestCode == 0) {
            finishFlow();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a save; otherwise it ends the flow without saving the name.
        if (!saving) {
            finishFlow();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request permissions if they don't exist already.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        setContentView(LayoutRes.accountSetupNames);
        setupFragment = (AccountSetupNamesFragment) getFragmentManager().findFragmentById(IdRes.namesFragment);
    }
}
