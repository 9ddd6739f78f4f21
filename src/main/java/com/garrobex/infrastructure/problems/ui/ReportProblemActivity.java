/*
 * Screen that explains a problem with another app and offers premium support when an upgrade is
 * available. onCreate reads the app name, package name and optional support URI from intent
 * extras, fills in the message text and asks ConciergeManager for an upgrade intent. The premium
 * views are shown only when that intent is non-null. While the activity is resumed,
 * licenseListener rebuilds the intent whenever the license state of the same package changes, so
 * the views can appear or disappear live.
 */
package com.garrobex.infrastructure.problems.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.base.CompatToolbarActivity;
import common.AppLogger;
import app.ids3.LayoutIds;
import app.ids3.StringIds;
import app.ids3.ViewIds;
import app.profile.LicenseState;
import app.profile.StateListener;
import app.theme2.ThemeHelper;

import com.garrobex.concierge.ConciergeManager;

public class ReportProblemActivity extends CompatToolbarActivity {
    protected String appName;
    protected String packageName;
    protected Intent purchaseIntent;
    protected String supportUri;
    private String theme;

    /**
     * Registered in onResume and removed in onPause. It ignores changes for other packages by
     * comparing the changed name with packageName.
     */
    StateListener licenseListener = new StateListener() {
        @Override
        public void onStateChanged(String str) {
            AppLogger.debug("ReportProblem", "onLicenseStateChanged(%s)", str);
            if (TextUtils.equals(ReportProblemActivity.this.packageName, str)) {
                AppLogger.info("ReportProblem", "onLicenseStateChanged(%s) new state:%s", str, ReportProblemActivity.this.getLicenseState());
                ReportProblemActivity.this.updatePurchaseIntent();
            }
        }
    };

    /**
     * Chooses the text by the SUPPORT_URI extra. With it, the help string is formatted with the
     * app name and support URI; without it, the error string is formatted with the app name and
     * the prompt string.
     */
    private void updateMessage(Intent intent) {
        TextView textView = (TextView) findViewById(ViewIds.secondaryViewId);
        if (intent.hasExtra("com.garrobex.infrastructure.problems.extra.SUPPORT_URI")) {
            textView.setText(String.format(getString(StringIds.helpTextId), this.appName, this.supportUri));
        } else {
            textView.setText(String.format(getString(StringIds.errorTextId), this.appName, getString(StringIds.promptTextId)));
        }
        // Lets links in the formatted text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Sets the first visibility of the premium views from the upgrade intent.
        updatePurchaseIntent();
    }

    @Override
    protected void onSupportActionBarReady(androidx.appcompat.app.ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    protected LicenseState getLicenseState() {
        LicenseState licenseState = ConciergeManager.getInstance().getLicenseState(this, this.packageName);
        AppLogger.verbose("ReportProblem", "getLicenseState: %s", licenseState);
        return licenseState;
    }

    /**
     * Shows or hides both premium views together: 0 is View.VISIBLE and 8 is View.GONE, so hidden
     * views also take no layout space. The hide path only logs. An INIT state means the license
     * was not yet known, and a later listener call can still show the views.
     */
    protected void updatePremiumSupportVisibility(boolean z) {
        int i;
        if (z) {
            AppLogger.info("ReportProblem", "Showing premium support information");
        } else {
            LicenseState licenseState = getLicenseState();
            AppLogger.verbose("ReportProblem", "No premium support information shown for %s with license state %s", this.packageName, licenseState);
            if (licenseState == LicenseState.INIT) {
                AppLogger.info("ReportProblem", "Opened before license state initialized");
            }
        }
        if (z) {
            i = 0;
        } else {
            i = 8;
        }
        findViewById(ViewIds.tertiaryViewId).setVisibility(i);
        findViewById(ViewIds.primaryViewId).setVisibility(i);
    }

    protected void updatePurchaseIntent() {
        // A null result means no upgrade is offered, and the premium views are then hidden.
        Intent buildUpgradeIntent = ConciergeManager.getInstance().buildUpgradeIntent(this, this.packageName, false);
        this.purchaseIntent = buildUpgradeIntent;
        AppLogger.verbose("ReportProblem", "updatePurchaseIntent: %s", buildUpgradeIntent);
        updatePremiumSupportVisibility(this.purchaseIntent != null);
    }

    @Override // android.content.ContextWrapper
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        ThemeHelper.setupFlavourOptions(this);
    }

    public void onClickSubscribe(View view) {
        AppLogger.info("ReportProblem", "onClickSubscribe");
        // Only starts the stored intent; a null intent is logged and the tap does nothing.
        if (this.purchaseIntent == null) {
            AppLogger.error("ReportProblem", "Somehow we ended up with a null purchase intent");
        } else {
            startActivity(this.purchaseIntent);
        }
    }

    @Override
    public void setTheme(int i) {
        // Ignores the requested resource id and always applies the theme resolved from the stored
        // flavour.
        super.setTheme(ThemeHelper.resolveThemeResId(this, this.theme));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Stored before super.onCreate so that any setTheme call from then on resolves with this
        // flavour.
        this.theme = ThemeHelper.resolveThemeFlavour(this, bundle, null);
        super.onCreate(bundle);
        setContentView(LayoutIds.layoutId);
        Intent intent = getIntent();
        // If either required extra is missing, only a warning is logged. The fields stay null, the
        // message keeps the layout's default text and no purchase intent is built.
        if (!intent.hasExtra("com.garrobex.infrastructure.problems.extra.APP_NAME")) {
            AppLogger.warn("ReportProblem", "missing EXTRA_APP_NAME");
        } else if (!intent.hasExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME")) {
            AppLogger.warn("ReportProblem", "missing EXTRA_PACKAGE_NAME");
        } else {
            this.appName = intent.getStringExtra("com.garrobex.infrastructure.problems.extra.APP_NAME");
            this.packageName = intent.getStringExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME");
            this.supportUri = intent.getStringExtra("com.garrobex.infrastructure.problems.extra.SUPPORT_URI");
            AppLogger.logIntent("ReportProblem", intent, "onCreate for appName:%s, packageName:%s, supportUri:%s", this.appName, this.packageName, this.supportUri);
            updateMessage(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.debug("ReportProblem", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up arrow, enabled in onSupportActionBarReady, finishes the activity instead of
        // opening a parent screen.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.debug("ReportProblem", "Stop listening for license state changes");
        ConciergeManager.getInstance().removeListener(this.licenseListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.debug("ReportProblem", "Listening for license state changes");
        ConciergeManager.getInstance().addListener(this.licenseListener);
    }
}
