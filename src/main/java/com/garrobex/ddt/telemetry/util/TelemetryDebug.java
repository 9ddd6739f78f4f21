package com.garrobex.ddt.telemetry.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Developer aids of the telemetry service, driven by the TELEMETRY_DEV_MODE intent: its extras
 * "packet_dump" (int, above 0 turns on dumping of events and uploads), "staleness_interval" (int,
 * seconds) and "upload_now" (boolean) are handed to the engine.
 */
public final class TelemetryDebug {
    private static NativeDevMode devMode;
    private static boolean enabled;

    private TelemetryDebug() {
    }

    public static synchronized void init(Context context) {
        if (devMode == null) {
            devMode = new NativeDevMode();
        }
    }

    public static synchronized void release() {
        devMode = null;
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void inspectEvent(Bundle eventData) {
        if (enabled) {
            TelemetryLog.d("telemetry", "event " + eventData.getString("appname") + ": " + eventData.getSerializable("event_data"));
        }
    }

    public static synchronized void handleDevModeIntent(Intent intent) {
        if (devMode == null) {
            return;
        }
        if (intent.hasExtra("packet_dump")) {
            int dump = intent.getIntExtra("packet_dump", 0);
            enabled = dump > 0;
            devMode.setPacketDumpEnabled(dump);
        }
        if (intent.hasExtra("staleness_interval")) {
            devMode.updateStalenessInterval(intent.getIntExtra("staleness_interval", 0));
        }
        if (intent.getBooleanExtra("upload_now", false)) {
            devMode.uploadEvents();
        }
    }
}
