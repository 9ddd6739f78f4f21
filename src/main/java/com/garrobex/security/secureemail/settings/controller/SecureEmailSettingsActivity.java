/*
 * Hosts one account's Secure Email settings screen and runs the certificate scan flow. The account
 * comes from the launching intent and is passed to SecureEmailSettingsFragment; without an account
 * the activity finishes at once. launchScanFlow, called by the fragment, goes through
 * CameraPermissionRequestActivity when the camera is not yet allowed. It calls itself again once
 * permission is granted, then starts QRScanActivity, and onActivityResult passes the returned
 * keystore bytes and names to installCertificate. The theme flavour is resolved before
 * super.onCreate and kept in the saved state, so a recreated activity keeps the same theme.
 */
package com.garrobex.security.secureemail.settings.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.base.CompatToolbarActivity;
import common.AppLogger;
import app.device2.DeviceIds;
import app.resources.AnimIds;
import app.resources.DrawableIds;
import app.resources.StringIds;
import resources.StringResIds;
import app.resources.ViewIds;
import app.theme2.ThemeHelper;

import com.garrobex.email.provider.contract.Account;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Displays the Secure Email settings of an account.
 */
public class SecureEmailSettingsActivity extends CompatToolbarActivity {

    /**
     * Request codes let onActivityResult tell the scanner's answer from the permission activity's
     * answer.
     */
    private static final int APP_KEYSTORE_SCAN_INTENT_REQUEST = 240;
    private static final int APP_CAMERA_PERMISSION_INTENT_REQUEST = 241;

    /**
     * Resolved in onCreate, read by setTheme to pick the theme resource, and written out by
     * onSaveInstanceState.
     */
    private String themeFlavour;
    private SecureEmailSettingsFragment settingsFragment;

    private boolean hasCameraPermission() {
        // 0 is the value of PackageManager.PERMISSION_GRANTED.
        return checkSelfPermission("android.permission.CAMERA") == 0;
    }

    /**
     * Builds the system KeyChain install intent carrying the PKCS12 bytes, the display name and
     * the key alias. onActivityResult passes the CA certificate name as uuid. Nothing is started
     * unless DeviceIds.isHijacked() returns true.
     */
    private void installCertificate(String name, String uuid, byte[] bundle){
        if (DeviceIds.isHijacked()) {
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_NAME, name);
            intent.putExtra("android.security.extra.KEY_ALIAS", uuid);
            intent.putExtra(KeyChain.EXTRA_PKCS12, bundle);
            try {
                // The intent is started through a public method named startActivityForResultSuper,
                // looked up by reflection, with request code 1; if it is missing or throws, the
                // error is only logged.
                Method method = this.getClass().getMethod("startActivityForResultSuper",
                        Intent.class, int.class, Bundle.class);
                method.invoke(this, intent, 1, null);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                AppLogger.error("SecureEmail", e, "Error installing certificate");
            }
        }
    }

    /**
     * Called when the action bar is ready to be configured.
     */
    @Override
    protected void onSupportActionBarReady(final ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeAsUpIndicator(DrawableIds.drawableIcon);
    }

    // Package private as this is called by the SecureEmailSettingsFragment
    void launchScanFlow() {
        // Without camera permission, ask for it first; the result comes back in onActivityResult
        if (!hasCameraPermission()) {
            Intent permissionRequestActivity = new Intent(this, CameraPermissionRequestActivity.class);
            startActivityForResult(permissionRequestActivity, APP_CAMERA_PERMISSION_INTENT_REQUEST);
        } else { // otherwise we already have permission so launch the scanner.
            // Permissions accepted start the scan activity
            startActivityForResult(new Intent(this, QRScanActivity.class), APP_KEYSTORE_SCAN_INTENT_REQUEST);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Flavour options are set up as soon as the base context exists, before onCreate resolves
        // the flavour.
        ThemeHelper.setupFlavourOptions(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scanner results are handled here and not passed to super; a cancel or a null intent
        // installs nothing.
        if (requestCode == APP_KEYSTORE_SCAN_INTENT_REQUEST) { // result from the QR scanner
            if (resultCode == RESULT_OK && data != null) {
                byte[] bundle = data.getByteArrayExtra("SCAN_RESULT");
                String caCert = data.getStringExtra("CA_CERT_NAME");
                String cert = data.getStringExtra("CERT_NAME");
                // Argument order matters: the certificate name becomes the display name and the CA
                // certificate name becomes the alias.
                installCertificate(cert, caCert, bundle);
            }
        } else {
            if (requestCode == APP_CAMERA_PERMISSION_INTENT_REQUEST) { // result from the permission request
                // The permission is checked again instead of trusting resultCode, so the scan
                // continues whenever the camera is actually allowed.
                if (hasCameraPermission()) {
                    launchScanFlow();
                } else {
                    Toast.makeText(this, getResources().getString(StringResIds.cameraPermissionDenied), Toast.LENGTH_LONG).show();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must run before setTheme and super.onCreate, because the setTheme override ignores its
        // argument and reads themeFlavour.
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState,
                "dark_theme_settings");
        // The 0 is ignored; the override picks the resource from themeFlavour.
        setTheme(0);

        super.onCreate(savedInstanceState);
        final Account account = getIntent().getParcelableExtra("account");

        // Without an account the fragment cannot build its controller, so the activity closes
        // before inflating the layout.
        if (account == null) {
            finish();
            return;
        }

        setContentView(StringIds.stringMessage);

        settingsFragment =
                (SecureEmailSettingsFragment) getFragmentManager().findFragmentById(ViewIds.viewButton);
        if (settingsFragment != null) {
            settingsFragment.setAccount(account);
        }

        setTitle(StringResIds.settingsTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(AnimIds.animFade, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == ViewIds.viewList) {
            if (settingsFragment != null) {
                settingsFragment.saveSettings();
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (themeFlavour != null) {
            // Saved only when resolved, so a restore with no flavour leaves the resolver to decide
            // again.
            outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
        }
    }

    @Override
    public void setTheme(final int resId) {
        super.setTheme(ThemeHelper.resolveThemeResId(this, themeFlavour));
    }
}
