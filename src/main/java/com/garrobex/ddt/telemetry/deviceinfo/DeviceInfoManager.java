package com.garrobex.ddt.telemetry.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the telemetry knows about this device, kept in the telemetry preferences.
 */
public final class DeviceInfoManager {
    private static DeviceInfoManager instance;

    private final SharedPreferences prefs;

    private DeviceInfoManager(Context context) {
        prefs = context.getSharedPreferences("com.garrobex.ddt.telemetry", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Records whether this is a production device (false for an internal one).
     */
    public void setIsProductionDevice(boolean production) {
        prefs.edit().putBoolean("production_device", production).apply();
    }
}
