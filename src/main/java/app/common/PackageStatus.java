package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.profile.PackageUtils;

/**
 * Whether a package is installed or enabled, and the package a package broadcast names.
 */
public final class PackageStatus {
    private PackageStatus() {}

    public static boolean isInstalled(Context context, String packageName) {
        return PackageUtils.isPackageInstalled(context, packageName);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return PackageUtils.isPackageInstalled(context, packageName);
    }

    /**
     * False for a package that is not installed.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package of a "package:" data uri, as package broadcasts carry it; null for a null uri.
     */
    public static String getPackageName(Uri data) {
        return data == null ? null : data.getSchemeSpecificPart();
    }
}
