/*
 * Requests storage permission when created and, once it is granted, opens the system picker for
 * any openable file type. The chosen item's display name is read through a query scoped to the
 * current profile and added to the returned intent as an extra. The picker's result code and data
 * are then handed back to the caller and the activity finishes. Permission results are forwarded
 * to StoragePermissions, and onPermissionGranted is the callback that starts the picker.
 */
package com.garrobex.calendar;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;

import app.account.setup.StoragePermissions;

import com.garrobex.profile.ProfileManager;

public class CalendarAttachmentPickerActivity extends AppCompatActivity implements StoragePermissions.PermissionCallback {

    private static final int ACTIVITY_GET_FILE = 1001;

    private void startFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, ACTIVITY_GET_FILE);
    }

    @Override
    public void onPermissionGranted() {
        startFilePicker();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            // The query is scoped to the current profile's serial number, and try-with-resources
            // closes the cursor even when it has no rows.
            try (Cursor cursor = ProfileManager.queryProfileById(this,
                    ProfileManager.getCurrentProfile(this).serialNumber, uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int colDisplayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    final String pickedFileName = cursor.getString(colDisplayName);
                    resultData.putExtra(OpenableColumns.DISPLAY_NAME, pickedFileName);
                }
            }
        }
        // Also reached for cancelled picks, so the caller gets the picker's own result code, and
        // resultData may be null.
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
}
