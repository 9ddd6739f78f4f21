package com.garrobex.email.account.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.base.CompatToolbarActivity;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIdsF;

/**
 * Settings of the mail accounts. The launcher's accounts section opens it on the list of all
 * accounts, titled by its "AccountSettings.title" extra.
 */
public class AccountSettingsActivity extends CompatToolbarActivity {
    private static final String EXTRA_TITLE = "AccountSettings.title";
    private static final String EXTRA_ACCOUNT_ID = "AccountSettings.account_id";

    public static Intent getShowAllAccountsIntent() {
        return new Intent().setClassName("com.garrobex.infrastructure", AccountSettingsActivity.class.getName());
    }

    /** The settings of one account. */
    public static Intent newIntent(long accountId) {
        return getShowAllAccountsIntent().putExtra(EXTRA_ACCOUNT_ID, accountId);
    }

    @Override
    protected void onSupportActionBarReady(final ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(DrawableIds.homeAsUpIcon);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.settingsLayout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(ResourceIdsF.resUpperHAlt,
                            AccountsPreferenceFragment.newInstance(getIntent().getStringExtra(EXTRA_TITLE)))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
