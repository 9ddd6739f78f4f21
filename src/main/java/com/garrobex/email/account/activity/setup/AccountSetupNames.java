/*
 * Final setup step where the user confirms the account description and sender name before the
 * account is written to the provider. When the fragment reports Next, the activity reads both
 * values from its AccountSetupNamesFragment, copies them onto the SetupData account and saves on a
 * background task. The saving flag is set when a save starts and cleared when the task finishes;
 * while it is set, a second save and the back key are both blocked. After saving, either the
 * security activity starts with request code 0, whose result resumes the flow through
 * continueSetup, or continueSetup runs at once and this activity finishes.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.email.provider.ProviderHelper;
import com.garrobex.email.provider.contract.Account;
import email.settings.ActivityIntent;
import resources.IdRes;
import resources.LayoutRes;
import theming.ThemeManager;
import app.account.setup.AccountSetupUtils;
import app.window.WindowFlags;

/**
 * Prompts the user for the account description and name to use when sending outgoing messages.
 */
public class AccountSetupNames extends SetupBaseActivity implements AccountSetupNamesFragment.Callbacks {
    private AccountSetupNamesFragment fragment;
    private boolean shortcut;
    private boolean saving = false;

    /**
     * Passes the setup data, the shortcut choice and the current theme flavour as extras; onCreate
     * reads the shortcut extra back under the same key.
     */
    static void launch(Activity fromActivity, SetupData setupData, boolean shortcut) {
        Intent i = new ActivityIntent(fromActivity, AccountSetupNames.class);
        i.putExtra("com.garrobex.email.setupdata", setupData);
        i.putExtra("com.garrobex.email.shortcut", shortcut);
        i.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR", ThemeManager.getInstance(fromActivity).getCurrentFlavour());
        fromActivity.startActivity(i);
    }

    /**
     * Picks the next screen from the setup mode. Mode 8 returns to the basics screen for a result,
     * and any other non-zero mode starts a new-account flow. Mode 0 reopens basics with the
     * account, or opens nothing when the account is null. This activity finishes in every case.
     */
    private void continueSetup() {
        if (setupData.getMode() == 8) {
            AccountSetupBasics.launchForResult(this);
        } else if (setupData.getMode() != 0) {
                AccountSetupBasics.launchNewAccountFlow(this);
        } else {
            Account account = setupData.getAccount();

            if (account != null) {
                AccountSetupBasics.launchWithAccount(this, account);
            }
        }
        finish();
    }

    /**
     * Does nothing unless onSetupNext has set saving. A blank description keeps the account's
     * existing display name, while the sender name is always overwritten with the trimmed field
     * text. The serial executor runs saves one after another.
     */
    private void saveAccount() {
        if (saving) {
            Account account = setupData.getAccount();

            String accountDescription = fragment.getDisplayName();

            if (!TextUtils.isEmpty(accountDescription)) {
                account.setDisplayName(accountDescription);
            }

            account.setSenderName(fragment.getSenderName());
            new SaveAccountTask(account).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public void onSetupNext() {
        // Ignores repeated Next taps until the running save clears the flag in onPostExecute.
        if(saving) {
            return;
        }

        saving = true;
        saveAccount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 0 is the security activity started after a save; setup continues
            // whatever its result code.
            case 0: {
                continueSetup();
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a save runs; otherwise the activity leaves through continueSetup
        // instead of the default back handling.
        if(!saving) {
            continueSetup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we aren't using bundle state, then get out now.
        if (!usesBundleState()) {
            finish();
            return;
        } else {
            // Restore state info about what we're doing in the activity
            if (null == savedInstanceState) {
                // A fresh start takes the shortcut flag from the launch extras, and a recreated
                // activity takes it from onSaveInstanceState, so the choice survives recreation.
                Intent i = getIntent();
                Bundle b = i.getExtras();
                if (b != null) {
                    shortcut = b.getBoolean("com.garrobex.email.shortcut");
                }
            } else {
                shortcut = savedInstanceState.getBoolean("com.garrobex.email.shortcut");
            }
        }

        WindowFlags.applyWindowFlag(this);

        setContentView(LayoutRes.account_setup_names);
        // The fragment comes from the inflated layout, so it can be found only after
        // setContentView; saveAccount reads the names from it.
        fragment = (AccountSetupNamesFragment) getFragmentManager().findFragmentById(IdRes.setup_names_fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("com.garrobex.email.shortcut", shortcut);
    }

    private class SaveAccountTask extends AsyncTask<Void, Void, Boolean> {

        final AccountSetupNames activity = AccountSetupNames.this;

        private final Account account;
        private final Context context;

        SaveAccountTask(final Account account) {
            this.account = account;
            this.context = AccountSetupNames.this;
            // Also sets the flag here, so a task started from any path still blocks back and
            // further Next taps.
            AccountSetupNames.this.saving = true;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Update the provider
            final ContentValues cv = new ContentValues();
            // Writes the two name columns to the account row, then updates the remaining account
            // details.
            cv.put("displayName", account.getDisplayName());
            cv.put("senderName", account.getSenderName());
            account.update(context, cv);
            AccountSetupUtils.updateAccountDetails(context, account);

            ProviderHelper.touchProvider(activity);

            // Set shortcut on or off
            if (shortcut) {
                // With the shortcut flag on, the account shortcut is set to true and the
                // shortcut-only setting to false; with it off, only the hub shortcut is set to
                // false.
                AccountSetupUtils.updateAccountShortcut(context, account, true);
                AccountSetupUtils.updateShortcutOnly(context, account, false);
            } else {
                AccountSetupUtils.updateHubShortcut(context, account, false);
            }

            // This boolean arrives in onPostExecute as requirePINSetup.
            return Account.isFlagSetInDb(context, account.id);
        }

        @Override
        protected void onPostExecute(final Boolean requirePINSetup) {
            // Cleared before the cancellation check, so even a cancelled task leaves back and Next
            // usable again.
            AccountSetupNames.this.saving = false;

            if (isCancelled()) {
                return;
            }

            // The account still needs security setup, so start the account security activity.
            if (requirePINSetup) {
                // Request code 0 matches the case in onActivityResult, which resumes setup once
                // security setup returns.
                Intent i = AccountSecurity.createSecurityIntent(activity, account.id, false);
                activity.startActivityForResult(i, 0);
            } else {
                continueSetup();
            }
        }
    }

}
