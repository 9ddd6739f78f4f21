package com.garrobex.pimbase.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DozeAccountSyncTest {
    private static final String AUTHORITY = "com.garrobex.message.provider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("user@example.com", "com.garrobex.eas");
    private final ComponentName syncService = new ComponentName(app, "com.garrobex.eas.SyncService");

    @Test
    public void periodicSyncIsKeptAsJobUntilTheAccountIsRemoved() {
        Bundle extras = new Bundle();
        extras.putString("folder", "inbox");
        assertEquals(1, DozeAccountSyncHelper.scheduleAccountSync(account, AUTHORITY, extras, 900, syncService, true, app));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());

        DozeJobInfo job = DozeAccountSyncHelper.getAccountJobs(app).get(0);
        assertTrue(job.isPeriodic());
        assertEquals(DozeAccountSyncHelper.computeJobId(account, AUTHORITY, extras), job.getJobId());

        assertEquals(1, DozeAccountSyncHelper.removeAccountJobs(account, app));
        assertTrue(DozeAccountSyncHelper.getAccountJobs(app).isEmpty());
    }

    @Test
    public void syncRequestedInDozeRunsWhenDozeEnds() {
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        power.setIsDeviceIdleMode(true);
        DozeAccountSyncHelper.requestSync(account, AUTHORITY, new Bundle(), syncService, app);
        assertEquals(1, DozeAccountSyncHelper.getAccountJobs(app).size());
        assertEquals(0, ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests);

        DozeAccountSyncJobService service = Robolectric.setupService(DozeAccountSyncJobService.class);
        ComponentName jobService = new ComponentName(app, DozeAccountSyncJobService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(jobService), jobService, service.onBind(null));

        IdleMonitor.attach(app);
        power.setIsDeviceIdleMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(DozeAccountSyncHelper.getAccountJobs(app).isEmpty());
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
    }
}
