package com.garrobex.ddt.telemetry.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.ddt.telemetry.TelemetryManager;
import com.garrobex.ddt.telemetry.util.NativeDevMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import telemetry.TelemetryStubServer;
import telemetrycore.TelemetryCore;

/**
 * Test helper: binds the native telemetry calls to the Java stand-in of the engine (tests name
 * these shadows and instrument com.garrobex.ddt.telemetry), points the engine at a server and
 * fires its upload timer.
 */
public final class TelemetryEngine {
    private TelemetryEngine() {
    }

    @Implements(NativeScheduler.class)
    public static class ShadowNativeScheduler {
        @Implementation
        protected boolean initNative(String appName, String appVersion, String path, NativeScheduler.NativeTimerFactory timers) {
            timers.startTimer(TelemetryCore.UPLOAD_PERIOD_MS);
            return TelemetryCore.init(appName, appVersion, path);
        }

        @Implementation
        protected void shutdownNative() {
            TelemetryCore.shutdown();
        }

        @Implementation
        protected void eventNative(NativeScheduler.NativeEvent event) {
            Map<String, String> values = new HashMap<>();
            while (event.hasNext()) {
                event.next();
                values.put(event.key(), event.value());
            }
            TelemetryCore.event(event.appName(), event.appVersion(), values);
        }

        @Implementation
        protected static void timerFiredNative(int jobId) {
            TelemetryCore.upload();
        }
    }

    @Implements(NativeDevMode.class)
    public static class ShadowNativeDevMode {
        @Implementation
        protected void setPacketDumpEnabledNative(boolean enabled) {
            TelemetryCore.setPacketDump(enabled);
        }

        @Implementation
        protected void setStalenessInterval(int seconds) {
            TelemetryCore.setStalenessInterval(seconds);
        }

        @Implementation
        protected void uploadEventsNow() {
            TelemetryCore.upload();
        }
    }

    @Implements(className = "com.garrobex.ddt.telemetry.deviceinfo.JNIDeviceInfo")
    public static class ShadowJNIDeviceInfo {
        @Implementation
        protected void setDeviceOS(String os) {
            TelemetryCore.deviceInfo("os", os);
        }

        @Implementation
        protected void setDeviceName(String name) {
            TelemetryCore.deviceInfo("name", name);
        }

        @Implementation
        protected void setManufacturer(String manufacturer) {
            TelemetryCore.deviceInfo("manufacturer", manufacturer);
        }

        @Implementation
        protected void setOsVersion(String version) {
            TelemetryCore.deviceInfo("os_version", version);
        }

        @Implementation
        protected void setIsProductionDevice(boolean production) {
            TelemetryCore.deviceInfo("production", production);
        }

        @Implementation
        protected void setAnonymizedPin(String pin) {
            TelemetryCore.deviceInfo("pin", pin);
        }
    }

    /** Forgets the telemetry singletons of an earlier test and names the upload server. */
    public static void start(Application application, String serverUrl) throws IOException {
        ReflectionHelpers.setStaticField(TelemetryManager.class, "instance", null);
        File dir = new File(application.getNoBackupFilesDir(), "telemetry/properties");
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "telemetry.properties"))) {
            out.write("server_url=" + serverUrl + "\n");
        }
    }

    /** Forgets earlier telemetry singletons, names the server, and the user accepts telemetry. */
    public static void accept(Application application, TelemetryStubServer server) throws IOException {
        start(application, server.url("/telemetry"));
        application.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the engine's upload timer job as the job scheduler would, and gives the events that
     * reached the server.
     */
    public static JSONArray upload(Application application, TelemetryStubServer server) throws Exception {
        int before = server.uploads().size();
        fireUploadTimer(application);
        for (int i = 0; i < 100 && server.uploads().size() == before; i++) {
            Thread.sleep(20);
        }
        JSONArray events = new JSONArray();
        for (TelemetryStubServer.Upload upload : server.uploads().subList(before, server.uploads().size())) {
            JSONArray batch = new JSONObject(new String(upload.body, StandardCharsets.UTF_8)).getJSONArray("events");
            for (int i = 0; i < batch.length(); i++) {
                events.put(batch.get(i));
            }
        }
        return events;
    }

    private static void fireUploadTimer(Application application) {
        JobScheduler scheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NativeScheduler.NativeTimerJobService.class.getName())) {
                JobParameters params = new JobParameters(null, application.getPackageName(), job.getId(), null, null, null, 0,
                        false, false, false, null, null, null);
                Robolectric.setupService(NativeScheduler.NativeTimerJobService.class).onStartJob(params);
            }
        }
    }
}
