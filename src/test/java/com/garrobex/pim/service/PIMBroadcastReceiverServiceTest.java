package com.garrobex.pim.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.pimbase.service.CPMaintenanceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PIMBroadcastReceiverServiceTest {
    @Test
    public void aWrappedBroadcastReachesTheMaintenanceService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        PIMBroadcastReceiverService.startReceiverService(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        Intent wrapper = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PIMBroadcastReceiverService.class, wrapper).create().get().onHandleIntent(wrapper);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CPMaintenanceService.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_LOCALE_CHANGED, started.getAction());
    }
}
