package com.garrobex.pimbase.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.pimbase.service.LicenseStateMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseStateMonitorBootTriggerTest {
    @Test
    public void bootStartsTheLicenseMonitor() {
        Application app = RuntimeEnvironment.getApplication();
        new LicenseStateMonitorBootTrigger().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(LicenseStateMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
