/*
 * Activity step that writes the chosen service's protocol into the account's incoming server
 * settings, checks on a background thread whether an account with the same email address already
 * exists, and then either shows an error dialog or sets the check-settings mode and login before
 * starting the incoming server step. The selectionMade flag turns away repeated taps while a check
 * runs. It is cleared when the check ends or is cancelled, so the user can pick again.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.common.Logger2;
import email.settings.ActivityIntent;
import app.resources2.LayoutIds;
import app.account.setup.AccountSetupUtils;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.utils.Utility;

/**
 * Prompts the user to select the account type, checks for a duplicate account and then
 * continues with the incoming server setup.
 */
public class AccountSetupType extends SetupBaseActivity
    implements AccountSetupTypeFragment.ServiceSelectListener {
    /**
     * True from the first accepted selection until the duplicate check finishes or is cancelled;
     * any selection made in between is ignored.
     */
    private boolean selectionMade;
    private EmailServiceUtils.EmailServiceInfo selectedService;

    /**
     * Passes setupData to the new activity as an intent extra; the calling activity is not
     * finished.
     */
    public static void start(Activity fromActivity, SetupData setupData) {
        final Intent i = new ActivityIntent(fromActivity, AccountSetupType.class);
        i.putExtra("com.garrobex.email.setupdata", setupData);
        fromActivity.startActivity(i);
    }

    /**
     * Runs only after the duplicate check found no match, so selectedService is already set.
     */
    private void finishSetup() {
        final Account account = setupData.getAccount();
        final HostAuth recvAuth = account.getHostAuthRecv(this);
        EmailServiceUtils.EmailServiceInfo info = selectedService;
        if (info.oauthSupported) {
            // OAuth-capable services use mode 4; any other service gets the manual mode bit 1,
            // plus 2 when it is SSL-only (for example usesSslOnly true gives 1 | 2 = 3).
            setupData.setCheckSettingsMode(4);
        } else {
            // Manual setup, with the secure flag when the service requires it
            setupData.setCheckSettingsMode(1 | (info.usesSslOnly ? 2 : 0));
        }
        // A bare login gets the server address appended, so login "user" with address "host"
        // becomes "user@host".
        if (!EmailAddressParser.isFullAddress(recvAuth.login)) {
            recvAuth.login = recvAuth.login + '@' + recvAuth.address;
        }

        // Service info is applied again only when a client certificate alias is set on the
        // incoming auth.
        if (account.hostAuthRecv.clientCertAlias != null) {
            AccountSetupBasics.applyServiceInfo(account, selectedService);
        }

        AccountSetupIncoming.start(this, setupData);
    }

    @Override
    public void onServiceSelected(EmailServiceUtils.EmailServiceInfo info) {
        // If the selection has already been made, just exit
        if (selectionMade) return;
        // The flag and the selected service are set before the task starts, so a second tap during
        // the check returns at the guard above.
        selectionMade = true;
        selectedService = info;

        setResult(RESULT_OK);
        Account account = setupData.getAccount();
        HostAuth recvAuth = account.getHostAuthRecv(this);
        // Only the protocol changes; address, port, flags and domain are passed back unchanged.
        recvAuth.setConfiguration(selectedService.protocol, recvAuth.address, recvAuth.port,
                recvAuth.flags, recvAuth.domain);
        // Runs on the thread pool executor, so the check does not wait behind other tasks on
        // AsyncTask's default serial executor.
        new DuplicateAccountCheckTask(account.emailAddress).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before any layout is set when usesBundleState() returns false.
        if (!usesBundleState()) {
            finish();
            return;
        }

        setContentView(LayoutIds.activitySetupType);
    }

    private class DuplicateAccountCheckTask extends AsyncTask<Void, Void, String> {
        private final String accountEmail;

        public DuplicateAccountCheckTask(String accountEmail) {
            this.accountEmail = accountEmail;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the matching email address, or null when no existing account matches.
            return Utility.findExistingAccount(AccountSetupType.this, accountEmail,
                    null, null);
        }

        @Override
        protected void onCancelled(String duplicateEmail) {
            Logger2.d(Logger2.TAG, "Duplicate account check cancelled (AccountSetupType)");
            // Finishes the activity only when no selection is pending, then clears the flag for
            // the next attempt.
            if (!selectionMade) {
                finish();
            }
            selectionMade = false;
        }

        @Override
        protected void onPostExecute(String duplicateEmail) {
            // On a duplicate, the activity stays open behind the error dialog; otherwise setup
            // moves on to the incoming server step.
            if (duplicateEmail != null) {
                AccountSetupUtils.showSetupErrorDialog(AccountSetupType.this,
                        getFragmentManager(), duplicateEmail);
            } else {
                finishSetup();
            }
            if (!selectionMade) {
                finish();
            }
            // Cleared so the user can choose a service again, for example after dismissing the
            // duplicate dialog.
            selectionMade = false;
        }
    }

    @Override
    public void onSetupNext() {

    }
}
