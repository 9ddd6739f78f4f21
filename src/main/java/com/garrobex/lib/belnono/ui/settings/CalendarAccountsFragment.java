/*
 * Lists every account of the subscribed-calendar type as a preference and keeps the list current.
 * onCreate builds an empty preference screen, registers for AccountManager updates and loads the
 * accounts; each update rebuilds the whole list, and onDestroy removes the listener. Tapping an
 * entry hands the account to the hosting activity if it implements AccountSelectionListener, or
 * else opens AccountSettingsActivity. The menu's add item starts the add-account flow.
 */
package com.garrobex.lib.belnono.ui.settings;

import app.sync.IconIds;
import app.sync.StringIds;
import app.sync.ThemeColorIds;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

public class CalendarAccountsFragment extends PreferenceFragment implements OnAccountsUpdateListener {
    private AccountManager accountManager;

    /**
     * Implemented by a hosting activity that handles account taps itself.
     */
    public static interface AccountSelectionListener {
        void onAccountSelected(Account account);
    }

    private void loadAccounts() {
        Account[] accounts = accountManager.getAccountsByType("com.garrobex.subscribed_calendar");

        PreferenceGroup screen = getPreferenceScreen();
        // All entries are removed before adding, so repeated calls never duplicate rows; with no
        // accounts left the activity is finished instead, for example after the last account is
        // removed.
        screen.removeAll();

        if(accounts.length == 0) {
            getActivity().finish();
            return;
        }

        for(Account account : accounts) {
            screen.addPreference(new AccountPreference(getActivity(), account));
        }
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        loadAccounts();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setHasOptionsMenu(true);
        // Rebuilds the options menu so the add item from onCreateOptionsMenu appears.
        getActivity().invalidateOptionsMenu();
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));

        getActivity().setTitle(getString(StringIds.accountListTitle).toUpperCase(Locale.getDefault()));

        accountManager = AccountManager.get(getActivity());
        // Passing true makes AccountManager call onAccountsUpdated right away with the current
        // accounts, in addition to the explicit loadAccounts below; the null handler delivers
        // updates on the main thread.
        accountManager.addOnAccountsUpdatedListener(this, null, true);

        loadAccounts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        MenuItem addAccountItem = menu.add(StringIds.addAccount);
        addAccountItem.setIcon(IconIds.addAccount);
        addAccountItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addAccountItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Passing the activity lets AccountManager launch the authenticator's add-account
                // screen itself; the result is not read here, and a new account reaches the list
                // through onAccountsUpdated.
                accountManager.addAccount("com.garrobex.subscribed_calendar", null, null, null, getActivity(), null, null);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // accountManager is only set in onCreate, hence the null check.
        if(accountManager != null)
            accountManager.removeOnAccountsUpdatedListener(this);
    }

    /**
     * One row per account, titled and keyed by the account name and handling its own clicks.
     */
    private static class AccountPreference extends Preference implements Preference.OnPreferenceClickListener {
        Account account;
        String accountName;

        AccountPreference(Context context, Account account) {
            super(context);

            this.account = account;
            this.accountName = account.name;

            setTitle(accountName);

            Drawable icon = context.getDrawable(IconIds.account);
            // mutate gives this row its own drawable state, so the tint does not spread to other
            // users of the same resource.
            icon.mutate();
            icon.setTint(context.getResources().getColor(ThemeColorIds.accountIconTint));

            setIcon(icon);
            setKey(accountName);
            // Rows are built from AccountManager each time, so nothing is written to shared
            // preferences.
            setPersistent(false);
            setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context context = getContext();

            // Delegates to the host when it implements the listener; otherwise starts
            // AccountSettingsActivity with the SHOW_DISAMBIGUATOR action and no extras.
            if(context instanceof AccountSelectionListener) {
                ((AccountSelectionListener) context).onAccountSelected(account);
            } else {
                Intent intent = new Intent();
                intent.setClass(getContext(), AccountSettingsActivity.class);
                intent.setAction("com.garrobex.lib.belnono.SHOW_DISAMBIGUATOR");
                getContext().startActivity(intent);
            }
            return true;
        }
    }
}
