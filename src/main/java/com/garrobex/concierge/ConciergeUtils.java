package com.garrobex.concierge;

import android.content.Context;

/**
 * Checks a screen makes before it starts: whether the concierge's runtime permissions are granted.
 */
public final class ConciergeUtils {

    private ConciergeUtils() {
    }

    /** True when all the runtime permissions the concierge asks for are granted (the cached check). */
    public static boolean hasRequiredPermissions(final Context context) {
        return ConciergeManager.getInstance().checkPermissionsCached(context.getApplicationContext()).getAllGranted();
    }
}
