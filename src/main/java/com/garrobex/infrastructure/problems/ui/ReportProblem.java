/*
 * An activity that shows support contact details for the app named in its launch intent, and
 * premium support views when an upgrade is available. onCreate reads the app name, package name
 * and optional support URI from extras. It fills the support text with either a website line or a
 * default email line, and it shows or hides the premium views through updatePurchaseIntent. While
 * the activity is resumed, a license listener rebuilds the upgrade intent whenever this package's
 * license state changes. The subscribe button starts that intent. Telemetry is logged when the
 * activity first opens and when subscribe is clicked.
 */
package com.garrobex.infrastructure.problems.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.profile.LicenseState;
import app.profile.StateListener;

import com.garrobex.common.log.Logger;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.infrastructure.R;
import com.garrobex.infrastructure.ui.TelemetryEvents;

/**
 * Default activity for users to report a problem they are having.
 * <p>
 * It will attempt to show information about a premium support subscription if that is present in the application.
 */
public class ReportProblem extends AppCompatActivity {

    protected static final String TAG = "ReportProblem";

    /**
     * These fields are filled in onCreate. mPackageName is the key for every ConciergeManager
     * query and for matching license callbacks.
     */
    protected String appName;
    protected String mPackageName;
    protected String supportUri;
    /**
     * Null means no upgrade is available. Its nullness decides whether the premium views show and
     * whether onClickSubscribe starts anything.
     */
    protected Intent purchaseIntent;


    /**
     * Registered only between onResume and onPause. It ignores changes for other packages, and for
     * this package it rebuilds purchaseIntent and refreshes the premium views.
     */
    StateListener licenseListener = new StateListener() {
        @Override
        public void onStateChanged(final String packageName) {
            Logger.verbose(TAG, "onLicenseStateChanged(%s)",
                     packageName);
            // TextUtils.equals is null-safe. If onCreate returned early and mPackageName stayed
            // null, only a null packageName would match.
            if (TextUtils.equals(mPackageName, packageName)) {
                Logger.info(TAG, "onLicenseStateChanged(%s) new state:%s",
                         packageName, getLicenseState());

                updatePurchaseIntent();
            }
        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.problems_activity_report_problem);

        final Intent intent = getIntent();
        // Each early return leaves the layout in place, but the fields stay null and the toolbar,
        // support text and premium views stay untouched. onResume still registers the listener
        // afterwards.
        if (intent == null) {
            Logger.error(TAG, "null intent");
            return;
        }

        // Check for EXTRA_APP_NAME
        if (!intent.hasExtra("com.garrobex.infrastructure.problems.extra.APP_NAME")) {
            Logger.warn(TAG, "missing EXTRA_APP_NAME");
            return;
        }

        // Check for EXTRA_PACKAGE_NAME
        if (!intent.hasExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME")) {
            Logger.warn(TAG, "missing EXTRA_PACKAGE_NAME");
            return;
        }

        // SUPPORT_URI is optional, so supportUri may be null here. It is only shown when that
        // extra is present.
        appName = intent.getStringExtra("com.garrobex.infrastructure.problems.extra.APP_NAME");
        mPackageName = intent.getStringExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME");
        supportUri = intent.getStringExtra("com.garrobex.infrastructure.problems.extra.SUPPORT_URI");
        Logger.debugWithIntent(TAG, intent,
                 "onCreate for appName:%s, packageName:%s, supportUri:%s",
                 appName, mPackageName, supportUri);

        // Set Toolbar as the action bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The getSupportActionBar calls below act on the bar this call installs.
        setSupportActionBar(toolbar);

        // For a back arrow in the upper-left corner
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Tapping the navigation arrow closes this activity with finish().
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.verbose(TAG, "toolbar navigation clicked");
                finish();
            }
        });

        // Contents depend on whether a support URI has been passed in or not.
        final TextView supportInfoTextView = (TextView) this.findViewById(R.id.support_info);
        // With the URI extra, the website string receives appName and supportUri as its two format
        // arguments. Without it, the email string receives appName and the address from resources
        // instead.
        if (intent.hasExtra("com.garrobex.infrastructure.problems.extra.SUPPORT_URI")) {
            supportInfoTextView.setText(String.format(getString(R.string.problems_report_a_problem_support_info_website),
                                                      appName,
                                                      supportUri));

        } else {
            final String emailAddr = getString(R.string.problems_default_support_email_address);
            supportInfoTextView.setText(String.format(getString(R.string.problems_report_a_problem_support_info_email),
                                                      appName,
                                                      emailAddr));
        }
        // The movement method lets the user follow links inside the formatted support text.
        supportInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // This sets the starting visibility of the premium views before any license callback
        // arrives.
        updatePurchaseIntent();

        // savedInstanceState is null only on a fresh start. A recreated activity, such as after a
        // configuration change, therefore does not log a second open event.
        if (savedInstanceState == null) {
            Logger.debug(TAG, "Send telemetry event for opening the activity");
            TelemetryEvents.getInstance(this).logEvent(TelemetryEvents.ElementType.VIEW,
                                           TelemetryEvents.Action.OPENED,
                                           "ReportProblem",
                                           TelemetryEvents.Source.REPORT_PROBLEM,
                                           intent.getStringExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME"),
                                           null,
                                           null);
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // For a back arrow in the upper-left corner
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.verbose(TAG, "toolbar navigation clicked");
                finish();
            }
        });
    }

    private void updateSupportInfo(final Intent intent) {
        // Contents depend on whether a support URI has been passed in or not.
        final TextView supportInfoTextView = (TextView) this.findViewById(R.id.support_info);
        if (intent.hasExtra("com.garrobex.infrastructure.problems.extra.SUPPORT_URI")) {
            supportInfoTextView.setText(String.format(getString(R.string.problems_report_a_problem_support_info_website),
                                                      appName,
                                                      supportUri));

        } else {
            final String emailAddr = getString(R.string.problems_default_support_email_address);
            supportInfoTextView.setText(String.format(getString(R.string.problems_report_a_problem_support_info_email),
                                                      appName,
                                                      emailAddr));
        }
        supportInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        updatePurchaseIntent();
    }

    /**
     * Each call builds the upgrade intent again for mPackageName. A non-null result is what turns
     * the premium views on.
     */
    protected void updatePurchaseIntent() {
        purchaseIntent = ConciergeManager.getInstance().buildUpgradeIntent(this,
                                                        mPackageName,
                                                        false);

        Logger.debug(TAG, "updatePurchaseIntent: %s", purchaseIntent);
        showPremiumInfo(purchaseIntent != null);
    }

    /**
     * The parameter is purchaseIntent != null from updatePurchaseIntent. The else branch queries
     * the license state only so it can be logged.
     */
    protected void showPremiumInfo(final boolean validEmailLicenseExists) {
        if (validEmailLicenseExists) {
            Logger.info(TAG, "Showing premium support information");
        } else {
            final LicenseState licenseState = getLicenseState();
            Logger.debug(TAG,
                     "No premium support information shown for %s with license state %s",
                     mPackageName,
                     licenseState);

            // INIT means the license state was read before it had been initialized. A later
            // callback to licenseListener can still show the views.
            if (licenseState == LicenseState.INIT) {
                Logger.info(TAG, "Opened before license state initialized");
            }
        }
        // Both views get the same flag. GONE removes them from the layout entirely instead of only
        // hiding them.
        final int visibilityFlag = validEmailLicenseExists ? View.VISIBLE : View.GONE;
        findViewById(R.id.support_premium_info).setVisibility(visibilityFlag);
        findViewById(R.id.subscribe).setVisibility(visibilityFlag);
    }

    /**
     * Each call asks ConciergeManager again; nothing is cached in the activity.
     */
    protected LicenseState getLicenseState() {
        final LicenseState licenseState = ConciergeManager.getInstance().getLicenseState(
                this, mPackageName);

        Logger.debug(TAG, "getLicenseState: %s", licenseState);
        return licenseState;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.verbose(TAG, "Listening for license state changes");
        // This pairs with removeListener in onPause, so the anonymous listener, which holds this
        // activity, is registered only while the activity is in the foreground.
        ConciergeManager.getInstance().addListener(licenseListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.verbose(TAG, "Stop listening for license state changes");
        ConciergeManager.getInstance().removeListener(licenseListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.verbose(TAG, "onDestroy");
    }

    /**
     * Click handler for the subscribe button.
     * @param view The view that was clicked.
     */
    public void onClickSubscribe(final View view) {
        Logger.info(TAG, "onClickSubscribe");

        Logger.debug(TAG, "Send telemetry event for clicking the subscribe button");
        // Unlike the open event, this click event carries no package name.
        TelemetryEvents.getInstance(this).logEvent(TelemetryEvents.ElementType.BUTTON,
                                       TelemetryEvents.Action.CLICKED,
                                       "onClickSubscribe",
                                       TelemetryEvents.Source.REPORT_PROBLEM,
                                       null,
                                       null,
                                       null);

        // The subscribe button is visible only when purchaseIntent was non-null, so the else
        // branch only logs.
        if (purchaseIntent != null) {
            startActivity(purchaseIntent);
        } else {
            Logger.error(TAG, "Somehow we ended up with a null purchase intent");
        }
    }
}
