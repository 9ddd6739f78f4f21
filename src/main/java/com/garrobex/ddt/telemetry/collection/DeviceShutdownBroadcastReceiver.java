package com.garrobex.ddt.telemetry.collection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ddt.telemetry.TelemetryManager;
import com.garrobex.ddt.telemetry.event.EventScheduler;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

/**
 * Shuts the telemetry engine down before the device powers off, so that it keeps its events.
 */
public class DeviceShutdownBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            TelemetryLog.info("telemetry", "device shutdown");
            EventScheduler scheduler = TelemetryManager.getInstance(context).getEventScheduler();
            if (scheduler != null) {
                scheduler.shutdown();
            }
        }
    }
}
