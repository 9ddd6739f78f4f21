package com.garrobex.ddt.telemetry.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ddt.telemetry.deviceinfo.DeviceInfoManager;

/**
 * Takes the device PIN of a SET_PIN broadcast (extra "pin") for the telemetry device info.
 */
class SetPinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String pin = intent.getStringExtra("pin");
        if (pin != null) {
            DeviceInfoManager.getInstance(context).setPin(pin);
        }
    }
}
