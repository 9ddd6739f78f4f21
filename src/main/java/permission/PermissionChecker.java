package permission;

import android.content.Context;

import com.garrobex.concierge.ConciergeManager;

/**
 * Whether the permissions the program cannot work without are granted (as the concierge last
 * found them).
 */
public final class PermissionChecker {

    public static boolean hasEssentialPermissions(Context context) {
        return ConciergeManager.getInstance().checkPermissionsCached(context.getApplicationContext()).getAllGranted();
    }

    private PermissionChecker() {
    }
}
