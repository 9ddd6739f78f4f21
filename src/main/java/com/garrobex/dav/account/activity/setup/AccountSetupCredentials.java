/*
 * Second setup step: it collects the password for the account built by the address step. onConfirm
 * first runs a background lookup for an account with the same email; when none is found, it saves
 * the password and adds a headless AccountCheckFragment that checks the settings. That fragment
 * then calls navigateTo, which either opens the server step or returns focus to the password
 * field. duplicateCheckRunning and paused play the same roles as in AccountSetupBasics.
 */
package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.garrobex.dav.provider.contract.Account;

import app.accountsetup.NoteDialogFragment;
import app.common.Logger2;
import app.ids4.IdRes;
import app.ids4.LayoutRes;
import app.profile.PermissionRequester;

import sync.util.AccountUtils;

public class AccountSetupCredentials extends SetupActivity implements AccountSetupFragment.Listener, AccountCheckFragment.AccountCheckListener {

    /**
     * Found in onCreate after the layout is inflated; it supplies the password and can take focus
     * back.
     */
    private AccountSetupCredentialsFragment credentialsFragment;
    /**
     * Set by the task constructor and cleared when the task ends; onConfirm returns early while it
     * is true.
     */
    private boolean duplicateCheckRunning;

    /**
     * Set by onPause and cleared by onResume; onPostExecute discards results while it is true.
     */
    private boolean paused;

    /**
     * The same setupData object is forwarded, so the account and authenticator response prepared
     * in AccountSetupBasics carry into this step.
     */
    public static void startCredentials(final Activity activity, final SetupData setupData, final String accountType) {
        final Intent intent = new Intent(activity, AccountSetupCredentials.class);
        intent.putExtra("com.garrobex.dav.setupdata", setupData);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        activity.startActivity(intent);
    }

    /**
     * The password also goes into setupData's account-type slot, which
     * AccountSetupCredentialsFragment.onActivityCreated reads back into the field and then clears.
     */
    private void saveCredentials() {
        final String password = credentialsFragment.getPassword();
        setupData.getAccount().setPassword(password);
        setupData.setAccountType(password);
    }

    @Override
    public void onConfirm() {
        if (this.duplicateCheckRunning) {
            return;
        }

        // Move focus to the container layout.
        final LinearLayout llayout = (LinearLayout) findViewById(IdRes.passwordContainer);
        llayout.requestFocus();
        findViewById(IdRes.passwordContainer).requestFocus();

        // now, check for duplicates before proceeding
        final String address = setupData.getAccount().getEmailAddress();
        final Account existingAccount = setupData.getAccount();
        final String accountType = existingAccount.getAccountType();

        final DuplicateCheckTask task = new DuplicateCheckTask(this, address, accountType);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void navigateTo(final int action, final SetupData setupData, final AccountCheckFragment.SetupMode setupMode) {
        this.setupData = setupData;
        if (action == 0) {
            AccountSetupServer.start(this, this.setupData, this.accountType);
            finish();
        }
        if (action == 1) {
            if (setupMode == AccountCheckFragment.SetupMode.UpdatePassword) {
                credentialsFragment.focusPassword();
            } else {
                AccountSetupServer.start(this, this.setupData, this.accountType);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request permissions if they don't exist already.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        // The layout must exist before the fragment declared in it can be found by id.
        setContentView(LayoutRes.accountSetupCredentials);

        credentialsFragment = (AccountSetupCredentialsFragment) getFragmentManager().findFragmentById(IdRes.credentialsFragment);
        duplicateCheckRunning = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    private class DuplicateCheckTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final String email;
        private final String type;

        public DuplicateCheckTask(final Context context, final String email, final String type) {
            this.context = context;
            this.email = email;
            this.type = type;
            // The flag is raised on the UI thread before the task is queued, so repeated confirms
            // return early.
            duplicateCheckRunning = true;
        }

        @Override
        protected String doInBackground(final Void... params) {
            return AccountUtils.findEmailAddress(context, email, type);
        }

        @Override
        protected void onCancelled(final String address) {
            duplicateCheckRunning = false;
            Logger2.debug(Logger2.TAG, "DuplicateCheckTask cancelled (AccountSetupBasics)");
        }

        @Override
        protected void onPostExecute(final String duplicate) {
            duplicateCheckRunning = false;
            if (paused) {
                return;
            }
            // A non-null result names the existing account; a dialog is shown and the flow stops
            // here.
            if (duplicate != null) {
                final DialogFragment dialogFragment = NoteDialogFragment.newInstance(duplicate);
                final FragmentManager fragmentManager = getFragmentManager();
                dialogFragment.show(fragmentManager, "DuplicateAccountDialogFragment");
            } else {
                // Go ahead and save account and check connectivity
                saveCredentials();
                // Credentials are saved before the check fragment is added, so the check sees the
                // new password.
                final Bundle args = new Bundle(1);
                args.putInt("AccountCheckSettingsFragment.ErrorDialogOptions", 1);
                final Fragment resCheckFrag = AccountCheckFragment.newInstance(0, null);
                resCheckFrag.setArguments(args);

                final FragmentManager fragmentManager = getFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Added without a container, so it has no view; the back-stack entry lets back
                // remove it.
                transaction.add(resCheckFrag, "AccountCheckStgFrag");
                transaction.addToBackStack("back");
                transaction.commit();
            }
        }
    }
}
