/*
 * Hosts the settings screen in one fragment container. An ACTION_VIEW intent goes straight to one
 * account's settings; any other launch shows the account list, and picking an account swaps in
 * that account's settings fragment. Each settings fragment is built from details that
 * AccountHelper reads through AccountManager. The theme flavour is resolved before the activity is
 * created, saved with the instance state and applied in setTheme, which overrides whatever theme
 * id it is given.
 */
package com.garrobex.lib.belnono.ui.settings;

import app.base.CompatToolbarActivity;

import app.profile.PermissionRequester;

import app.sync.AccountHelper;
import app.sync.ResourceIds;
import app.sync.StringIds;
import app.sync.StringResIds;

import app.theme2.ThemeHelper;

import theming.ThemeConfig;
import theming.ThemeManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

/**
 * Settings activity, showing either the list of accounts or the settings of a single account.
 */
public class AccountSettingsActivity extends CompatToolbarActivity implements CalendarAccountsFragment.AccountSelectionListener {
    /**
     * Null until onCreate resolves it; setTheme reads it, so it must be set before any theme
     * application that should honour it.
     */
    private String themeFlavour;

    private AccountSettingsFragment fragmentForAccount(Account account) {
        return AccountSettingsFragment.newInstance(AccountHelper.readAccountDetails(AccountManager.get(this), account));
    }

    private AccountSettingsFragment fragmentForIntent(Intent intent) {
        // Reads the account from the extra named account, the same extra the server settings
        // activity reads.
        return fragmentForAccount(intent.<Account>getParcelableExtra("account"));
    }

    @Override
    public int getTitleStyle() {
        return StringResIds.titleStringId;
    }

    @Override
    protected void onSupportActionBarReady(androidx.appcompat.app.ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Registers three flavour options with ThemeHelper: the theme manager's default and
        // alternate flavours, and one named by a string resource, each paired with string resource
        // ids.
        ThemeHelper.applyFlavourOptions(
                this,
                new ThemeConfig.ThemeConfigBuilder(ThemeManager.getInstance(this).getDefaultFlavour(), StringResIds.summaryStringId).build(),
                new ThemeConfig.ThemeConfigBuilder(ThemeManager.getInstance(this).getAlternateFlavour(), StringResIds.messageStringId).build(),
                new ThemeConfig.ThemeConfigBuilder(getResources().getString(StringIds.themeFlavourName), StringResIds.summaryStringId).setAlternateResId(StringResIds.messageStringId).build()
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resolved before super.onCreate, so setTheme calls from then on, including any made
        // during super.onCreate, see the flavour; after recreation, savedInstanceState carries the
        // saved one back in.
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState, null);
        super.onCreate(savedInstanceState);

        // Finishes at once, before any fragment is added, when the permission check reports false.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        // After recreation the fragment manager restores the current fragment itself, and adding
        // one again would stack a duplicate.
        if (savedInstanceState == null) {
            PreferenceFragment fragment;
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                // Opened for a specific account.
                fragment = fragmentForIntent(intent);
            } else {
                // Otherwise show the list of accounts.
                fragment = new CalendarAccountsFragment();
            }

            getFragmentManager().beginTransaction().replace(ResourceIds.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity instead of navigating to a parent, returning to
        // whatever launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String flavour = themeFlavour;
        if (flavour != null) {
            // Stored in the bundle that onCreate later passes to resolveThemeFlavour.
            outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", flavour);
        }
    }

    @Override
    public void onAccountSelected(Account account) {
        // Not added to the back stack, so back leaves the activity rather than returning to the
        // account list.
        getFragmentManager().beginTransaction().replace(ResourceIds.fragmentContainer, fragmentForAccount(account)).commit();
    }

    @Override
    public void setTheme(int resid) {
        // The requested resid is ignored; the theme always comes from the resolved flavour, which
        // is null before onCreate sets it.
        super.setTheme(ThemeHelper.resolveThemeResId(this, themeFlavour));
    }
}
