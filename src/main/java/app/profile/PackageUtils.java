/*
 * Checks whether a package is installed by asking the package manager for its info.
 */
package app.profile;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 asks for no extra info; a missing package throws NameNotFoundException,
            // which maps to false.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
