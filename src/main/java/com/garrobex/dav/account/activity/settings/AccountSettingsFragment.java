/*
 * Shows and edits the settings of one DAV account as a preference screen. onCreate reads the
 * account id and type from the arguments that newInstance builds. It then starts a background
 * AccountLoadTask for the account record and a cursor loader for the account color. Once the
 * record arrives, setupAccountUi fills the preferences and registers this fragment as their change
 * listener; setupDone makes it run only once, whether it is reached from onPostExecute or onStart.
 * Each edit goes through onPreferenceChange, which updates the in-memory record or the system sync
 * flags and then saves. A delete menu item opens DeleteAccountDialog, whose answer comes back
 * through confirmDelete to remove the Android account and leave the screen.
 */
package com.garrobex.dav.account.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.device2.BuildFlags;
import dav.account.DavAccountHelper;
import app.common.Logger2;
import app.calllog.AccountUtilities;
import resources.DrawableIds;
import resources.StringIds;
import resources.XmlIds;
import sync.util.AccountUtils;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.pim.settings.custom.ColorPreferenceCompat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccountSettingsFragment extends PreferenceFragmentCompat implements LoaderManager.LoaderCallbacks<Cursor>, Preference.OnPreferenceChangeListener {
    /**
     * Read from the arguments and handed to DeleteAccountDialog, which uses it to pick the delete
     * message.
     */
    private String accountType;
    /**
     * Holds -1 when the argument is missing; only a non-negative id starts loading. The same id
     * feeds the color picker intent and the loader query.
     */
    private long accountId;
    /**
     * Last color read from column 1 of the loader cursor; it stays 0 until the loader delivers a
     * row.
     */
    private int accountColor;
    /**
     * Built in setupAccountUi from the record's email address and type, so it is null until setup.
     * It is the account whose sync flags are read and written and which is removed on delete.
     */
    private Account androidAccount;
    @Deprecated
    private com.garrobex.dav.provider.contract.Account account;
    /**
     * Never null: it starts as NO_OP and setListener swaps a null argument for NO_OP, so callers
     * call it without checks.
     */
    private AccountSettingsListener listener = NoOpListener.NO_OP;
    private EditTextPreference descriptionPref;
    private ListPreference syncIntervalPref;
    private ListPreference pastEventsPref;
    private CheckBoxPreference contactsSyncPref;
    private CheckBoxPreference calendarSyncPref;
    private ColorPreferenceCompat colorPref;
    /**
     * onPause saves only while this is true; setup and a failed load both clear it.
     */
    private boolean dirty;
    /**
     * Cancelled before each new load and in onDestroy so only one load is in flight.
     */
    private AsyncTask<?, ?, ?> loadTask;
    /**
     * Guards setupAccountUi so that onCreate, onPostExecute and onStart never build the UI twice.
     */
    private boolean setupDone;

    /**
     * Reads the record off the main thread and hands it to onPostExecute in a one-entry map under
     * the key "account".
     */
    private class AccountLoadTask extends AsyncTask<Long, Void, Map<String, Object>> {
        @Override
        protected Map<String, Object> doInBackground(Long... params) {
            long accountId = params[0];
            com.garrobex.dav.provider.contract.Account a = com.garrobex.dav.provider.contract.Account.findById(getActivity(), accountId);
            Map<String, Object> result = new HashMap<>(1);
            result.put("account", a);
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            // Results from a cancelled task are dropped, so a load cancelled by onDestroy or a
            // newer load never touches the fragment.
            if (isCancelled()) return;

            Object accountObj = result.get("account");
            com.garrobex.dav.provider.contract.Account a = (com.garrobex.dav.provider.contract.Account) accountObj;
            // A missing record leaves the UI unbuilt and reports the failure to the listener
            // instead.
            if (a == null) {
                dirty = false;
                listener.onAccountLoadFailed();
            } else {
                account = a;
                if (!setupDone) setupAccountUi();
            }
        }
    }

    /**
     * Default listener whose callbacks do nothing, used until a real one is set.
     */
    private static class NoOpListener implements AccountSettingsListener {
        static final AccountSettingsListener NO_OP = new NoOpListener();

        @Override
        public void onOpenServerSettings(com.garrobex.dav.provider.contract.Account a) { }

        @Override
        public void onAccountLoadFailed() { }
    }

    /**
     * Needs account to be non-null and every preference key it looks up to be in the inflated XML,
     * because the findPreference results are cast and dereferenced without checks.
     */
    private void setupAccountUi() {
        setupDone = true;
        dirty = false;
        // Must come before setupDataUsagePrefs, which reads the system sync flags for this
        // account.
        androidAccount = new Account(account.emailAddress, account.accountType);

        // action bar title
        getActivity().setTitle(account.getDescriptionText());

        // UI pref values/listeners
        setupDescriptionPref();
        setupColorPicker();
        setupSyncIntervalPref();
        setupDataUsagePrefs();

        // open server settings when requested
        final Preference openServerSettings = findPreference("dav_account_server_settings");
        // Hands the current record to the listener and returns true to mark the click as handled.
        openServerSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                listener.onOpenServerSettings(account);
                return true;
            }
        });
    }

    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    static AccountSettingsFragment newInstance(long accountId, String accountType) {
        Bundle args = new Bundle();
        args.putLong("AccountSettingsFragment.AccountId", accountId);
        args.putString("AccountSettingsFragment.AccountType", accountType);
        AccountSettingsFragment result = new AccountSettingsFragment();
        result.setArguments(args);
        return result;
    }

    /**
     * Only changes the in-memory record and the UI; onPreferenceChange saves afterwards. Blank
     * input falls back to the email address: "  " trims to "" and becomes emailAddress.
     */
    private void applyDescription(Object newVal) {
        String newDesc = newVal.toString().trim();
        if (TextUtils.isEmpty(newDesc)) {
            newDesc = account.emailAddress;
        }
        descriptionPref.setSummary(newDesc);
        descriptionPref.setText(newDesc);
        account.description = newDesc;

        // also change the action bar title
        getActivity().setTitle(account.getDescriptionText());
    }

    /**
     * A yes answer starts an asynchronous removal; with a null handler, AccountManager runs
     * removeAccountCallback on the main thread. A no answer just pops the back stack.
     */
    private void confirmDelete(boolean confirmed) {
        if (confirmed) {
            AccountManager
                    .get(getActivity())
                    .removeAccount(
                            androidAccount, removeAccountCallback, null);
        } else {
            FragmentManager fmgr = getFragmentManager();
            if(fmgr != null) {
                fmgr.popBackStack();
            }
        }
    }

    private void applySyncAutomatically(Object newVal, String authority) {
        // Boolean.parseBoolean gives true only for "true" in any case; any other text turns
        // automatic sync off.
        boolean syncAutomatically = Boolean.parseBoolean(newVal.toString());
        ContentResolver.setSyncAutomatically(androidAccount, authority, syncAutomatically);
    }

    /**
     * Shows the display entry that matches the chosen value, stores the number and, for -1, also
     * clears the calendar auto-sync flag. The contacts flag is left as it is.
     */
    private void applySyncInterval(Object newVal) {
        String newValStr = newVal.toString();
        // findIndexOfValue gives the position of the value in the entry-values array, and the same
        // position in getEntries() is its label.
        int entryPos = syncIntervalPref.findIndexOfValue(newValStr);
        syncIntervalPref.setSummary(syncIntervalPref.getEntries()[entryPos]);
        syncIntervalPref.setValue(newValStr);

        int syncInterval = Integer.parseInt(newValStr);
        account.setSyncInterval(syncInterval);
        // an interval of -1 also turns off automatic calendar sync
        if (syncInterval == -1) {
            ContentResolver.setSyncAutomatically(androidAccount, CalendarContract.AUTHORITY, false);
        }
    }

    /**
     * Same label lookup as applySyncInterval; the number goes straight into syncLookback.
     */
    private void applySyncPastEvents(Object newVal) {
        String newValStr = newVal.toString();
        int entryPos = pastEventsPref.findIndexOfValue(newValStr);
        pastEventsPref.setSummary(pastEventsPref.getEntries()[entryPos]);
        pastEventsPref.setValue(newValStr);
        int syncPastEvents = Integer.parseInt(newValStr);
        account.syncLookback = syncPastEvents;
    }

    /**
     * Builds the full value set from the in-memory record and writes it back. It is called after
     * each handled change and from onPause while dirty.
     */
    private void saveAccount() {
        ContentValues accountValues = DavAccountHelper.buildAccountValues(account);
        account.update(getActivity(), accountValues);
    }

    /**
     * The intent extras give the picker the account id and hide its "no color" choice.
     * accountColor may still be 0 here; onLoadFinished pushes the real color once it arrives.
     */
    private void setupColorPicker() {
        colorPref = (ColorPreferenceCompat) findPreference("account_color");
        Intent i = colorPref.getIntent();
        i.putExtra("account_id", accountId);
        i.putExtra("support_nocolor", false);
        colorPref.setIntent(i);
        colorPref.setColor(accountColor);
    }

    /**
     * Summary and text both start from the stored description, and later edits come back through
     * onPreferenceChange.
     */
    private void setupDescriptionPref() {
        descriptionPref = (EditTextPreference) findPreference("dav_account_description");
        descriptionPref.setSummary(account.getDescription());
        descriptionPref.setText(account.getDescription());
        descriptionPref.setOnPreferenceChangeListener(this);
    }

    /**
     * The calendar preferences stay only for CalDAV accounts with calendar enabled, and the
     * contacts preference only under the condition below. Every other case removes them from the
     * category, so listeners are attached only to preferences that are kept.
     */
    private void setupDataUsagePrefs() {
        PreferenceGroup dataUsageCategory = (PreferenceCategory) findPreference("dav_data_usage");

        pastEventsPref = (ListPreference) findPreference("dav_account_sync_past_events");
        calendarSyncPref = (CheckBoxPreference) findPreference("dav_account_sync_calendar");

        if (account.accountType.equals("com.garrobex.dav.caldav") && account.calendarEnabled) {
            pastEventsPref.setValue(
                    String.valueOf(account.getSyncLookback()));
            pastEventsPref.setSummary(pastEventsPref.getEntries()[pastEventsPref.findIndexOfValue(
                    Integer.toString(account.getSyncLookback()))]);
            pastEventsPref.setOnPreferenceChangeListener(this);

            // The checkbox mirrors the system auto-sync flag for this account, not a field of the
            // record.
            calendarSyncPref.setChecked(ContentResolver.getSyncAutomatically(
                    androidAccount, CalendarContract.AUTHORITY));
            calendarSyncPref.setOnPreferenceChangeListener(this);
            calendarSyncPref.setEnabled(true);
        } else {
            dataUsageCategory.removePreference(pastEventsPref);
            dataUsageCategory.removePreference(calendarSyncPref);
        }

        contactsSyncPref = (CheckBoxPreference) findPreference("dav_account_sync_contacts");
        // Contacts sync is shown only for DrateRix accounts with contacts enabled.
        if (account.accountType.equals("com.garrobex.dav.draterix") &&
            account.contactsEnabled) {
            contactsSyncPref = (CheckBoxPreference) findPreference("dav_account_sync_contacts");
            contactsSyncPref.setChecked(ContentResolver.getSyncAutomatically(
                    androidAccount, ContactsContract.AUTHORITY));
            contactsSyncPref.setOnPreferenceChangeListener(this);
            contactsSyncPref.setEnabled(true);
        } else {
            dataUsageCategory.removePreference(contactsSyncPref);
        }
    }

    /**
     * Precondition: the stored interval must be one of the list's entry values, because its
     * position indexes getEntries() for the summary.
     */
    private void setupSyncIntervalPref() {
        syncIntervalPref = (ListPreference) findPreference("dav_account_sync_interval");
        syncIntervalPref.setValue(
                String.valueOf(account.getSyncInterval()));
        syncIntervalPref.setSummary(syncIntervalPref.getEntries()[syncIntervalPref.findIndexOfValue(
                Integer.toString(account.getSyncInterval()))]);
        syncIntervalPref.setOnPreferenceChangeListener(this);
    }

    /**
     * Cancels any earlier load and runs the new one on the shared thread pool. It also starts
     * loader 0, whose callbacks are this fragment and which delivers the color.
     */
    private void loadAccount(long accountId) {
        AccountUtils.cancelTaskInterrupting(loadTask);
        loadTask = new AccountLoadTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{ accountId });
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * An empty cursor is ignored. Otherwise the color is cached in accountColor, so a later
     * setupColorPicker uses it, and is pushed to the picker right away if it already exists.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        if (!cursor.moveToFirst()) return;
        int newColor = accountColor = cursor.getInt(1);
        if (colorPref != null) {
            colorPref.setColor(newColor);
        }
    }

    /**
     * Passing null restores the no-op listener.
     */
    void setListener(AccountSettingsListener listener) {
        if (listener == null) {
            listener = NoOpListener.NO_OP;
        }
        this.listener = listener;
    }

    /**
     * Returns true for the five known keys so the preference keeps the new value, and false for
     * any other key so the change is rejected. Only handled changes are saved.
     */
    @Override
    public boolean onPreferenceChange(Preference p, Object newVal) {
        final String key = p.getKey();
        if (key.equals("dav_account_description")) {
            applyDescription(newVal);
        } else if (key.equals("dav_account_sync_interval")) {
            applySyncInterval(newVal);
        } else if (key.equals("dav_account_sync_past_events")) {
            applySyncPastEvents(newVal);
        } else if (key.equals("dav_account_sync_calendar")) {
            applySyncAutomatically(newVal, CalendarContract.AUTHORITY);
        } else if (key.equals("dav_account_sync_contacts")) {
            applySyncAutomatically(newVal, ContactsContract.AUTHORITY);
        } else {
            return false;
        }
        saveAccount();
        return true;
    }

    /**
     * Loading starts only for a non-negative id while setup is not yet done. accountType is read
     * from the same arguments for the delete dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            accountId = args.getLong("AccountSettingsFragment.AccountId", -1);
            if (accountId >= 0 && !setupDone) {
                loadAccount(accountId);
            }
            accountType = args.getString("AccountSettingsFragment.AccountType", null);
        }
    }

    /**
     * Callbacks to the host: opening server settings for the loaded record, and a failed load.
     */
    public interface AccountSettingsListener {
        void onOpenServerSettings(com.garrobex.dav.provider.contract.Account a);

        void onAccountLoadFailed();
    }

    /**
     * Confirmation dialog that reports its answer to the target fragment set in newInstance.
     */
    public static class DeleteAccountDialog extends DialogFragment {
        /**
         * Every type other than CalDAV gets the DrateRix message.
         */
        private String getDeleteMessage(Context context, String accountType) {
            if (accountType.equals("com.garrobex.dav.caldav")) {
                return context.getString(StringIds.deleteCaldavMessage);
            } else {
                return context.getString(StringIds.deleteDraterixMessage);
            }
        }

        /**
         * Stores the type under the same key the fragment uses, and registers the fragment as
         * target so the buttons can call confirmDelete.
         */
        static DeleteAccountDialog newInstance(AccountSettingsFragment target, String accountType) {
            DeleteAccountDialog dad = new DeleteAccountDialog();
            dad.setTargetFragment(target, 0);
            Bundle args = new Bundle(1);
            args.putString("AccountSettingsFragment.AccountType", accountType);
            dad.setArguments(args);
            return dad;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            final AccountSettingsFragment fragment =
                    (AccountSettingsFragment) getTargetFragment();

            String accountType = getArguments().getString("AccountSettingsFragment.AccountType");
            // No type means no dialog is built.
            if (accountType == null) return null;

            String message = getDeleteMessage(context, accountType);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(context.getString(StringIds.deleteAccountTitle))
                    .setMessage(message).setCancelable(true)
                    .setPositiveButton(context.getString(StringIds.delete),
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface arg0, int arg1) {
                                               dismiss();
                                               // The dialog is dismissed first, then the fragment
                                               // removes the account.
                                               fragment.confirmDelete(true);
                                           }
                                       })
                    .setNegativeButton(context.getString(StringIds.cancel),
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface arg0, int arg1) {
                                               dismiss();
                                               fragment.confirmDelete(false);
                                           }
                                       });
            // The created dialog passes through DavAccountHelper.tintDialogButtons before it is
            // returned.
            return DavAccountHelper.tintDialogButtons(builder.create());
        }
    }

    /**
     * Builds the cursor loader from the account query for the current accountId, taking its URI,
     * projection, selection, arguments and order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        ContentQuery query = AccountUtilities.accountQuery(accountId);

        return new CursorLoader(getActivity(), query.getUri(), query.getProjection(),
                                   query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Clears the menu first so only the delete action shows, always on the action bar.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        MenuItem deleteItem =
                menu.add(StringIds.delete);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        deleteItem.setIcon(DrawableIds.dav_ic_delete_red_a400_24dp);
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AccountSettingsFragment.DeleteAccountDialog dad =
                        AccountSettingsFragment.DeleteAccountDialog.newInstance(AccountSettingsFragment.this, accountType);
                // The dialog is shown by adding it under the tag "DeleteAccountDialog" in a new
                // transaction.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(dad, "DeleteAccountDialog")
                        .commit();
                return true;
            }
        });
    }

    /**
     * getResult throws if removal was cancelled or failed; these errors are only logged. In every
     * case the back stack is popped and the activity finished, with null checks in case the
     * fragment is already detached.
     */
    AccountManagerCallback<Boolean> removeAccountCallback = new AccountManagerCallback<Boolean>() {
        @Override
        public void run(AccountManagerFuture<Boolean> future) {
            try {
                future.getResult();
            } catch (OperationCanceledException e) {
                Logger2.d(BuildFlags.TAG, "removeAccount was canceled");
            } catch (IOException e) {
                Logger2.d(BuildFlags.TAG, "removeAccount failed: " + e);
            } catch (AuthenticatorException e) {
                Logger2.d(BuildFlags.TAG, "removeAccount failed: " + e);
            }
            FragmentManager fmgr = getFragmentManager();
            if(fmgr != null) {
                fmgr.popBackStack();
            }
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a load still in flight so its result cannot arrive after the fragment is
        // destroyed.
        AccountUtils.cancelTaskInterrupting(loadTask);
        loadTask = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes pending edits when the screen goes to the background.
        if (dirty) saveAccount();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the UI if the record is loaded but setup has not run yet.
        if(account != null && !setupDone) setupAccountUi();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Inflates the preference XML whose keys the setup methods look up.
        addPreferencesFromResource(XmlIds.accountPreferences);
    }
}
