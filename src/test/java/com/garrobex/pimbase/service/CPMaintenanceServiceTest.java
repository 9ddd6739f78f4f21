package com.garrobex.pimbase.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CPMaintenanceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void localeChangeReachesTheServiceAndIsRecorded() {
        CPMaintenanceService.handleBroadcast(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        Intent queued = shadowOf(app).getNextStartedService();
        assertEquals(CPMaintenanceService.class.getName(), queued.getComponent().getClassName());

        CPMaintenanceService service = Robolectric.buildService(CPMaintenanceService.class, queued).create().get();
        service.onHandleIntent(queued);
        assertEquals(Locale.getDefault().toString(),
                app.getSharedPreferences("pimcpm_share_pref", 0).getString("previous_local", null));
        assertEquals(0, app.getSharedPreferences("pimcpm_share_pref", 0).getInt("current_cpmaint_task", -1));
    }
}
