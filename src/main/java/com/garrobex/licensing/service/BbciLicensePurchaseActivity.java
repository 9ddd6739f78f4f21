/*
 * Shows a purchase or license-control screen for one package, driven by a mode number and a
 * package name taken from the launching intent. onCreate wires up the billing manager and a
 * concierge state listener, then tells the licensing provider the screen was shown. onResume
 * connects billing and subscribes to state changes, and onPause unsubscribes. License-state
 * refreshes update the trial banner and views, and billing callbacks fill in the price and the
 * purchase button. A PAID state or a finishing choice closes the task and returns a
 * PURCHASE_COMPLETED flag to both the caller and the provider.
 */
package com.garrobex.licensing.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.profile.ProfileHelper;
import app.profile.StateListener;

import billing.BillingManager;
import billing.BillingStateListener;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.profile.ProfileManager;

import app.profile.LicenseState;
import licensing.PurchaseColors;
import licensing.PurchaseIds;
import licensing.PurchaseLayout;
import licensing.PurchaseQuantityStrings;
import licensing.PurchaseStrings;

/**
 * This is the entry point for purchase requests.
 */
public class BbciLicensePurchaseActivity extends AppCompatActivity implements BillingStateListener {

    /**
     * Null when BillingManager.create fails; onCreate then finishes at once, and onResume and
     * onDestroy check for null again before using it.
     */
    private BillingManager billingManager;
    private ConciergeManager concierge;
    private StateListener stateListener;
    private Button actionButton;
    private TextView detailsView;
    private TextView statusText;
    private TextView subtitleText;
    private TextView titleText;
    private TextView trialMessage;
    /**
     * Chooses between the with-ads and no-ads wording in the trial message and status text; it is
     * true when the extra is absent.
     */
    private boolean supportsAds;
    /**
     * The package whose license this screen shows. When it is null, refreshState never matches, so
     * views are drawn only by onResume's control-page branch.
     */
    private String packageName;
    /**
     * 1 shows a Continue button, 2 the owned/trial-status page and 3 the control page; any other
     * value leaves the laid-out texts unchanged. It also decides whether back works.
     */
    private int purchaseMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(getResources().getColor(PurchaseColors.statusBarColor));

        concierge = ConciergeManager.getInstance();
        billingManager = BillingManager.create(this);

        // Without a billing manager there is nothing to buy, so the screen closes before the
        // layout is inflated.
        if (billingManager == null) {
            finish();
            return;
        }

        billingManager.setListener(this);

        setContentView(PurchaseLayout.purchase_screen);

        statusText = (TextView) findViewById(PurchaseIds.status_text);
        trialMessage = (TextView) findViewById(PurchaseIds.trial_message);
        actionButton = (Button) findViewById(PurchaseIds.next_action_button);
        detailsView = (TextView) findViewById(PurchaseIds.details_view);
        subtitleText = (TextView) findViewById(PurchaseIds.subtitle_text);
        titleText = (TextView) findViewById(PurchaseIds.title_text);

        Intent intent = getIntent();
        supportsAds = intent.getBooleanExtra("com.garrobex.extra.SUPPORTS_ADS", true);
        packageName = intent.getStringExtra("com.garrobex.extra.PACKAGE_NAME");
        // if no specified mode then assume only ever used to show the package control page (mode 3)
        purchaseMode = intent.getIntExtra("com.garrobex.extra.PURCHASE_MODE", 3);

        // Registered only between onResume and onPause, so concierge callbacks never touch views
        // while the screen is hidden.
        stateListener = new StateListener() {
            @Override
            public void onStateChanged(String packageName) {
                refreshState(packageName);
            }
        };

        // tell the LicensingService that the purchase screen has been shown.
        final Bundle extras = getIntent().getExtras();
        // Sends the launching extras with no PURCHASE_COMPLETED flag, so the provider's method-101
        // handler stores only a higher nag value, if the extras carry one, and broadcasts no
        // purchase.
        notifyPurchaseResult(extras != null ? extras : new Bundle());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A failed connection start closes the screen, because the price and the purchase button
        // come only from billing callbacks.
        if (billingManager == null || !billingManager.startConnection()) {
            finish();
            return;
        }

        concierge.addListener(stateListener);
        // Refreshing on every resume picks up changes made while the listener was removed.
        refreshState(packageName);

        // With no package, refreshState never matches, so without this call the control page would
        // stay unfilled.
        if (purchaseMode == 3 && packageName == null) {
            // if this is in Control Panel mode then we need to show the page even if they are subscribed
            updateViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        concierge.removeListener(stateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release resource used by billingManager
        if (billingManager != null) {
            billingManager.endConnection();
        }
    }

    /**
     * Refresh the license state
     *
     * @param packageName the package whose state needs to be refreshed.
     */
    private void refreshState(String packageName) {
        // The case-insensitive match filters out notifications for other packages.
        if (this.packageName != null && this.packageName.equalsIgnoreCase(packageName)) {
            switch (concierge.getLicenseState(this, packageName)) {
                case TRIAL: {
                    // Days left in the trial. The value both selects the plural form and fills the
                    // format argument, so 1 gives the singular wording with 1 substituted.
                    int teaTime = concierge.getTeaTime(this, packageName);
                    trialMessage.setText(supportsAds ?
                        Html.fromHtml(getResources().getQuantityString(
                            PurchaseQuantityStrings.trialDaysWithAds,
                            teaTime,
                            teaTime)) :
                        Html.fromHtml(getResources().getQuantityString(
                            PurchaseQuantityStrings.trialDaysNoAds,
                            teaTime,
                            teaTime)));
                    trialMessage.setVisibility(View.VISIBLE);
                    break;
                }
                case NOT_PAID:
                    trialMessage.setVisibility(View.GONE);
                    break;
                case PAID:
                    // A paid license needs no purchase screen: the caller gets RESULT_OK with the
                    // flag set to true, and the whole task is removed.
                    setResultCompleted(true);
                    finishAndRemoveTask();
                    break;
                case INIT:
                    // INIT means the state is not known yet, so the views stay as they are until a
                    // later change.
                    return;
            }
            updateViews();
        }
    }

    @Override
    public void onPaidStatusChanged(LicenseState licenseState) {
        // Only a change to PAID matters here; any other state leaves the screen open.
        if (licenseState == LicenseState.PAID) {
            finishWithResult(true);
        }
    }

    /**
     * Finish the Activity and return a result to the caller
     *
     * @param purchaseCompleted whether or not a purchase completed
     */
    private void finishWithResult(boolean purchaseCompleted) {
        // Reuses the launching intent's extras, so the provider receives the package name and nag
        // data along with the completion flag. It broadcasts to every tracked package only when
        // that flag is true.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putBoolean("com.garrobex.concierge.extra.PURCHASE_COMPLETED", purchaseCompleted);
        // send a call to the LicensingService to tell it that our purchase flow has completed
        notifyPurchaseResult(extras);
        // pass the result back to the activity that launched us
        setResultCompleted(purchaseCompleted);
        finishAndRemoveTask();
    }

    /**
     * Call the LicensingService provider to inform it about the purchase flow.
     */
    private void notifyPurchaseResult(Bundle extras) {
        // Calls method 101 on the licensing provider for the active profile's serial number. A
        // RemoteException is only printed, so the screen still finishes.
        try {
            ProfileManager.callProvider(this,
                ProfileHelper.getActiveProfile(this).serialNumber, Uri.parse("content://com.garrobex.licensing.service"),
                Integer.toString(101),
                null, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add our result to the Intent.
     */
    private void setResultCompleted(boolean purchaseCompleted) {
        Intent mIntent = new Intent();
        mIntent.putExtra("com.garrobex.concierge.extra.PURCHASE_COMPLETED", purchaseCompleted);
        // RESULT_OK is sent even when the flag is false, so callers must read the boolean extra to
        // learn whether a purchase happened.
        setResult(RESULT_OK, mIntent);
    }

    @Override
    public void onSubscriptionSupported() {
        final String price = billingManager.getSubscriptionPrice();

        // This text replaces the "{}" placeholder below; the fixed fallback is used when billing
        // returns no price.
        final String finalPrice = price == null ? "$0.99" : price;

        // View changes must happen on the UI thread, so they are posted there with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In mode 1 the button stays the Continue button set by updateViews, and only the
                // subtitle shows the price. In every other mode the button becomes the subscribe
                // action.
                if (purchaseMode == 1) {
                    subtitleText.setText(getString(PurchaseStrings.subtitleSubscribe).replace("{}", finalPrice));
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(getString(PurchaseStrings.subscribeButton).replace("{}", finalPrice));
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPurchase();
                        }
                    });
                }
            }
        });
    }

    /**
     * Without subscription support, the caller is told that no purchase completed and the screen
     * closes.
     */
    @Override
    public void onSubscriptionUnsupported() {
        // if billing is not supported then we should not show the purchase flow
        finishWithResult(false);
    }

    @Override
    public void onDisconnected() {

    }


    /**
     * Show the license agreement in a browser.
     */
    public void onLicenseAgreementPressed(View v) {
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/en/legal/android-eula.html"));
        startActivity(browserIntent);
    }

    /**
     * Start the purchase process.
     */
    private void startPurchase() {
        // A click made before billing is ready does nothing, and the user must press again.
        boolean isReady = billingManager.isReady();
        if (isReady) {
            billingManager.launchPurchaseFlow(this);
        }
    }

    /**
     * Update the views.
     */
    private void updateViews() {
        detailsView.setVisibility(View.VISIBLE);

        switch (purchaseMode) {
            case 2: {
                titleText.setText(PurchaseStrings.titleOwned);
                subtitleText.setText(PurchaseStrings.subtitleOwned);

                // A positive tea time shows only the active status. Zero or less adds the
                // ads-dependent status and the highlighted trial notice.
                if (concierge.getTeaTime(this, packageName) > 0) {
                    statusText.setText(PurchaseStrings.statusActive);
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setText(supportsAds ? PurchaseStrings.statusActiveWithAds : PurchaseStrings.statusActive);
                    statusText.setVisibility(View.VISIBLE);
                    trialMessage.setText(Html.fromHtml(getString(PurchaseStrings.trialNotice)));
                    trialMessage.setBackgroundColor(getResources().getColor(PurchaseColors.trialNoticeColor));
                    trialMessage.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 1: {
                // Continue finishes with the flag set to false, handing control back to the caller
                // without a purchase.
                actionButton.setText(PurchaseStrings.continueButton);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        onContinueButtonPressed(view);
                    }
                });
                titleText.setText(PurchaseStrings.titleContinue);
                trialMessage.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                break;
            }
            // The control page always shows the owned and active texts, whatever the license
            // state.
            case 3: {
                statusText.setText(PurchaseStrings.statusActive);
                statusText.setVisibility(View.VISIBLE);
                titleText.setText(PurchaseStrings.titleOwned);
                subtitleText.setText(PurchaseStrings.subtitleOwned);
                break;
            }
        }
    }

    /**
     * Called when the user has decided to continue.
     */
    public void onContinueButtonPressed(View view) {
        finishWithResult(false);
    }

    // only allow the user to go back off the screen when showing the control page (mode 3)
    @Override
    public void onBackPressed() {
        // Back works only on the control page; in the other modes the screen is left through
        // Continue, a purchase, or a finish triggered by billing.
        if (purchaseMode == 3) {
            super.onBackPressed();
        }
    }
}
