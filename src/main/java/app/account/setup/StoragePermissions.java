/*
 * Checks and requests the one read permission that fits the SDK level: media audio on Tiramisu and
 * later, external storage before that. Both entry points cast the activity to PermissionCallback,
 * so only activities implementing it may call them. The activity must pass results for request
 * code 100 to onStoragePermissionResult.
 */
package app.account.setup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import app.resources2.ResourceIds;

/**
 * A utility class for requesting storage permissions in activities.
 */
public class StoragePermissions {

    public static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[] { Manifest.permission.READ_MEDIA_AUDIO }
            : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };

    public interface PermissionCallback {
        void onPermissionGranted();
    }

    private static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int readExternalStorage = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            return readExternalStorage == PackageManager.PERMISSION_GRANTED;
        }

        int ringtone = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO);
        return ringtone == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity) {
        if (hasStoragePermission(activity)) {
            ((PermissionCallback) activity).onPermissionGranted();
        } else {
            // Request code 100 is the value the activity's permission result handler must match
            // before forwarding here.
            activity.requestPermissions(STORAGE_PERMISSIONS, 100);
        }
    }

    public static void onStoragePermissionResult(Activity activity, int[] grantResults) {
        boolean granted = true;
        for (int result : grantResults) {
            // An empty grantResults array, as when the request is interrupted, runs no iterations
            // and so counts as granted.
            if (result == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            ((PermissionCallback) activity).onPermissionGranted();
        } else {
            // A denial shows a toast and then finishes the calling activity.
            Toast.makeText(activity, ResourceIds.storagePermissionRequired, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }
}
