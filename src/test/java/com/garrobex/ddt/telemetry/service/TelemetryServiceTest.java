package com.garrobex.ddt.telemetry.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.ddt.ITelemetryService;
import com.garrobex.ddt.telemetry.deviceinfo.DeviceInfoManager;
import com.garrobex.ddt.telemetry.event.TelemetryEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

import telemetry.TelemetryStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.ddt.telemetry",
        shadows = {TelemetryEngine.ShadowNativeScheduler.class, TelemetryEngine.ShadowNativeDevMode.class,
                TelemetryEngine.ShadowJNIDeviceInfo.class})
public class TelemetryServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private static Bundle event(String email) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("hash:email", email);
        data.put("screen", "inbox");
        Bundle event = new Bundle();
        event.putSerializable("event_data", data);
        event.putString("appname", "com.garrobex.hub");
        event.putString("appversion", "1.0");
        return event;
    }

    @Test
    public void aClientEventIsHashedAndUploadedOnADevModeRequest() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.start(application, server.url("/telemetry"));
            ReflectionHelpers.setStaticField(DeviceInfoManager.class, "instance", null);
            application.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE"));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a2b");

            ServiceController<TelemetryService> controller = Robolectric.buildService(TelemetryService.class).create();
            // A device management config, arriving while the engine runs, marks an internal device.
            application.sendBroadcast(new Intent("com.garrobex.dm.intent.DM_EXTRA_CONFIG"));
            shadowOf(Looper.getMainLooper()).idle();
            ITelemetryService binder = (ITelemetryService) controller.get().onBind(new Intent());
            try {
                binder.sendEvent(event("a@example.com"));
                fail("a caller without SEND_TELEMETRY_EVENTS is refused");
            } catch (SecurityException expected) {
                // nothing queued
            }
            shadowOf(application).grantPermissions("com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS");
            assertEquals(1, binder.sendEvent(event("b@example.com")));

            int before = server.uploads().size();
            controller.withIntent(new Intent("com.garrobex.ddt.intent.TELEMETRY_DEV_MODE").putExtra("upload_now", true))
                    .startCommand(0, 1);
            assertEquals(before + 1, server.uploads().size());
            JSONObject upload = new JSONObject(new String(server.uploads().get(before).body, StandardCharsets.UTF_8));
            assertEquals(1, upload.getJSONArray("events").length());
            JSONObject data = upload.getJSONArray("events").getJSONObject(0).getJSONObject("data");

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(DeviceInfoManager.getInstance(application).getSalt().getBytes());
            sha.update("b@example.com".getBytes());
            assertEquals("hash.256:" + Base64.encodeToString(sha.digest(), Base64.NO_WRAP), data.getString("hash:email"));
            assertEquals("inbox", data.getString("screen"));
            assertEquals(false, upload.getJSONObject("device").getBoolean("production"));
            // Without a PIN of its own the device is known by its Android id, salted and hashed.
            assertEquals(44, upload.getJSONObject("device").getString("pin").length());
            controller.destroy();
        }
    }

    @Test
    public void aServiceCreatedAgainStillUploads() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.accept(application, server);
            shadowOf(application).grantPermissions("com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS");
            Robolectric.buildService(TelemetryService.class).create().destroy();

            ServiceController<TelemetryService> controller = Robolectric.buildService(TelemetryService.class).create();
            assertEquals(1, ((ITelemetryService) controller.get().onBind(new Intent())).sendEvent(event("e@example.com")));
            assertEquals(1, TelemetryEngine.upload(application, server).length());
            controller.destroy();
        }
    }

    @Test
    public void withoutThePermissionsADevModeRequestUploadsNothing() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.accept(application, server);
            shadowOf(application).grantPermissions("com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS");

            ServiceController<TelemetryService> controller = Robolectric.buildService(TelemetryService.class).create();
            assertEquals(1, ((ITelemetryService) controller.get().onBind(new Intent())).sendEvent(event("c@example.com")));
            controller.withIntent(new Intent("com.garrobex.ddt.intent.TELEMETRY_DEV_MODE").putExtra("upload_now", true))
                    .startCommand(0, 1);
            assertEquals(0, server.uploads().size());
            controller.destroy();
        }
    }

    @Test
    public void afterADeclineTheServiceTakesNoEvents() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.start(application, server.url("/telemetry"));
            application.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE"));
            application.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_DECLINED"));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(application).grantPermissions("com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS");

            ServiceController<TelemetryService> controller = Robolectric.buildService(TelemetryService.class).create();
            assertEquals(0, ((ITelemetryService) controller.get().onBind(new Intent())).sendEvent(event("d@example.com")));
            controller.destroy();
        }
    }
}
