/*
 * Hosts the attachment picker dialog and relays whatever the chosen app returns to this activity's
 * own caller. onCreate asks for storage permission, and once StoragePermissions reports the grant
 * the picker fragment is shown with request id 1. The fragment starts its intents through this
 * activity's startActivityForResult, which strips the display-name extra, remembers the camera
 * output URI and shows a toast when no app can handle the intent. onActivityResult then passes the
 * result to setResult, attaching the camera URI when needed, and finishes.
 */
package com.garrobex.email.attachment.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.account.setup.StoragePermissions;
import app.common.Logger2;
import app.resources2.ResourceIds;

/**
 * Activity class to disambiguate attachments
 */
public class AttachmentDisambiguationActivity extends AppCompatActivity
        implements StoragePermissions.PermissionCallback {

    /**
     * Set only when a camera capture intent carrying a tempImage URI is forwarded; it is not
     * cleared afterward.
     */
    private Uri cameraImageUri = null;

    private void showAttachmentPicker() {
        AttachmentDisambiguationFragment fragment = AttachmentDisambiguationFragment.newInstance(1);
        fragment.show(getSupportFragmentManager(), "attach");
    }

    @Override
    public void onPermissionGranted() {
        showAttachmentPicker();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A camera capture that writes to EXTRA_OUTPUT may return no data Intent, so one is
        // created and the saved URI is attached with read and write grants for the caller.
        if (cameraImageUri != null && requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            if (resultData == null) {
                resultData = new Intent();
            }

            resultData.setData(cameraImageUri);
            resultData.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            resultData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Every result, including cancellations and other request codes, is passed through to the
        // caller and the activity ends.
        setResult(resultCode, resultData);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoragePermissions.requestStoragePermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissions.onStoragePermissionResult(this, grantResults);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Code 100 goes straight to the framework, with no extra stripping and no toast on
        // failure.
        if (requestCode == 100) {
            super.startActivityForResult(intent, requestCode);
            return;
        }
        String fileName = null;
        if (intent.hasExtra(OpenableColumns.DISPLAY_NAME)) {
            fileName = intent.getStringExtra(OpenableColumns.DISPLAY_NAME);
            // The name is kept only for the error toast and is removed so the target app does not
            // receive it.
            intent.removeExtra(OpenableColumns.DISPLAY_NAME);
        }
        try {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equalsIgnoreCase(intent.getAction()) &&
                    intent.hasExtra(MediaStore.EXTRA_OUTPUT) &&
                    intent.hasExtra("tempImage")) {
                final Parcelable tempImageUri =
                        intent.getParcelableExtra("tempImage");
                intent.removeExtra("tempImage");

                if (tempImageUri != null) {
                    cameraImageUri = (Uri) tempImageUri;
                }
            }
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Logger2.warnWithException(Logger2.TAG, ex, "Activity not found", ex);

            Toast.makeText(this,
                    !TextUtils.isEmpty(fileName) ?
                            getString(ResourceIds.activityNotFoundWithName, fileName) :
                            getString(ResourceIds.activityNotFound),
                    Toast.LENGTH_LONG).show();
        }
    }
}
