/*
 * Asks the user for camera permission and hands the outcome back to the starting activity as an
 * activity result. onCreate checks the permission first. If it is already granted, the activity
 * finishes at once with RESULT_OK. Otherwise it opens the system prompt, and
 * onRequestPermissionsResult finishes with RESULT_OK only when the first grant result is granted,
 * and RESULT_CANCELED in every other case.
 */
package com.garrobex.security.secureemail.settings.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

// Class to handle the UI request for camera permissions and report
// the result to the caller
public class CameraPermissionRequestActivity extends Activity {
    /**
     * Only used to match the answer in onRequestPermissionsResult to this request.
     */
    private static final int APP_PERMISSIONS_CAMERA_REQ_CODE = 123;

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, APP_PERMISSIONS_CAMERA_REQ_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasCameraPermission()) {
            requestCameraPermission();
        } else {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent intent = new Intent();
        // An empty grantResults array counts as a denial instead of being indexed.
        if (requestCode == APP_PERMISSIONS_CAMERA_REQ_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }
    }
}
