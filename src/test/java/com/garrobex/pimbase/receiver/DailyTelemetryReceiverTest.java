package com.garrobex.pimbase.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.ddt.telemetry.event.TelemetryEngine;

import eas.command2.SyncCommand;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import telemetry.TelemetryStubServer;
import telemetrycore.TelemetryCore;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.ddt.telemetry", shadows = TelemetryEngine.ShadowNativeScheduler.class)
public class DailyTelemetryReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private void runDaily() {
        application.sendBroadcast(new Intent("com.garrobex.ddt.telemetry.RUN_DAILY")
                .setClass(application, DailyTelemetryReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyRunReportsTheSyncExceptionsOfItsSourceOnce() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.start(application, server.url("/telemetry"));
            application.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE"));
            // Two failed syncs thrown from the same place: one record, counted twice.
            for (int i = 0; i < 2; i++) {
                ReflectionHelpers.callStaticMethod(SyncCommand.class, "recordException",
                        ReflectionHelpers.ClassParameter.from(Exception.class, new IllegalStateException("sync " + i)));
            }
            runDaily();
            runDaily();

            TelemetryCore.upload();
            JSONArray events = new JSONObject(new String(server.uploads().get(0).body, StandardCharsets.UTF_8)).getJSONArray("events");
            assertEquals(1, events.length());
            JSONObject data = events.getJSONObject(0).getJSONObject("data");
            assertEquals("2", data.getString("count"));
            assertEquals("sync", data.getString("category"));
        }
    }
}
