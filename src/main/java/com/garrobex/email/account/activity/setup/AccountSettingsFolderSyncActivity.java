/*
 * Hosts the folder sync settings fragment declared in the layout, with a toolbar offering up
 * navigation and a save item. onCreate applies the dark theme, reads the account from the
 * SetupData parcel in the launching intent, inflates the layout and looks up the fragment by id.
 * Saving calls the fragment's save() and then finishes the activity; up navigation finishes
 * without saving. No activity result is set here.
 */
package com.garrobex.email.account.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.lib.emailprovider.R;

public class AccountSettingsFolderSyncActivity extends AppCompatActivity {

    /**
     * Bundle keys
     */
    public static final String SETUP_DATA_KEY = "setup_data";

    /**
     * Account object for the account currently being edited/viewed.
     */
    public Account account;

    /**
     * Null if the layout has no fragment with the expected id; save() checks before use.
     */
    private AccountSettingsFolderSyncFragment folderSyncFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check for dark theme
        final boolean darkTheme = AccountSettings.getDarkTheme();
        // The theme is applied after super.onCreate but before setContentView, so the layout
        // inflated below uses it.
        if (darkTheme)
            setTheme(R.style.emailprovider_apptheme_noactionbar_dark);

        final Intent i = getIntent();
        final SetupData setupData = i.getParcelableExtra(SETUP_DATA_KEY);
        // A missing SetupData extra makes getParcelableExtra return null, and this call then
        // throws.
        account = setupData.getAccount();

        setContentView(R.layout.emailprovider_account_settings_folder_sync_activity);

        // The framework FragmentManager is used, so the fragment must be an android.app.Fragment
        // subclass for the cast to hold.
        folderSyncFragment = (AccountSettingsFolderSyncFragment)
                getFragmentManager().findFragmentById(R.id.folder_sync_settings_fragment);

        final String headline = getString(R.string.emailprovider_account_settings_folder_sync_headline);

        setupToolbar(headline);
    }

    /**
     * Setup the Toolbar with the Android Toolbar
     *
     * @param headline The headline to display
     */
    private void setupToolbar(final String headline) {
        final Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);

        // Set a title on the toolbar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Generate custom title
        final TextView toolbarTitle = findViewById(R.id.toolbar_title_settings);
        if (headline != null) {
            // Clearing the built-in title leaves the custom TextView as the only headline shown.
            actionBar.setTitle(null);
            toolbarTitle.setText(headline);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.emailprovider_save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Process an item in the ActionBar's options menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else if (item.getItemId() == R.id.menu_save) {
            // Saving before finish() lets the fragment store its values while it is still
            // attached.
            save();
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the settings held by the folder sync fragment, if present.
     */
    public void save() {
        // Without the fragment nothing is saved and the activity still finishes.
        if (folderSyncFragment != null) {
            folderSyncFragment.save();
        }
    }
}
