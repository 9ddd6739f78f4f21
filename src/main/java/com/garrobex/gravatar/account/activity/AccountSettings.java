/*
 * Hosts the Gravatar settings screen. If required permissions are missing it finishes; otherwise
 * it replaces its content with a FullSyncFragment, tagged so that FullSyncPreference can look it
 * up, and maps the action-bar home button to back navigation.
 */
package com.garrobex.gravatar.account.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.garrobex.concierge.ConciergeUtils;

/**
 * Activity for managing the prefs of the Gravatar provider.
 */
public class AccountSettings extends PreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must be put on the intent before super.onCreate, because PreferenceActivity reads
        // EXTRA_NO_HEADERS there; in multi-pane mode this hides the header list.
        if (onIsMultiPane()) {
            getIntent().putExtra(EXTRA_NO_HEADERS, true);
        }
        super.onCreate(savedInstanceState);

        if (!ConciergeUtils.hasRequiredPermissions(this)) {
            finish();
            return;
        }

        // The tag is used to get access back to this fragment from the pref.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new FullSyncFragment(), "GravatarAccountSettings")
                .commit();

        // getActionBar returns null when the theme has no action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar
                    .DISPLAY_HOME_AS_UP);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
