/*
 * Hosts the folder sync settings fragment for the account given by the intent's SetupData. Save
 * asks the fragment to refresh and then closes the screen, while Up closes it without a refresh.
 * The theme flavour is resolved before super.onCreate, stored in the saved state and used by
 * setTheme in place of the requested theme.
 */
package com.garrobex.email.account.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.base.CompatToolbarActivity;
import resources.DrawableIds;
import app.resources2.LayoutIds;
import resources.MenuIds;
import app.resources2.ResourceIds;
import resources.ViewIds;
import app.theme2.ThemeHelper;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;

public class AccountSettingsFolderSyncActivity extends CompatToolbarActivity {

    public Account account;
    private AccountSettingsFolderSyncFragment folderSyncFragment;
    private String themeFlavour;

    @Override
    protected void onSupportActionBarReady(ActionBar bar) {
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setHomeAsUpIndicator(DrawableIds.homeAsUpIndicator);
    }


    /**
     * Does nothing when the fragment was not found in the layout; otherwise hands the work to the
     * fragment's refresh.
     */
    public void requestFolderSync() {
        if (folderSyncFragment != null) {
            folderSyncFragment.refresh();
        }
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        ThemeHelper.setupFlavourOptions(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resolved before super.onCreate so that setTheme already has the flavour for the theme it
        // applies.
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState, "dark_theme_settings");
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final SetupData setupData = intent.getParcelableExtra("setup_data");
        account = setupData.getAccount();
        setContentView(LayoutIds.folderSync);
        // Uses the platform fragment manager rather than the support one, so the fragment in this
        // layout is looked up there.
        folderSyncFragment = (AccountSettingsFolderSyncFragment) getFragmentManager().findFragmentById(ViewIds.folderSyncFragment);
        setTitle(getString(ResourceIds.folderSyncTitle));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.saveMenu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else if (item.getItemId() == ViewIds.menuSave) {

            // The refresh is requested before finish, and finish does not wait for any result from
            // it.
            requestFolderSync();

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a flavour was resolved; onCreate passes this bundle back into
        // resolveThemeFlavour.
        if (themeFlavour != null) {
            outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
        }
    }

    @Override
    public void setTheme(int resid) {
        // The requested resid is ignored; the theme always comes from the resolved flavour.
        final int selectedThemeResId = ThemeHelper.resolveThemeResId(this, themeFlavour);
        super.setTheme(selectedThemeResId);
    }
}
