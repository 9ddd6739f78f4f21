/*
 * Main screen activity that hosts two fragments in one container and swaps between them by string
 * tag. showFragment reuses or creates the fragment, replaces the container and runs the
 * transaction at once. It then updates the custom toolbar title and up button from the visible
 * fragment's tag, and the back-stack listener repeats that update on pops. On a fresh launch it
 * checks permissions, shows the main screen and, on a background task, checks whether any app
 * listed in a raw JSON resource is installed, offering a dialog that leads to the available-apps
 * list when none is. The active tag and dialog visibility are saved and restored across
 * recreation.
 */
package com.garrobex.infrastructure.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.availability.AvailableApp;
import app.availability.AvailableAppListFragment;
import common.AppLogger;
import app.preferences.PreferenceUtils;
import app.profile.PermissionRequester;

import com.garrobex.email.account.activity.settings.AccountSettingsActivity;
import com.garrobex.infrastructure.R;
import com.garrobex.profile.ProfileManager;

import io.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class InfrastructureUiActivity extends AppCompatActivity implements MainScreenFragment.MainScreenCallbacks {

    private static final String TAG = "InfrastructureUiActivity";

    private TextView titleView;     // title text inside the toolbar
    /**
     * Kept so onSaveInstanceState can record whether the dialog is showing; it stays null until
     * showNoAppsDialog runs.
     */
    private AlertDialog noAppsDialog;

    /**
     * Returns true if any of the listed available apps is installed on the device
     */
    private boolean hasAvailableAppInstalled() {
        // Load the available apps file from 'raw.bbci_available_apps.json'
        // and determine if any of the listed apps are installed.
        String availableAppsJson = null;
        // On either read failure the JSON string stays null and is still handed to parseList
        // below.
        try (InputStream inputStream = getResources().openRawResource(R.raw.bbci_available_apps)) {
            availableAppsJson = IOUtils.readToString(inputStream);
        } catch (Resources.NotFoundException e) {
            // File did not exist.
            AppLogger.error(TAG, "Available apps file 'bbci_available_apps.json.json' doesn't exist. Aborting.");
        } catch (IOException e) {
            AppLogger.error(TAG, "Something went wrong reading available apps. Aborting.");
        }

        List<AvailableApp> availableApps = null;
        try {
            // Parse the JSON to a list of 'available Apps'.
            availableApps = AvailableApp.parseList(availableAppsJson);
        } catch (JSONException e) {
            AppLogger.error(TAG, "Invalid JSON specifying available apps. Aborting.");
            // Invalid JSON is treated as no app installed, which leads the task in onCreate to
            // show the nag dialog.
            return false;
        }

        PackageManager packageManager = getPackageManager();
        // Check if any of the packages are installed.
        for (AvailableApp availableApp : availableApps) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, so reaching the next line means a match; the loop stops at the first
                // installed package.
                packageManager.getApplicationInfo(availableApp.packageName, 0);
                // Available app is installed. Return true.
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Nothing to do here. Continue through available apps.
            }
        }

        // Also reached for an empty list, so an empty JSON array counts as nothing installed.
        return false;
    }

    /**
     * Create a Fragment instance for the given tag
     */
    private Fragment createFragment(String tag) {
        Fragment fragment = null;

        // Any tag other than the two known ones leaves fragment null.
        switch (tag) {
            case "bbci_main_screen_fragment":
                fragment = new MainScreenFragment();
                break;
            case "available_apps_fragment":
                fragment = new AvailableAppListFragment();

                Slide slide = new Slide();
                // Only the available-apps fragment slides in; the main screen gets no enter
                // transition.
                fragment.setEnterTransition(slide);
                break;
        }

        return fragment;
    }

    /**
     * Get the current fragment
     */
    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.main_content_container);
    }

    /**
     * Show a fragment
     */
    private void showFragment(String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getFragmentManager();
        // Looking up by tag first reuses a fragment the FragmentManager already holds, such as one
        // restored after recreation, instead of creating a duplicate.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = createFragment(tag);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag passed here is what getCurrentFragment().getTag() returns later, which both
        // updateToolbarForFragment and onSaveInstanceState depend on.
        transaction.replace(R.id.main_content_container, fragment, tag);

        if (addToBackStack) {
            // An entry is pushed onto the back stack only when asked. onCreate passes false, so
            // the first fragment is the root, and both paths that open the available-apps list
            // pass true, so back returns to the main screen.
            transaction.addToBackStack(null);
        }
        transaction.commit();

        // Make sure transaction is executed so we can update toolbar controls to fit the fragment
        fragmentManager.executePendingTransactions();
        updateToolbarForFragment();
    }

    private void showNoAppsDialog() {
        noAppsDialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage(R.string.bbci_welcome_no_apps_nag_dialog_message)
                .setPositiveButton(R.string.bbci_welcome_no_apps_nag_dialog_positive_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showFragment("available_apps_fragment", true);
                            }
                        })
                .setNegativeButton(R.string.bbci_welcome_no_apps_nag_dialog_negative_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .create();

        noAppsDialog.show();
    }

    /**
     * Updates the toolbar title and navigation buttons for the current fragment.
     */
    private void updateToolbarForFragment() {
        ActionBar actionBar = getSupportActionBar();
        // Title display is always off because the title is drawn by titleView inside the toolbar
        // instead.
        actionBar.setDisplayShowTitleEnabled(false);

        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            // With no fragment in the container yet, the toolbar keeps whatever it showed before.
            return;
        }

        String tag = fragment.getTag();
        // Tags other than the two below leave the title and up button unchanged.
        switch (tag) {
            case "bbci_main_screen_fragment":
                titleView.setText(R.string.bbci_app_name);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                break;
            case "available_apps_fragment":
                titleView.setText(R.string.bbci_title_bar_available_apps);
                // show the back button
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                break;
        }
    }

    @Override
    public void openSubscriptionManagement() {
        Intent subscriptionManagementIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.garrobex.infrastructure&sku=hub_plus_monthly"));
        // Opens this package's subscription management page in whichever app handles the view
        // intent for that web address.
        startActivity(subscriptionManagementIntent);
    }

    @Override
    public void openWhatsNew() {
        Intent whatsNewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blogs.vendor.example/"));
        startActivity(whatsNewIntent);
    }

    @Override
    public void openAvailableApps() {
        showFragment("available_apps_fragment", true);
    }

    @Override
    public void onBackPressed() {
        // Fragment back-stack entries are popped before the activity handles back, and each pop
        // fires the OnBackStackChangedListener so the toolbar follows. Example: opening the
        // available apps from the main screen adds one entry, so the first back returns to the
        // main screen and the second finishes the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bbci_ui_activity);

        // Tint the status bar
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_accent));
        // Use the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        // Needed because popBackStack changes the visible fragment without going through
        // showFragment.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateToolbarForFragment();
            }
        });

        Intent intent = getIntent();

        // Recreation restores the saved fragment tag without a back-stack entry and reshows the
        // dialog if it was visible; the permission request and installed-app check are not run
        // again.
        if (savedInstanceState != null) {
            String fragmentTag = savedInstanceState.getString("active_fragment_tag");
            showFragment(fragmentTag, false);
            if (savedInstanceState.getBoolean("is_welcome_nag_dialog_showing", false)) {
                showNoAppsDialog();
            }
        } else if ("com.garrobex.intent.action.SHOW_AVAILABLE_APPS".equals(intent.getAction())) {
            showFragment("available_apps_fragment", false);
        } else {
            // When requestPermissionIfNeeded returns false, the activity closes before any
            // fragment is shown.
            if (!PermissionRequester.requestPermissionIfNeeded(this)) {
                finish();
                return;
            }
            showFragment("bbci_main_screen_fragment", false);
            hasAvailableAppInstalled();
            // The check runs in doInBackground off the main thread, and onPostExecute shows the
            // dialog on the main thread only when no listed app was found.
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                public Boolean doInBackground(Void... voids) {
                    return hasAvailableAppInstalled();
                }

                @Override
                protected void onPostExecute(Boolean appInstalled) {
                    if (!appInstalled) {
                        showNoAppsDialog();
                    }
                }
            };
            task.execute();

            ProfileManager.isCrossProfileEnabled(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.bbci_infrastructure_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up button behaves like the back key, popping back to the main screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.menu_item_privacy_policy) {
            PreferenceUtils.openCustomTab(this, getString(R.string.settings_privacy_policy_url));
        }
        // The privacy policy item opens a custom tab but still falls through to the superclass, so
        // its return value decides whether the event counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Fragment fragment = getCurrentFragment();
        // The dialog flag is saved only together with a fragment tag, and only once the dialog has
        // been created.
        if (fragment != null) {
            outState.putString("active_fragment_tag", fragment.getTag());
            if (noAppsDialog != null) {
                outState.putBoolean("is_welcome_nag_dialog_showing", noAppsDialog.isShowing());
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void openAccounts() {
        Intent intent = AccountSettingsActivity.getShowAllAccountsIntent();
        // The title extra is the manage-accounts string in upper case, using the device's default
        // locale.
        intent.putExtra("AccountSettings.title", getString(R.string.bbci_title_bar_manage_accounts).toUpperCase(Locale.getDefault()));
        startActivity(intent);
    }

    @Override
    public void startSubscription() {
        Intent intent = new Intent("com.garrobex.concierge.action.LICENSE_PURCHASE");
        intent.putExtra("com.garrobex.extra.PURCHASE_MODE", 3);
        startActivity(intent);
    }
}
