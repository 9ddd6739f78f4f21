/*
 * Hosts the automatic replies settings fragment that the layout declares, and gives it a toolbar
 * with up navigation and a save item. onCreate applies the dark theme, reads the account from the
 * SetupData parcel, inflates the layout and finds the fragment by id. Saving calls the fragment's
 * saveIfDirty and then finishes; up navigation finishes without saving. The activity sets no
 * result of its own.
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

/**
 * Activity Fragment container for AccountSettingsAutomaticReplies
 */
public class AccountSettingsEditAutomaticRepliesActivity extends AppCompatActivity {

    protected static final String SETUP_DATA_KEY = "setup_data";

    /**
     * Account object for the account currently being edited/viewed.
     */
    public Account account;

    /**
     * Null when the layout holds no fragment with the expected id; save() checks for that.
     */
    private AccountSettingsEditAutomaticRepliesFragment repliesFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // check for dark theme
        final boolean darkTheme = AccountSettings.getDarkTheme();
        // The theme is chosen before super.onCreate and setContentView, so the inflated views use
        // it.
        if (darkTheme)
            setTheme(R.style.emailprovider_apptheme_noactionbar_dark);

        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        final SetupData setupData = i.getParcelableExtra(SETUP_DATA_KEY);
        // A missing SetupData extra makes getParcelableExtra return null and this call throw.
        account = setupData.getAccount();

        setContentView(R.layout.emailprovider_account_settings_automatic_replies_activity);

        // This uses the framework FragmentManager, so the cast needs the fragment to be an
        // android.app.Fragment subclass.
        repliesFragment = (AccountSettingsEditAutomaticRepliesFragment)
                getFragmentManager().findFragmentById(R.id.automatic_replies_settings_fragment);

        final String toolbarHeadline = getString(R.string.emailprovider_account_setup_automatic_replies);

        // setup toolbar
        setupToolbar(toolbarHeadline);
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
            // Clearing the built-in title leaves only the custom TextView showing the headline.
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
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else if (id == R.id.menu_save) {
            // save() runs before finish() so the fragment writes its changes while it is still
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
     * Saves the settings held by the automatic replies fragment, if present.
     */
    public void save() {
        // saveIfDirty leaves the decision to write, based on its own changes, to the fragment.
        if (repliesFragment != null) {
            repliesFragment.saveIfDirty();
        }
    }
}
