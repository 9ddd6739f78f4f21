/*
 * Shows and edits one subscribed-calendar account: its name, automatic sync on or off, sync
 * interval, a link to server settings and a delete action. onCreate reads the name, interval and
 * enabled flag from the fragment arguments, builds the Account for them, and wires each preference
 * to a handler that applies the change through AccountHelper and writes the new value back into
 * the arguments. The arguments are the shared state: renameAccount reads them to reapply the sync
 * settings to the renamed account. Deletion runs from the menu item to DeleteAccountDialog, then
 * onDeleteConfirmed, then AccountManager removal, whose callback leaves the screen.
 */
package com.garrobex.lib.belnono.ui.settings;

import app.sync.AccountHelper;
import app.sync.CalendarWriter;
import app.sync.DialogResIds;
import app.sync.IconIds;
import app.sync.LayoutResIds;
import app.sync.StringIds;

import app.common.Logger2;

import app.dialog.ConfirmDialogFragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garrobex.lib.belnono.AccountDetails;

import java.io.IOException;

/**
 * Also serves as the validator of the name preference, so validate() decides when the rename
 * dialog's OK button is enabled.
 */
public class AccountSettingsFragment extends PreferenceFragment implements ValidatingEditTextPreference.TextValidator {
    ValidatingEditTextPreference namePreference;
    DropDownPreference syncIntervalPreference;
    CheckBoxPreference syncEnabledPreference;
    AccountManager accountManager;
    /**
     * Replaced by an Account with the new name after each successful rename, so later handlers act
     * on the current name.
     */
    Account account;

    /**
     * Set in onAttach; used by the delete path and the rename callback.
     */
    private Context context;

    /**
     * Packs the details under the argument keys that onCreate and the change handlers read; those
     * handlers later overwrite the same keys with edited values.
     */
    public static AccountSettingsFragment newInstance(AccountDetails accountDetails) {
        AccountSettingsFragment settingsFragment = new AccountSettingsFragment();
        Bundle args = new Bundle();
        args.putString("name", accountDetails.name);
        args.putInt("sync-interval", accountDetails.syncInterval);
        args.putBoolean("sync-enabled", accountDetails.needsCleanup);
        args.putLong("calendar-id", accountDetails.lastSyncTime);
        settingsFragment.setArguments(args);
        return settingsFragment;
    }

    /**
     * Confirmation dialog that reports back through the target fragment set in newInstance, looked
     * up again with getTargetFragment when the dialog is built.
     */
    public static class DeleteAccountDialog extends DialogFragment {

        public static DeleteAccountDialog newInstance(AccountSettingsFragment target) {
            DeleteAccountDialog dialog = new DeleteAccountDialog();
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            final AccountSettingsFragment fragment = (AccountSettingsFragment) getTargetFragment();

            return new AlertDialog.Builder(context)
                    .setTitle(context.getString(StringIds.deleteAccountDialogTitle))
                    .setMessage(context.getString(StringIds.deleteAccountDialogMessage))
                    .setCancelable(true)
                    .setPositiveButton(context.getString(StringIds.deleteAccount), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both buttons dismiss first and then pass the choice to the fragment;
                            // true starts removal, false only pops the back stack.
                            dismiss();
                            fragment.onDeleteConfirmed(true);
                        }
                    })
                    .setNegativeButton(context.getString(StringIds.cancelButton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                            fragment.onDeleteConfirmed(false);
                        }
                    })
                    .create();
        }
    }

    /**
     * Runs when AccountManager finishes the removal. Cancellation is logged at debug level and IO
     * or authenticator failures at error level, but in every case the screen is left: the back
     * stack is popped if a FragmentManager is still attached, then the hosting activity is
     * finished.
     */
    AccountManagerCallback<Bundle> removeAccountCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // getResult rethrows what the removal failed with; the returned Bundle is not
                // used.
                future.getResult();
            } catch (OperationCanceledException e) {
                Logger2.debug("AccountSettingsFragment", "removeAccount was canceled");
            } catch (IOException | AuthenticatorException e) {
                Logger2.error("AccountSettingsFragment", e, "removeAccount failed");
            }

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }

            getActivity().finish();
        }
    };

    AccountManagerCallback<Account> renameCallback = new AccountManagerCallback<Account>() {
        @Override
        public void run(AccountManagerFuture<Account> future) {
            // Validate the calendar now that the account has been renamed.
            CalendarWriter.validateCalendar(getActivity().getContentResolver(), context, account);
        }
    };

    /**
     * Adds the dialog under the tag DeleteAccountDialog; a button press in it calls
     * onDeleteConfirmed.
     */
    private void showDeleteDialog() {
        DeleteAccountDialog dialog = DeleteAccountDialog.newInstance(this);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(dialog, "DeleteAccountDialog");
        fragmentTransaction.commit();
    }

    /**
     * Runs as the name preference's change listener, so the return value decides whether the new
     * text is kept. The calendar is renamed first, and the account only if that succeeds;
     * otherwise an error dialog is shown and false keeps the old name.
     */
    private boolean renameAccount(String name) {
        long calendarId = getArguments().getLong("calendar-id");
        if(CalendarWriter.renameCalendar(getActivity().getContentResolver(), account, calendarId, name)) {
            AccountHelper.renameAccount(accountManager, account, name, renameCallback);
            Logger2.info("AccountSettingsFragment", "Account renamed - from=%s, to=%s",
                    Logger2.redact("AccountSettingsFragment", account.name),
                    Logger2.redact("AccountSettingsFragment", name));
        } else {
            Logger2.warn("AccountSettingsFragment", "Failed to rename calendar: %s", Logger2.redact("AccountSettingsFragment", name));
            showError(StringIds.renameFailedTitle, StringIds.renameFailedMessage);
            return false;
        }
        // From here on the fragment works with the renamed account, so the auto-sync flag and
        // interval stored in the arguments are applied to it again.
        account = new Account(name, "com.garrobex.subscribed_calendar");

        boolean syncEnabled = getArguments().getBoolean("sync-enabled");
        AccountHelper.setAutoSyncEnabled(account, syncEnabled);

        int syncInterval = getArguments().getInt("sync-interval");
        AccountHelper.setSyncInterval(account, syncInterval);

        getActivity().setTitle(name);

        // Keeps the arguments matching the account's current name.
        getArguments().putString("name", name);
        return true;
    }

    private void onDeleteConfirmed(boolean confirmed) {
        if (confirmed) {
            // A null activity and null handler start an asynchronous removal whose callback runs
            // on the main thread.
            AccountManager.get(context).removeAccount(account, null, removeAccountCallback, null);
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        }
    }

    private void openServerSettings() {
        Intent intent = new Intent(getActivity(), AccountSettingsServerActivity.class);
        // The Account is passed to the server settings screen as a parcelable extra under the key
        // account.
        intent.putExtra("account", account);
        startActivity(intent);
    }

    private void onSyncEnabledChanged(boolean syncEnabled) {
        AccountHelper.setAutoSyncEnabled(account, syncEnabled);
        Logger2.info("AccountSettingsFragment", "Account sync enabled changed - id=%s",
                Logger2.redact("AccountSettingsFragment", account.name));
        // Stored so that renameAccount reapplies the current flag, not the one the fragment was
        // created with.
        getArguments().putBoolean("sync-enabled", syncEnabled);
    }

    private void onSyncIntervalChanged(int intervalSeconds) {
        AccountHelper.setSyncInterval(account, intervalSeconds);
        Logger2.info("AccountSettingsFragment", "Account sync interval changed - id=%s",
                Logger2.redact("AccountSettingsFragment", account.name));
        // Stored so that renameAccount reapplies the current interval to the renamed account.
        getArguments().putInt("sync-interval", intervalSeconds);
    }

    private void populateIntervals() {
        String[] intervalNames = getResources().getStringArray(LayoutResIds.layoutId);
        // Paired by index with the names in the string array, so both must stay in the same order;
        // the loop runs over the names, so the array must not hold more than six entries.
        int[] intervalSeconds = new int[]{
                21600,
                43200,
                86400,
                172800,
                604800,
                0
        };

        for(int i = 0; i < intervalNames.length; i++)
            syncIntervalPreference.addEntry(intervalNames[i], intervalSeconds[i]);
    }

    /**
     * The preference starts with the account name and uses this fragment as its validator;
     * accepted edits go through renameAccount.
     */
    private void setupNamePreference(String name) {
        namePreference = (ValidatingEditTextPreference) findPreference("belnono_pref_key_name");
        namePreference.setText(name);
        namePreference.setValidator(this);
        namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                return renameAccount((String) value);
            }
        });
    }

    private void setupSyncEnabled(boolean syncEnabled) {
        syncEnabledPreference = (CheckBoxPreference) findPreference("belnono_pref_key_sync_enabled");
        syncEnabledPreference.setChecked(syncEnabled);
        syncEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean syncEnabled = (boolean) newValue;
                onSyncEnabledChanged(syncEnabled);
                return true;
            }
        });
    }

    private void setupSyncInterval(int syncInterval) {
        syncIntervalPreference = (DropDownPreference) findPreference("belnono_pref_key_sync_interval");
        // Entries must exist before selectValue, which selects only a value found among them. The
        // listener is attached afterwards, so the initial selection does not reach
        // onSyncIntervalChanged.
        populateIntervals();
        syncIntervalPreference.selectValue(syncInterval);
        syncIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int intervalSeconds = (int) newValue;
                onSyncIntervalChanged(intervalSeconds);
                return true;
            }
        });
    }

    /**
     * Shows a ConfirmDialogFragment with the given title and message resources.
     */
    private void showError(int titleRes, int bodyRes) {

        ConfirmDialogFragment errorDialogFragment = ConfirmDialogFragment.newInstance(titleRes, bodyRes);
        errorDialogFragment.show(getFragmentManager(), "error-dialog-fragment");
    }

    @Override
    public boolean validate(String input) {
        if(input.equals(namePreference.getCurrentText())) {
            return true;
        } else {
            if(!input.isEmpty() && AccountHelper.isAccountNameUnused(accountManager, input)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Needed for onCreateOptionsMenu to be called, which adds the delete item.
        setHasOptionsMenu(true);
        addPreferencesFromResource(DialogResIds.dialogId);

        Bundle args = getArguments();
        String name = args.getString("name");
        int syncInterval = args.getInt("sync-interval");
        boolean enabled = args.getBoolean("sync-enabled");
        // The account type string must match the one used in renameAccount, or the rebuilt Account
        // would refer to another account.
        account = new Account(name, "com.garrobex.subscribed_calendar");
        accountManager = AccountManager.get(getActivity());

        setupNamePreference(name);
        setupSyncInterval(syncInterval);
        setupSyncEnabled(enabled);

        findPreference("belnono_pref_key_server_settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openServerSettings();
                return true;
            }
        });

        getActivity().setTitle(name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the delete item as the only entry in the menu.
        menu.clear();

        MenuItem deleteAccountButton = menu.add(StringIds.deleteAccount);
        deleteAccountButton.setIcon(IconIds.deleteAccount);
        deleteAccountButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        deleteAccountButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showDeleteDialog();
                return true;
            }
        });
    }
}
