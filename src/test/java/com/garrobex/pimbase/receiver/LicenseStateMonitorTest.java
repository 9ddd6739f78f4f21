package com.garrobex.pimbase.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.pimbase.service.LicenseStateMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseStateMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pimResumeStartsTheMonitorInTheForeground() {
        app.sendBroadcast(new Intent("com.garrobex.infrastructure.PIM_RESUME"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LicenseStateMonitorService.class.getName(), started.getComponent().getClassName());

        LicenseStateMonitorService service = Robolectric.buildService(LicenseStateMonitorService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
