package com.garrobex.pim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PimSystemReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean pimStarting() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.garrobex.infrastructure.PIM_STARTING".equals(sent.getAction()));
    }

    @Test
    public void anUpdateOfThePackageRestartsTheObserversAndTheMaintenance() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        new SystemBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("com.garrobex.pim.providers.ContentObserverService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(pimStarting());
    }

    @Test
    public void aDatabaseResetIsRecordedForTheMaintenance() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        new PIMBroadcastReceiver().onReceive(app, new Intent("com.garrobex.infrastructure.PIM_DB_RESET")
                .putExtra("__database_name__", "tasks.db"));
        Set<String> failed = app.getSharedPreferences("pimcpm_share_pref", 0).getStringSet("failed_databases", null);
        assertEquals(Set.of("tasks.db"), failed);
    }
}
