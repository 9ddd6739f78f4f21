package com.garrobex.common;

import android.os.Build;

/**
 * Whether this platform runs the proximity service and its geofencing (API 24 and later, where
 * the network callbacks and geofencing client it relies on are offered).
 */
public final class FeatureSupport {
    private FeatureSupport() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isGeofencingSupported() {
        return isSupported();
    }
}
