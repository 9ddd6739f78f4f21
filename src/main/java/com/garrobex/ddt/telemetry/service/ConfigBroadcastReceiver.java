/*
 * Listens for the device-management config broadcast and, when it arrives, marks the device as
 * non-production in the shared DeviceInfoManager. Other broadcast actions leave it unchanged.
 */
package com.garrobex.ddt.telemetry.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ddt.telemetry.deviceinfo.DeviceInfoManager;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

public class ConfigBroadcastReceiver extends BroadcastReceiver {
    private static final String ACTION_DM_CONFIG_INTENT = "com.garrobex.dm.intent.DM_EXTRA_CONFIG";

    public ConfigBroadcastReceiver () {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Constant-first equals also copes with an intent that has a null action.
        if (ACTION_DM_CONFIG_INTENT.equals(action)) {
            //if device receives DM config intent, it is an internal device.
            TelemetryLog.info("telemetry", "DM Config update - internal device found");
            // Only sets the flag to false; nothing here sets it back to true.
            DeviceInfoManager.getInstance(context.getApplicationContext()).setIsProductionDevice(false);
        }
    }

}
