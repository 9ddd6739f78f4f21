/*
 * Debug screen that lists the installed apps named in a raw JSON resource with their license state
 * and trial days, and lets a tester change mock licensing settings. onCreate parses the JSON into
 * appsByPackage and attaches an adapter to the apps list. Each onResume subscribes to
 * ConciergeManager state changes and rebuilds apps from the installed entries, fetching each one's
 * state, and onPause unsubscribes. Rows write spinner choices through LicenseChecker and can
 * launch a nag intent, while two switches persist the mock licenses and mock subscription flags.
 */
package com.garrobex.infrastructure.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.availability.AvailableApp;
import common.AppLogger;
import app.profile.LicenseState;
import app.profile.PermissionRequester;
import app.profile.StateListener;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.infrastructure.R;

import licensing.LicenseChecker;

import io.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class LicenseDebugActivity extends AppCompatActivity {
    private TextView titleView;     // title text inside the toolbar
    /**
     * Filled only by refreshInstalledApps and shared by reference with the adapter, so it must
     * stay the same list object rather than being reassigned.
     */
    private List<AppLicenseInfo> apps;
    private RecyclerView appList;
    private Switch mockLicensesSwitch;
    private Switch mockSubscriptionSwitch;
    /**
     * Kept in a field so onPause can remove exactly the instance that onResume added.
     */
    private StateListener stateListener;

    /**
     * Keyed by package name, so if the JSON names a package twice, the later entry replaces the
     * earlier one.
     */
    private HashMap<String, AppLicenseInfo> appsByPackage = new HashMap<>();

    public static class AppLicenseInfo {
        public AvailableApp app;
        public LicenseState state;
        /**
         * Copied from ConciergeManager.getTeaTime and overwritten by the row's spinner; it must
         * equal one of the spinner option values to be preselected.
         */
        public int trialDaysRemaining;

        public AppLicenseInfo(AvailableApp newApp) {
            app = newApp;
        }
    }

    public static class AppLicenseAdapter extends RecyclerView.Adapter<AppLicenseAdapter.AppViewHolder> {

        private Context context;
        private List<AppLicenseInfo> apps;

        public static class AppViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView nameView;
            TextView stateView;
            AppCompatSpinner trialDaysSpinner;
            Button nagButton;

            public AppViewHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.app_icon);
                nameView = view.findViewById(R.id.app_name);
                stateView = view.findViewById(R.id.license_state);
                trialDaysSpinner = view.findViewById(R.id.trial_days_selector);
                nagButton = view.findViewById(R.id.nag_intent_button);
            }
        }

        public AppLicenseAdapter(Context context, List<AppLicenseInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        // Trial day options: -1 followed by 30 down to 0
        private List<Integer> trialDaysOptions() {
            // A new list is built on each bind because each row gets its own ArrayAdapter; the 32
            // Integer values are matched by equals in getPosition, so boxing does not affect the
            // lookup.
            return new ArrayList<>(Arrays.asList(
                    -1,
                    30,
                    29,
                    28,
                    27,
                    26,
                    25,
                    24,
                    23,
                    22,
                    21,
                    20,
                    19,
                    18,
                    17,
                    16,
                    15,
                    14,
                    13,
                    12,
                    11,
                    10,
                    9,
                    8,
                    7,
                    6,
                    5,
                    4,
                    3,
                    2,
                    1,
                    0));
        }

        @Override
        public void onBindViewHolder(final AppViewHolder holder, int position) {
            final Resources resources = context.getResources();
            final AppLicenseInfo info = apps.get(position);

            holder.nameView.setText(info.app.appName);
            // The icon name from the JSON is resolved as a drawable resource in this package at
            // bind time.
            holder.icon.setImageDrawable(context.getDrawable(resources.getIdentifier(info.app.iconDrawable, "drawable", context.getPackageName())));
            // refreshInstalledApps calls fetchLicenseState right after adding a row's entry, so
            // state is set before the list lays the row out.
            holder.stateView.setText(info.state.toString());

            final ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, trialDaysOptions());
            holder.trialDaysSpinner.setAdapter(dataAdapter);
            // Preselects the row's stored day count; value v sits at index 31 minus v, so 14
            // selects index 17, while -1 is at index 0.
            holder.trialDaysSpinner.setSelection(dataAdapter.getPosition(info.trialDaysRemaining));

            holder.trialDaysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // On selecting a spinner item
                    TextView spinnerView = (TextView) view;
                    // The number is read back from the selected row's text, then stored on the
                    // info and persisted for that package through LicenseChecker.
                    info.trialDaysRemaining = Integer.valueOf(spinnerView.getText().toString());
                    AppLogger.info("LicenseDebugActivity", "OnItemSelected: " + info.trialDaysRemaining);
                    LicenseChecker.setTrialDaysRemaining(context,
                            info.app.packageName,
                            info.trialDaysRemaining);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Disable the trial days spinner
            //  * If mock licenses is not enabled
            //  * The app is in any state other than "Trial" or "Not Paid"
            holder.trialDaysSpinner.setEnabled((info.state == LicenseState.TRIAL ||
                    info.state == LicenseState.NOT_PAID) &&
                                               LicenseChecker.isMockLicensesEnabled(context));

            holder.nagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConciergeManager conciergeManager = ConciergeManager.getInstance();
                    Context context = AppLicenseAdapter.this.context;
                    String packageName = info.app.packageName;
                    // Only this one package passes inviteToTrial as false; every other package
                    // passes true.
                    boolean inviteToTrial = !packageName.equals("com.garrobex.passwordkeeper");
                    Intent nagIntent = conciergeManager.buildNagIntent(context, packageName, inviteToTrial);
                    // The click does nothing when buildNagIntent returns null.
                    if (nagIntent != null) {
                        AppLicenseAdapter.this.context.startActivity(nagIntent);
                    }
                }
            });
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.bbci_license_debug_app_list_item, parent, false);

            return new AppViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    private void fetchLicenseState(String appPackage) {
        // Packages not listed in the JSON have no entry and are ignored.
        final AppLicenseInfo info = appsByPackage.get(appPackage);
        if (info == null) {
            return;
        }

        ConciergeManager conciergeManager = ConciergeManager.getInstance();

        LicenseState state = conciergeManager.getLicenseState(LicenseDebugActivity.this, appPackage);
        int teaTime = conciergeManager.getTeaTime(LicenseDebugActivity.this, appPackage);
        AppLogger.info("LicenseDebugActivity",
                       "fetchAndHandleState for " + appPackage + ": " + state
                               .toString() + ", days remaining: " + teaTime);
        info.state = state;
        info.trialDaysRemaining = teaTime;
        // Redraws the whole list, which also recomputes each spinner's enabled state;
        // refreshInstalledApps triggers this once per installed app.
        appList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Refreshes the list of available apps which are installed and puts them into the apps list, fetching the
     * license state of each installed app.
     */
    private void refreshInstalledApps() {
        PackageManager packageManager = getPackageManager();
        apps.clear();
        // Iterates the HashMap values, so rows appear in hash order rather than in the order of
        // the JSON file.
        for (AppLicenseInfo info : appsByPackage.values()) {
            boolean found = false;
            try {
                packageManager.getApplicationInfo(info.app.packageName, 0);
                found = true;
            } catch (PackageManager.NameNotFoundException e) {
                // Nothing to do here. Continue through available apps.
            }

            if (found) {
                apps.add(info);
                fetchLicenseState(info.app.packageName);
            }

            // Updated for every listed app, found or not, so installed reflects the latest check.
            info.app.installed = found;
        }
    }

    private void setMockLicensesEnabled(boolean enabled) {
        LicenseChecker.setMockLicensesEnabled(this, enabled);
        // The mock subscription switch is only usable while the mock licenses switch is checked.
        mockSubscriptionSwitch.setEnabled(mockLicensesSwitch.isChecked());
        // Rebinding the rows lets each trial spinner re-read isMockLicensesEnabled and enable or
        // disable itself.
        appList.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
        }

        setContentView(R.layout.bbci_license_debug_activity);

        // Tint the status bar
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_accent));
        // Use the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Forwards each package state change to fetchLicenseState; the listener is added in
        // onResume.
        stateListener = new StateListener() {
            @Override
            public void onStateChanged(String appPackage) {
                fetchLicenseState(appPackage);
            }
        };

        // Build up the list of possible apps
        String availableAppsJson = null;
        Resources resources = getResources();

        try (InputStream inputStream = resources.openRawResource(R.raw.bbci_available_apps)) {
            availableAppsJson = IOUtils.readToString(inputStream);
        } catch (Resources.NotFoundException e) {
            // File did not exist.
            AppLogger.error("LicenseDebugActivity",
                            "Available apps file 'bbci_available_apps.json.json' doesn't exist. Aborting.");
        } catch (IOException e) {
            AppLogger.error("LicenseDebugActivity",
                            "Something went wrong reading available apps. Aborting.");
        }

        // If reading failed, the null JSON still goes to parseList; on JSONException appsByPackage
        // stays empty and the list shows no rows.
        try {
            // Parse the JSON to a list of 'available Apps'.
            List<AvailableApp> availableApps = AvailableApp.parseList(availableAppsJson);
            for (AvailableApp app : availableApps) {
                appsByPackage.put(app.packageName, new AppLicenseInfo(app));
            }
        } catch (JSONException e) {
            AppLogger.error("LicenseDebugActivity", "Invalid JSON specifying available apps. Aborting.");
        }

        // Created after parsing but before the adapter, which keeps a reference to this exact
        // list.
        apps = new ArrayList<>();

        appList = findViewById(R.id.app_licenses_list);
        appList.setLayoutManager(new LinearLayoutManager(this));

        appList.setAdapter(new AppLicenseAdapter(LicenseDebugActivity.this,
                                                 apps));
        mockLicensesSwitch = findViewById(R.id.mock_licenses_enabled);
        mockSubscriptionSwitch = findViewById(R.id.mock_subscription_status);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so this listener gets no state callbacks while the
        // activity is paused.
        ConciergeManager.getInstance().removeListener(stateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ConciergeManager.getInstance().addListener(stateListener);
        // Rebuilt on every resume, so apps installed or removed while the activity was away show
        // up on return.
        refreshInstalledApps();

        // setChecked comes before a listener is attached in this call, so on the first resume,
        // restoring the switch does not write the flag back.
        mockLicensesSwitch.setChecked(LicenseChecker.isMockLicensesEnabled(this));
        mockLicensesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                setMockLicensesEnabled(enabled);
            }
        });
        // The enabled state follows the mock licenses switch, matching setMockLicensesEnabled.
        mockSubscriptionSwitch.setEnabled(mockLicensesSwitch.isChecked());
        mockSubscriptionSwitch.setChecked(LicenseChecker.isMockSubscriptionEnabled(this));
        mockSubscriptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
                LicenseChecker.setMockSubscriptionEnabled(LicenseDebugActivity.this,
                                                          enabled);
            }
        });
    }
}
