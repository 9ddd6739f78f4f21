package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;

import app.profile.StringRes;

/**
 * Shown when the permissions BBCI needs are refused: tells the user that the app cannot run
 * without them and offers the app's settings screen.
 */
public class BbciSkullAndCrossbonesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String applicationLabel = getString(getApplicationInfo().labelRes);
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(StringRes.blockedMessage), applicationLabel))
                .setPositiveButton(StringRes.finishButton, (dialog, which) -> finish())
                .setNegativeButton(StringRes.settingsButton, (dialog, which) -> {
                    PermissionHelper.openAppSettings(Uri.fromParts("package", getPackageName(), null), this);
                    finish();
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
