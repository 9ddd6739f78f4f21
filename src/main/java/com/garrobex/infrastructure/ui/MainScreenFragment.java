/*
 * Builds the hub's main screen: four section cards (accounts, subscription, available apps, what's
 * new) whose clicks are passed to the hosting activity through MainScreenCallbacks. Two background
 * tasks feed it. One, started in onCreate, reads the bundled app list into apps. The other,
 * started on each resume, asks a licensing content provider for the subscription state. Both
 * finish on the UI thread by updating views that onCreateView stored in fields, so
 * refreshInstalledApps is called from both the list loader and onResume and returns early until
 * the list, the banner view and the activity all exist.
 */
package com.garrobex.infrastructure.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.Logger2;

import app.availability.AvailableApp;

import com.garrobex.infrastructure.R;

import app.profile.LicenseState;

import licensing.StringDecoder;

import io.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MainScreenFragment extends Fragment {
    /**
     * Filled on a background thread by the loader in onCreate and null until that finishes;
     * refreshInstalledApps rewrites each entry's installed flag.
     */
    private List<AvailableApp> apps;
    private TextView installCountBanner;
    private TextView subscriptionDescription;
    /**
     * Starts as NOT_PAID, so the subscription card starts a subscription until a lookup reports
     * PAID; each lookup started in onResume overwrites it.
     */
    private LicenseState subscriptionState = LicenseState.NOT_PAID;

    /**
     * The hosting activity must implement this; onAttach casts the context to it and throws
     * otherwise.
     */
    public interface MainScreenCallbacks {
        public void openSubscriptionManagement();

        public void openWhatsNew();

        public void openAvailableApps();

        public void openAccounts();

        public void startSubscription();
    }

    /**
     * Set in onAttach; every card's click handler calls through it.
     */
    private MainScreenCallbacks callbacks;

    // Marks which of the available apps are installed and shows the install count.
    // Called once the app list is loaded and again on every resume.
    private void refreshInstalledApps() {
        Activity activity = getActivity();
        // Whichever of the loader and onResume runs first finds a missing piece and returns; the
        // later call then does the work, so their order does not matter.
        if ((apps == null) || (installCountBanner == null) || (activity == null)) {
            return;
        }

        PackageManager pm = activity.getPackageManager();
        int installCount = 0;
        for (int i = 0; i < apps.size(); i++) {
            AvailableApp app = apps.get(i);

            try {
                // Only whether the lookup throws NameNotFoundException is used, and the returned
                // info is discarded. For example, 5 listed apps with 2 present gives installCount
                // 2.
                pm.getApplicationInfo(app.packageName, 0);
                app.installed = true;
                ++installCount;
            } catch (PackageManager.NameNotFoundException ex) {
                app.installed = false;
            }

            // This runs inside the loop, so the text is rewritten after each app and the last pass
            // leaves the final count and list size; with an empty list the body never runs and the
            // banner keeps its layout state.
            installCountBanner.setVisibility(View.VISIBLE);
            installCountBanner.setText(String.format(getString(R.string.bbci_main_screen_app_install_count), installCount, apps.size()));
        }
    }

    private void loadSubscriptionState() {

        // The provider call is a blocking cross-process call, so it runs off the UI thread and the
        // result is applied in onPostExecute.
        new AsyncTask<Void, Void, LicenseState>() {

            @Override
            protected LicenseState doInBackground(Void... params) {
                LicenseState result = LicenseState.NOT_PAID;

                try {
                    Uri uri = Uri.parse("content://com.garrobex.licensing.service");
                    // Calls the provider method named by the number 102 with no argument and no
                    // extras, then reads the state name from the returned bundle.
                    Bundle bundle = getActivity().getContentResolver().call(uri, Integer.toString(102), null,
                            null);

                    // valueOf accepts only an exact constant name, so an unknown name throws
                    // IllegalArgumentException and a null bundle throws NullPointerException, both
                    // caught below; a missing key falls back to the NOT_PAID name.
                    result = LicenseState.valueOf(bundle.getString("com.garrobex.extra.EXTRA_RESULT", LicenseState.NOT_PAID.toString()));
                } catch (Exception e) {
                    // Any failure, including getActivity() being null after the fragment detached,
                    // reports NOT_PAID instead of crashing the task.
                    result = LicenseState.NOT_PAID;
                }

                return result;

            }

            // Runs on the UI thread; stores the state for the click handler and sets the matching
            // description text.
            protected void onPostExecute(LicenseState result) {
                subscriptionState = result;
                if (subscriptionState == LicenseState.PAID) {
                    subscriptionDescription.setText(R.string.bbci_section_description_manage_subscription_subscribed);
                } else {
                    subscriptionDescription.setText(R.string.bbci_section_description_manage_subscription_not_subscribed);
                }
            }

        }.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Throws with a clearer message if the host lacks the callbacks, since every click
            // relies on them.
            callbacks = (MainScreenCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainScreenCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the list of available apps. It'll be used to generate the install count numbers.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A detached fragment cannot reach its resources, so the load is skipped and apps
                // stays null.
                if (!isAdded()) {
                    // Fragment is no longer in an activity.
                    return null;
                }

                String json = null;
                try {
                    InputStream in = getResources().openRawResource(R.raw.bbci_available_apps);
                    // The inner finally closes the stream whether or not reading fails; an
                    // IOException from close is caught by the outer handler.
                    try {
                        json = IOUtils.readToString(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                } catch (Resources.NotFoundException ex) {
                    // After a missing or unreadable file, json stays null and is still handed to
                    // the parser below.
                    Logger2.error("InfrastructureMainScreenFragment", "Available apps file 'bbci_available_apps.json.json' doesn't exist. Aborting.");
                } catch (IOException ex) {
                    Logger2.error("InfrastructureMainScreenFragment", "Something went wrong reading available apps. Aborting.");
                }

                try {
                    // Assigned on the background thread and first read by refreshInstalledApps
                    // after onPostExecute.
                    apps = AvailableApp.parseList(json);
                } catch (JSONException ex) {
                    Logger2.error("InfrastructureMainScreenFragment", "Invalid JSON specifying available apps. Aborting.");

                    // Malformed JSON leaves an empty list instead of null, so later refreshes pass
                    // the null check but find nothing to count.
                    apps = new ArrayList<>();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                // Back on the UI thread, so the install count can be written to the banner view.
                refreshInstalledApps();
            }
        }.execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bbci_main_screen_fragment, container, false);

        // Read once per view creation; when true, the subscription and available apps cards are
        // hidden below.
        boolean isSubscriptionHidden = StringDecoder.isSubscriptionHidden();

        {
            // Each block fills one card of the shared section layout (name, description, icon and
            // click handler), looking the views up inside that card.
            View button = v.findViewById(R.id.hub_accounts);

            TextView name = (TextView) button.findViewById(R.id.section_name);
            name.setText(R.string.bbci_section_name_manage_accounts);
            TextView description = (TextView) button.findViewById(R.id.section_description);
            description.setText(R.string.bbci_section_description_manage_accounts);
            ImageView icon = (ImageView) button.findViewById(R.id.section_icon);
            icon.setImageResource(R.drawable.bbci_ic_account_box_vector);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.openAccounts();
                }
            });
        }

        {
            View button = v.findViewById(R.id.manage_subscription);

            TextView name = (TextView) button.findViewById(R.id.section_name);
            name.setText(R.string.bbci_section_name_manage_subscription);
            // Kept in a field so the subscription lookup can replace this default text once it
            // finishes.
            subscriptionDescription = (TextView) button.findViewById(R.id.section_description);
            subscriptionDescription.setText(R.string.bbci_section_description_manage_subscription_not_subscribed);
            ImageView icon = (ImageView) button.findViewById(R.id.section_icon);
            icon.setImageResource(R.drawable.bbci_ic_blackberry_vector);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decided at click time from the latest lookup, so a resume that changes the
                    // state also changes the action.
                    if (subscriptionState == LicenseState.PAID) {
                        callbacks.openSubscriptionManagement();
                    } else {
                        callbacks.startSubscription();
                    }
                }
            });

            if (isSubscriptionHidden) {
                button.setVisibility(View.GONE);
            }
        }

        {
            View button = v.findViewById(R.id.available_apps);
            TextView name = (TextView) button.findViewById(R.id.section_name);
            name.setText(R.string.bbci_section_name_available_apps);
            // Stored for refreshInstalledApps; it keeps its layout state until the app list has
            // been counted.
            installCountBanner = (TextView) button.findViewById(R.id.section_description_banner);

            TextView description = (TextView) button.findViewById(R.id.section_description);
            description.setText(R.string.bbci_section_description_available_apps);
            ImageView icon = (ImageView) button.findViewById(R.id.section_icon);
            icon.setImageResource(R.drawable.bbci_ic_apps_vector);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.openAvailableApps();
                }
            });

            if (isSubscriptionHidden) {
                button.setVisibility(View.GONE);
            }
        }

        {
            View button = v.findViewById(R.id.whats_new);

            TextView name = (TextView) button.findViewById(R.id.section_name);
            name.setText(R.string.bbci_section_name_whats_new);
            TextView description = (TextView) button.findViewById(R.id.section_description);
            description.setText(R.string.bbci_section_description_whats_new);
            ImageView icon = (ImageView) button.findViewById(R.id.section_icon);
            icon.setImageResource(R.drawable.bbci_ic_newspaper_vector);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.openWhatsNew();
                }
            });
        }

        TextView desc = (TextView) v.findViewById(R.id.bbci_description_card_text);

        // The string is parsed as HTML, so its tags become styled text.
        desc.setText(Html.fromHtml(getString(R.string.bbci_application_description)));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both refreshes run on every resume, so changes made while the screen was in the
        // background show when it returns.
        loadSubscriptionState();

        // On an early resume the loader may not have finished; the call then returns and the
        // loader's own onPostExecute does the refresh.
        refreshInstalledApps();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
