package com.garrobex.ddt.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.garrobex.ddt.telemetry.service.TelemetryJob;
import com.garrobex.ddt.telemetry.transport.HTTPTransport;
import com.garrobex.ddt.telemetry.util.JNIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import telemetry.TelemetryStubServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void eventsAreUploadedToTheServer() throws Exception {
        byte[] events = "{\"events\":[{\"type\":\"launch\"}]}".getBytes(StandardCharsets.UTF_8);
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            JNIUtils.setContext(application);
            HTTPTransport.HttpResponse response = JNIUtils.postHttpRequest(server.url("/telemetry/v1/events"), events,
                    new ArrayList<>(Arrays.asList("Content-Type:application/json", "broken header")));
            assertEquals(200, response.getResponseCode());
            assertEquals("{\"accepted\":" + events.length + "}", response.getResponse());
            assertEquals(1, server.uploads().size());
            assertArrayEquals(events, server.uploads().get(0).body);
            assertEquals("application/json", server.uploads().get(0).headers.get("Content-type").get(0));
        }
    }

    @Test
    public void anEmptyServerUrlGivesAFailedResponse() {
        JNIUtils.setContext(application);
        HTTPTransport.HttpResponse response = JNIUtils.postHttpRequest("", new byte[1], new ArrayList<>());
        assertEquals(-1, response.getResponseCode());
    }

    @Test
    public void dailyJobBroadcastsItsRunAndSchedulesTheNext() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("__JOB_ACTION__", "com.garrobex.ddt.telemetry.RUN_DAILY");
        JobParameters params = new JobParameters(null, application.getPackageName(), 1000000, extras, null, null, 0,
                false, false, false, null, null, null);
        TelemetryJob job = Robolectric.setupService(TelemetryJob.class);
        assertTrue(job.onStartJob(params));

        Intent run = shadowOf(application).getBroadcastIntents().stream()
                .filter(sent -> "com.garrobex.ddt.telemetry.RUN_DAILY".equals(sent.getAction())).findFirst().orElse(null);
        assertNotNull(run);
        JobInfo next = ((JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000000);
        assertEquals(86400000L, next.getMinLatencyMillis());
    }
}
