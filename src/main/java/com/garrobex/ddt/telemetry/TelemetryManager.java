package com.garrobex.ddt.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the telemetry settings of this program, kept in the telemetry preferences.
 */
public final class TelemetryManager {
    private static TelemetryManager instance;

    private final SharedPreferences prefs;

    private TelemetryManager(Context context) {
        prefs = context.getSharedPreferences("com.garrobex.ddt.telemetry", Context.MODE_PRIVATE);
    }

    public static synchronized TelemetryManager getInstance(Context context) {
        if (instance == null) {
            instance = new TelemetryManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Records whether the user accepted telemetry.
     */
    public void setConsent(boolean consent) {
        prefs.edit().putBoolean("consent", consent).apply();
    }
}
