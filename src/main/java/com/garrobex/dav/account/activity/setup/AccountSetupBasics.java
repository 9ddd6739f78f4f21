/*
 * First step of account setup: it takes an address from its fragment, runs a background lookup for
 * an existing account with that address, and only if none is found passes the shared setupData on
 * to the credentials step or the server step. The static start methods build intents that set a
 * setup mode, either as a SetupData extra or as a FLOW_MODE int plus an account type, and onCreate
 * reads these to decide whether to show any UI. The duplicateCheckRunning flag keeps lookups from
 * overlapping, and paused drops results that arrive while the activity is in the background. If
 * the intent carried an authenticator response and the flow never moved on, finish() answers it
 * with a cancel.
 */
package com.garrobex.dav.account.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.accountsetup.NoteDialogFragment;
import app.accountsetup.SetupIntent;
import app.account.setup.AppRestrictions;
import app.common.Logger2;
import app.ids4.IdRes;
import app.ids4.LayoutRes;
import app.profile.PermissionRequester;

import com.garrobex.dav.provider.contract.Account;
import com.garrobex.dav.provider.contract.ProviderRecord;

import dav.source.DavSource;

import sync.util.AccountUtils;

import org.apache.commons.lang3.StringUtils;

public class AccountSetupBasics extends SetupActivity implements AccountSetupBasicsFragment.AccountSetupBasicsListener {

    /**
     * Found by id in onCreate after the layout is set; it supplies the address for both duplicate
     * checks and for saveAccount.
     */
    private AccountSetupBasicsFragment setupFragment;
    /**
     * Set by the DuplicateCheckTask constructor and cleared in onPostExecute or onCancelled;
     * onConfirm and checkDuplicateForServer return early while it is true, so a second tap cannot
     * start a second lookup.
     */
    private boolean duplicateCheckRunning;
    /**
     * True only while the intent's authenticator response is still owed an answer; the proceed
     * methods clear it so finish() does not report a cancel after the flow has moved on with
     * setupData.
     */
    private boolean hasAuthenticatorResponse;

    /**
     * Set in onPause and cleared in onResume; onPostExecute returns early while it is true, so no
     * dialog is shown and no step is started in the background.
     */
    private boolean paused;

    /**
     * Start editing an account
     *
     * @param context the parent Activity
     * @param account the account to edit
     */
    public static void startEditAccount(final Activity context, final Account account) {
        // Mode 6 carries the account to edit; FLAG_ACTIVITY_CLEAR_TOP removes activities above an
        // existing instance in the task instead of stacking a new copy on top.
        final Intent i = new Intent(context, AccountSetupBasics.class);
        i.setAction("com.garrobex.dav.ACCOUNT_SETUP");
        i.putExtra("com.garrobex.dav.setupdata", new SetupData(6, account));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Start creating a new account
     *
     * @param context the parent Activity
     */
    public static void startNewAccount(final Activity context) {
        // Mode 5; when setupData reports mode 5, onCreate finishes without showing any UI.
        final Intent i = new SetupIntent(context, AccountSetupBasics.class);
        i.setAction("com.garrobex.dav.ACCOUNT_SETUP");
        i.putExtra("com.garrobex.dav.setupdata", new SetupData(5));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Mode 7 makes onCreate set RESULT_OK or RESULT_CANCELED, depending on whether any account row
     * exists, and then finish.
     */
    public static void startAccountFlowForResult(final Activity activity) {
        final Intent intent = new SetupIntent(activity, AccountSetupBasics.class);
        intent.setAction("com.garrobex.dav.ACCOUNT_SETUP");
        intent.putExtra("com.garrobex.dav.setupdata", new SetupData(7));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Unlike the methods above, the mode goes in FLOW_MODE, so onCreate builds a fresh SetupData
     * with mode 0 and the inherited accountType.
     */
    public static void startAccountSetupWithType(final Activity context, final String accountType) {
        final Intent intent = new Intent(context, AccountSetupBasics.class);
        intent.setAction("com.garrobex.dav.ACCOUNT_SETUP");
        intent.putExtra("FLOW_MODE", 0);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        context.startActivity(intent);
    }

    /**
     * Mode 8 is what AccountSetupNames.finishFlow checks for in order to route back through
     * startAccountFlowForResult.
     */
    public static void startAccountSetupWithTypeFlow(final Activity context, final String accountType) {
        final Intent intent = new SetupIntent(context, AccountSetupBasics.class);
        intent.setAction("com.garrobex.dav.ACCOUNT_SETUP");
        intent.putExtra("FLOW_MODE", 8);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        context.startActivity(intent);
    }

    private String resolveServerHost(final String address, final String accountType) {
        String serverUri = null;

        if ("com.garrobex.dav.caldav".equals(accountType)) {
            serverUri = DavSource.KnownDomains.getKnownEntrypoint(address, true);
        } else if ("com.garrobex.dav.draterix".equals(accountType)) {
            serverUri = DavSource.KnownDomains.getKnownEntrypoint(address, false);
        }

        if (StringUtils.isEmpty(serverUri)) {
            final Uri.Builder builder = new Uri.Builder();
            builder.encodedAuthority(address);
            serverUri = builder.build().getHost();
        }
        return serverUri;
    }

    /**
     * Saves with a resolved host, then starts the credentials step; the authenticator response
     * stays inside setupData, which is passed along, so the flag is cleared rather than cancelling
     * it.
     */
    private void proceedToCredentials() {
        saveAccount(false);
        AccountSetupCredentials.startCredentials(this, this.setupData, this.accountType);
        hasAuthenticatorResponse = false;
    }

    /**
     * Passing true leaves the host empty, since the server step is where the host gets entered.
     */
    private void proceedToServer() {
        saveAccount(true);
        AccountSetupServer.start(this, this.setupData, this.accountType);
        hasAuthenticatorResponse = false;
    }

    /**
     * When existing is true the host stays "", otherwise it is derived from the address; the
     * address becomes both the credential user name (with an empty password) and the email
     * address.
     */
    private void saveAccount(final boolean existing) {

        final Account account = setupData.getAccount();
        final String address = setupFragment.getAddress();

        String serverHost = "";
        if (!existing) {
            serverHost = resolveServerHost(address, account.getAccountType());
        }

        account.setCredentials(address, "");
        account.setServerUrl(serverHost, -1, 0);
        account.setEmailAddress(address);

        // Copies whatever host the account now reports into setupData, so an empty host from
        // proceedToServer is carried as empty.
        setupData.setServerUrl(account.getHost());

        applySyncSettings(this, account);
    }

    /**
     * Both preferences are stored as strings; an empty value gives the defaults of 900 (15 * 60)
     * and 90, while "30" parses to 30, and a non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static void applySyncSettings(final Context context, final Account account) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final String syncInterval = preferences.getString("sync_interval_preference", "");
        if (!syncInterval.isEmpty()) {
            account.syncInterval = Integer.parseInt(syncInterval);
        } else {
            account.syncInterval = 15 * 60;
        }

        final String syncLookback = preferences.getString("sync_lookback_preference", "");
        if (!syncLookback.isEmpty()) {
            account.syncLookback = Integer.parseInt(syncLookback);
        } else {
            account.syncLookback = 90;
        }
    }

    /**
     * Action 1 routes a clean lookup result to proceedToCredentials.
     */
    @Override
    public void onConfirm() {
        if (duplicateCheckRunning) {
            return;
        }

        final String address = setupFragment.getAddress();

        // Check for duplicate account
        final Account existingAccount = setupData.getAccount();
        final String type = existingAccount.getAccountType();
        final DuplicateCheckTask task = new DuplicateCheckTask(this, address, type, 1);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Action 2 routes a clean lookup result to proceedToServer; this is what the fragment's Next
     * button calls.
     */
    @Override
    public void checkDuplicateForServer() {
        final String address = setupFragment.getAddress();
        if (duplicateCheckRunning) {
            return;
        }
        final Account existingAccount = setupData.getAccount();
        final String type = existingAccount.getAccountType();
        final DuplicateCheckTask task = new DuplicateCheckTask(this, address, type, 2);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * We override finish() to handle the case where the account setup was never completed.
     * In this case, we want to return a "canceled" result to the authenticator, but only if
     * we have not already returned a result to the authenticator.
     */
    @Override
    public void finish() {
        // Clearing the response in setupData after onError ensures the authenticator is answered
        // at most once.
        if (hasAuthenticatorResponse) {
            final AccountAuthenticatorResponse response = setupData.getAuthenticatorResponse();
            if (response != null) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
                setupData.setAuthenticatorResponse(null);
            }
        }
        super.finish();
    }

    /**
     * The permission check runs first; the restriction check comes next and cancels the intent's
     * response directly, because hasAuthenticatorResponse has not been set yet at that point and
     * finish() would skip it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request permissions if they don't exist already.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        if (!AppRestrictions.checkAdditionalAccountsAllowed(this)) {
            cancelIntentAuthenticatorResponse();
            finish();
            return;
        }

        final Intent intent = getIntent();
        // The CREATE_ACCOUNT action forces mode 4; otherwise an explicit FLOW_MODE replaces
        // setupData, and with neither of these the existing setupData is kept.
        if ("com.garrobex.dav.CREATE_ACCOUNT".equals(intent.getAction())) {
            this.setupData = new SetupData(4, accountType);
        } else {
            final int mode = intent.getIntExtra("FLOW_MODE", -1);
            // If flow mode was explicitly set, override mode.
            if (mode != -1) {
                this.setupData = new SetupData(mode, accountType);
            }
        }
        final int setupMode = setupData.getSetupMode();
        if (setupMode == 5) {
            finish();
            return;

        } else if (setupMode == 7) {
            // Report whether any account exists at all.
            final long count = ProviderRecord.countAll(this, Account.ACCOUNT_URI);
            if (count > 0) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            return;

        } else if (setupMode == 6) {
            // An account with an id of 0 or more ends the activity here; a null account or a
            // negative id falls through to show the address screen.
            final ProviderRecord account = setupData.getAccount();
            if ((account != null) && (account.id >= 0)) {
                finish();
                return;
            }
        }

        // The layout must be inflated before findFragmentById can return the fragment declared in
        // it.
        setContentView(LayoutRes.accountSetupBasics);

        setupFragment = (AccountSetupBasicsFragment) getFragmentManager().findFragmentById(IdRes.setupFragment);
        duplicateCheckRunning = false;

        // The response is stored in setupData so later steps can answer it; the flag is set only
        // when one was actually supplied.
        final AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        setupData.setAuthenticatorResponse(response);
        if (response != null) {
            hasAuthenticatorResponse = true;
        }
    }

    /**
     * Used on the early restriction exit, before setupData has been set up, so it reads the
     * response straight from the intent.
     */
    private void cancelIntentAuthenticatorResponse() {
        final AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
        }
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

    /**
     * An inner class, so it can read paused and call the proceed methods; action 1 leads to
     * credentials and action 2 to server, while any other value does nothing.
     */
    private class DuplicateCheckTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final String address;
        private final String accountType;
        private final int action;

        public DuplicateCheckTask(final Context context, final String address, final String accountType, final int action) {
            this.context = context;
            this.address = address;
            this.accountType = accountType;
            // Setting the flag on the UI thread, before executeOnExecutor, closes the window in
            // which a second tap could start another task.
            duplicateCheckRunning = true;
            this.action = action;
        }

        @Override
        protected String doInBackground(final Void... params) {
            // A non-null result is treated as the existing account and shown in a dialog; null
            // means the address is free.
            return AccountUtils.findEmailAddress(context, address, accountType);
        }

        @Override
        protected void onCancelled(final String address) {
            duplicateCheckRunning = false;
            Logger2.debug(Logger2.TAG, "DuplicateCheckTask cancelled (AccountSetupBasics)");
        }

        @Override
        protected void onPostExecute(final String duplicate) {
            // Cleared before the paused check, so a result that is dropped still lets a later
            // confirm start a new lookup.
            duplicateCheckRunning = false;
            if (paused) {
                return;
            }
            if (duplicate != null) {
                final DialogFragment dialogFragment = NoteDialogFragment.newInstance(duplicate);
                final FragmentManager fragmentManager = getFragmentManager();
                dialogFragment.show(fragmentManager, "DuplicateAccountDialogFragment");
            } else {
                if (action == 1) {
                    proceedToCredentials();
                } else if (action == 2) {
                    proceedToServer();
                }
            }
        }
    }
}
