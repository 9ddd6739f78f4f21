/*
 * Turns the telemetry acceptance and decline broadcasts into a consent setting on the shared
 * TelemetryManager. Acceptance sets consent to true and decline sets it to false. Any other action
 * leaves consent as it was.
 */
package com.garrobex.ddt.telemetry.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ddt.telemetry.TelemetryManager;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

public class ConsentBroadcastReceiver extends BroadcastReceiver {

    public ConsentBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The manager is fetched before the action is checked, so even unrelated broadcasts create
        // it if it does not yet exist.
        TelemetryManager tel = TelemetryManager.getInstance(context.getApplicationContext());

        String action = intent.getAction();
        if ("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE".equals(action)) {
            TelemetryLog.info("telemetry", "consent acceptance");
            tel.setConsent(true);
        }
        else if ("com.garrobex.ddt.intent.TELEMETRY_DECLINED".equals(action)){
            TelemetryLog.info("telemetry", "consent declined");
            tel.setConsent(false);
        }

    }

}
