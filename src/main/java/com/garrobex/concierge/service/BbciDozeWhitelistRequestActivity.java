/*
 * Shows a screen for the battery-optimization (Doze) exemption of the com.garrobex.infrastructure
 * package, or sends the user straight into the matching system settings screen. onCreate and
 * onStart read the current exemption into whitelisted. An intent with the WHITELIST_DOZE action
 * opens settings at once; any other action shows the layout and waits for the toggle button. That
 * includes the action BbciPermissionRequestActivity sends. Every settings screen is opened with
 * request code 1, 2 or 3, and onActivityResult finishes with result code 2 when any of them
 * returns.
 */
package com.garrobex.concierge.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import app.resources.ids.LayoutResourceIds;
import resources.MenuResourceIds;
import app.resources.ids.StringRes;
import app.resources.ids.ViewResourceIds;

public class BbciDozeWhitelistRequestActivity extends Activity {

    /**
     * Cached exemption state, re-read on every create and start, so onToggleDozePressed acts on
     * the state as of the last start.
     */
    private boolean whitelisted = false;
    /**
     * Set after the first toggle press so the next press takes the finish branch instead of
     * opening settings again.
     */
    private boolean dozeToggled = false;

    @TargetApi(Build.VERSION_CODES.M)
    private void refreshWhitelistState() {
        // Asks about the fixed package name given below, whatever package hosts this activity.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        whitelisted = powerManager.isIgnoringBatteryOptimizations(
                "com.garrobex.infrastructure");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void openBatterySettings() {
        // Prefers the general battery-optimization list, where an existing exemption can be
        // removed; if no activity handles that action, startActivityForResult throws, the catch
        // logs it, and control falls through to the app details screen.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivityForResult(intent, 2);
            // Returning here keeps the fallback below from also opening app details after a
            // successful launch.
            return;
        } catch (ActivityNotFoundException e) {
            Log.e("DozeWhiteListing", e.getMessage());
            Log.e("DozeWhiteListing", "Falling back to App Details screen to Unlist");
        }
        openAppDetails();
    }

    private void openAppDetails() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:com.garrobex.infrastructure"));
        // Request code 3 marks this fallback path for onActivityResult.
        startActivityForResult(intent, 3);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestIgnoreOptimizations() {
        Intent intent = new Intent();
        // Shows the system prompt to exempt the named package; request code 1 identifies it on
        // return.
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:com.garrobex.infrastructure"));
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
         * Upon returning from settings, finish and remove task in the case of
         * request, battery settings, or app details.
         */
        if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
            // Result code 2 is set for all three settings screens regardless of the resultCode
            // they return, so the caller learns only that settings closed.
            setResult(2);
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before branching so the action path below chooses between removing and requesting
        // the exemption from current state.
        refreshWhitelistState();
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(
                    "com.garrobex.infrastructure.WHITELIST_DOZE")) {
                /*
                 * if application is whitelisted request to unwhitelist,
                 * otherwise request to whitelist.
                 */
                if (whitelisted) {
                    openBatterySettings();
                } else {
                    requestIgnoreOptimizations();
                }
                // Skips setContentView, so this path shows no layout while the settings screen is
                // open.
                return;
            }
            // Reached for a non-null intent with any other action or none; with a null intent no
            // layout is set at all.
            setContentView(LayoutResourceIds.firstLayoutResId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuResourceIds.menuResId, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onSkipPressed(View view) {
        // Leaves without opening settings and without setting a result code.
        finishAndRemoveTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the exemption each time the activity becomes visible, so a toggle press acts on
        // fresh state.
        refreshWhitelistState();
    }

    /*
     * The first press opens the matching battery settings screen; a later
     * press marks the button as done and finishes.
     */
    public void onToggleDozePressed(View view) {
        if (!dozeToggled) {
            if (!whitelisted) {
                requestIgnoreOptimizations();
            } else {
                openBatterySettings();
            }
            dozeToggled = true;
        } else {
            // Looks the button up in the layout set by onCreate, so this branch depends on the
            // layout path having been taken.
            final Button btn = (Button) findViewById(ViewResourceIds.fourthViewResId);
            btn.setText(StringRes.doneResId);
            btn.setContentDescription(getString(StringRes.doneDescResId));
            finishAndRemoveTask();
        }
    }

}
