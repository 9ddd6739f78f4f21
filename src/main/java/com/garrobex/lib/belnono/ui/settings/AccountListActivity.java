/*
 * Lists the names of the subscribed calendar accounts and keeps the list current through an
 * AccountManager listener. refreshAccounts reloads both the cached account array and the adapter
 * in the same order, so list positions index the array, and it closes the screen when no such
 * accounts remain. Tapping a row opens AccountSettingsActivity for that account, and the menu
 * starts adding a new one.
 */
package com.garrobex.lib.belnono.ui.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrobex.common.logging.Logger;
import com.garrobex.concierge.ConciergeUtils;
import com.garrobex.infrastructure.R;

/**
 * Shows a list of all Subscription accounts.
 */
@SuppressLint("Registered")
public class AccountListActivity extends ListActivity implements OnAccountsUpdateListener {
    private static final String TAG = "AccountListActivity";

    private AccountManager accountManager;

    private ArrayAdapter<String> accountAdapter;

    // Cache the set of Accounts. These need to match up with the items displayed in the list view.
    private Account[] accounts;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing here leaves accountManager null, which onDestroy checks for.
        if(!ConciergeUtils.hasRequiredPermissions(this)) {
            finish();
            return;
        }

        accountManager = AccountManager.get(this);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Logger.d(TAG, "Cannot show back arrow in action bar because actionBar is null!");
        }

        getListView().setDivider(null);

        accountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // With auto-notify off, clear and each add do not redraw the list; refreshAccounts
        // notifies once after filling it.
        accountAdapter.setNotifyOnChange(false);
        setListAdapter(accountAdapter);

        // The listener below is registered with updateImmediately true, so onAccountsUpdated also
        // fires at once and the accounts load a second time. A null handler delivers updates on
        // the main thread.
        refreshAccounts();

        // Register for updates and get initial accounts state.
        accountManager.addOnAccountsUpdatedListener(this, null, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove Account change listener.
        if (accountManager != null) {
            accountManager.removeOnAccountsUpdatedListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.belnono_account_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success;
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            success = true;
        } else if (id == R.id.belnono_action_add_account) {
            // Passing this activity lets the authenticator launch its own UI; the callback and
            // handler are null, so no result is delivered here.
            accountManager.addAccount("com.garrobex.subscribed_calendar", null, null, null, this, null, null);
            success = true;
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Launch the Account Settings Activity.
        Intent intent = new Intent(this, AccountSettingsActivity.class);
        // The settings activity opens one account for ACTION_VIEW, else its list of accounts.
        intent.setAction(Intent.ACTION_VIEW);
        // The position is valid as an index because the adapter was filled from this same array in
        // the same order.
        intent.putExtra("account", accounts[position]);
        startActivity(intent);
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        refreshAccounts();
    }

    private void refreshAccounts() {
        accounts = accountManager.getAccountsByType("com.garrobex.subscribed_calendar");
        accountAdapter.clear();
        // The adapter is cleared before this check, so an empty result leaves an empty list as the
        // activity finishes.
        if (accounts.length == 0) {
            finish();
        } else {
            for (Account account : accounts) {
                accountAdapter.add(account.name);
            }
            accountAdapter.notifyDataSetChanged();
        }
    }
}
