package com.garrobex.pimbase.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

    /** The manifest gives the receiver the action; what the start began is set aside. */
    private void assertDeclared(Class<?> receiver, String action) {
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> receiver.getName().equals(r.activityInfo.name)));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void pimResumeStartsTheMonitorInTheForeground() {
        assertDeclared(LicenseStateMonitorPimTrigger.class, "com.garrobex.infrastructure.PIM_RESUME");
        new LicenseStateMonitorPimTrigger().onReceive(app, new Intent("com.garrobex.infrastructure.PIM_RESUME"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LicenseStateMonitorService.class.getName(), started.getComponent().getClassName());

        LicenseStateMonitorService service = Robolectric.buildService(LicenseStateMonitorService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theTriggerStartsTheMonitorOnBootAndResumeOnly() {
        assertDeclared(LicenseStateMonitorTrigger.class, Intent.ACTION_BOOT_COMPLETED);
        for (String action : new String[] {"com.garrobex.infrastructure.PIM_PAUSE", Intent.ACTION_BOOT_COMPLETED,
                "com.garrobex.infrastructure.PIM_RESUME"}) {
            new LicenseStateMonitorTrigger().onReceive(app, new Intent(action));
        }
        assertEquals(2, shadowOf(app).getAllStartedServices().stream()
                .filter(started -> LicenseStateMonitorService.class.getName().equals(started.getComponent().getClassName())).count());
    }
}
