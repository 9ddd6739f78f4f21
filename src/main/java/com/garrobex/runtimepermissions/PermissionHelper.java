package com.garrobex.runtimepermissions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Helper class for internal utility methods.
 */
abstract class PermissionHelper {

    /**
     * Converts a list of {@link com.garrobex.runtimepermissions.RuntimePermission} to an array of permission names.
     *
     * @param permissions The list of {@link RuntimePermission} objects to use for creation of the array.
     * @return An array containing of the permission names.
     */
    static String[] toPermissionNames(List<RuntimePermission> permissions) {
        // The result has the same length and order as the list. An empty list gives an empty
        // array.
        Preconditions.checkNotNull(permissions);
        String[] strings = new String[permissions.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = permissions.get(i).getPermissionName();
        }
        return strings;
    }

    /**
     * Returns the first permission whose name matches exactly (case-sensitive), or null when none
     * does.
     */
    static RuntimePermission findPermission(List<RuntimePermission> permissions,
                                                   String permissionName) {
        Preconditions.checkNotNull(permissions);
        Preconditions.checkNotNull(permissionName);
        RuntimePermission toReturn;
        for (int i = 0; i < permissions.size(); i++) {
            toReturn = permissions.get(i);
            if (toReturn.getPermissionName().equals(permissionName)) {
                return toReturn;
            }
        }
        return null;
    }

    /**
     * The first argument is the data Uri of the details screen. If no activity handles that
     * screen, the general applications list opens instead.
     */
    static void openAppSettings(Uri packageName, Context context) {
        Preconditions.checkNotNull(context);

        try { //Open the specific App Info page:
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageName);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // CLEAR_TASK only takes effect together with NEW_TASK. EXCLUDE_FROM_RECENTS keeps the
            // settings screen out of recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) { //Open the generic Apps page:
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }

    }

    /**
     * Helper method to check if all requests are granted.
     *
     * @param grantResults an array of request status.
     * @return boolean indicates all requests are granted or not.
     */
    static boolean allGranted(int[] grantResults) {
        Preconditions.checkNotNull(grantResults);
        // An empty result array is never treated as a grant.
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
