package com.garrobex.lbs.proximityservice.connection.testing;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Whether the device runs under a test harness, where mock Bluetooth broadcasts are taken.
 */
public class TestHarnessDetector {
    public TestHarnessDetector(Context context) {
    }

    public boolean isRunningInTestHarness() {
        return ActivityManager.isRunningInTestHarness();
    }
}
