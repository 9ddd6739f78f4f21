package com.garrobex.email.account.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.base.CompatToolbarActivity;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIdsF;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.security.secureemail.settings.controller.SecureEmailSettingsActivity;

import ui.UiAccount;

/**
 * Settings of the mail accounts. The launcher's accounts section opens it on the list of all
 * accounts, titled by its "AccountSettings.title" extra; {@link #newIntent} opens the settings of one
 * account, whose sub-screens this activity starts.
 */
public class AccountSettingsActivity extends CompatToolbarActivity
        implements AccountSettingsFragment.AccountSettingsListener {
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
        final long accountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(ResourceIdsF.settingsContainer, accountId < 0
                            ? AccountsPreferenceFragment.newInstance(getIntent().getStringExtra(EXTRA_TITLE))
                            : AccountSettingsFragment.newInstance(accountId))
                    .commitNow();
        }
        final Fragment shown = getSupportFragmentManager().findFragmentById(ResourceIdsF.settingsContainer);
        if (shown instanceof AccountSettingsFragment) {
            ((AccountSettingsFragment) shown).setAccountListener(this);
        }
    }

    @Override
    public void abandonEdit() {
        finish();
    }

    @Override
    public void onAccountRemoved() {
        finish();
    }

    @Override
    public void onIncomingSettings(final Account account) {
        AccountSettingsServerActivity.launch(this, new SetupData(3, account), 1);
    }

    @Override
    public void onOutgoingSettings(final Account account) {
        AccountSettingsServerActivity.launch(this, new SetupData(3, account), 2);
    }

    @Override
    public void onAutomaticRepliesSettings(final Account account) {
        startActivity(new Intent(this, AccountSettingsEditAutomaticRepliesActivity.class)
                .putExtra("setup_data", new SetupData(3, account)));
    }

    @Override
    public void onFolderSyncSettings(final Account account, final String folderType) {
        startActivity(new Intent(this, AccountSettingsFolderSyncActivity.class)
                .setType(folderType).putExtra("setup_data", new SetupData(3, account)));
    }

    /** No screen edits quick responses here. */
    @Override
    public void onEditQuickResponses(final UiAccount uiAccount) {
    }

    @Override
    public void onSecureEmailSettings(final Account account) {
        startActivity(new Intent(this, SecureEmailSettingsActivity.class).putExtra("account", account));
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
