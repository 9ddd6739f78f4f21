package com.garrobex.pimbase.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CPMaintenanceReceiverTest {
    @Test
    public void bbmPackageAddedRequestsABbmSync() {
        Application app = RuntimeEnvironment.getApplication();
        new CPMaintenanceReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.bbm.enterprise")));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.pim.providers.bbm.BbmSyncService", started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("__bbm_sync_type__", -1));
    }
}
