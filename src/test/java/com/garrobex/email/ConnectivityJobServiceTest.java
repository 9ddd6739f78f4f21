package com.garrobex.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobServiceTest {

    @Test
    public void broadcastsTheScheduledActionOnceTheNetworkIsThere() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityJobService.scheduleJob(context, 7, "com.garrobex.email.APP_STANDBY_RESUME_ACTION", 1000);
        // A second request under the same id keeps the first action.
        ConnectivityJobService.scheduleJob(context, 7, "other", 1000);

        List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(1000L, job.getMinLatencyMillis());

        ConnectivityJobService service = Robolectric.setupService(ConnectivityJobService.class);
        List<Intent> sent = Shadows.shadowOf(service).getBroadcastIntents();
        int before = sent.size();
        assertFalse(service.onStartJob(parameters(job.getExtras())));

        assertEquals(before + 1, sent.size());
        Intent intent = sent.get(before);
        assertEquals("com.garrobex.email.APP_STANDBY_RESUME_ACTION", intent.getAction());
        assertEquals("com.garrobex.infrastructure", intent.getPackage());
    }

    @Test
    public void aJobWithoutActionBroadcastsNothing() {
        ConnectivityJobService service = Robolectric.setupService(ConnectivityJobService.class);
        int before = Shadows.shadowOf(service).getBroadcastIntents().size();
        assertFalse(service.onStartJob(parameters(new PersistableBundle())));
        assertEquals(before, Shadows.shadowOf(service).getBroadcastIntents().size());
    }

    private static JobParameters parameters(PersistableBundle extras) {
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "extras", extras);
        return params;
    }
}
