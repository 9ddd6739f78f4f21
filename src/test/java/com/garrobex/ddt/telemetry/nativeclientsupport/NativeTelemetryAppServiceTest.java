package com.garrobex.ddt.telemetry.nativeclientsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.ddt.ITelemetryService;
import com.garrobex.ddt.telemetry.event.TelemetryEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import telemetry.TelemetryStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.ddt.telemetry", shadows = TelemetryEngine.ShadowNativeScheduler.class)
public class NativeTelemetryAppServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void nativeClientEventsWaitForConsentAndReachTheServer() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.start(application, server.url("/telemetry"));
            ITelemetryService binder = (ITelemetryService) Robolectric.buildService(NativeTelemetryAppService.class)
                    .create().get().onBind(new Intent());
            HashMap<String, Object> data = new HashMap<>();
            data.put("hash:pin", "1234");
            Bundle event = new Bundle();
            event.putSerializable("event_data", data);
            event.putString("appname", "native.client");

            assertEquals(0, binder.sendEvent(event));
            application.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_ACCEPTANCE"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, binder.sendEvent(event));

            org.json.JSONArray events = TelemetryEngine.upload(application, server);
            assertEquals(1, events.length());
            assertEquals("native.client", events.getJSONObject(0).getString("app"));
            assertEquals("1234", events.getJSONObject(0).getJSONObject("data").getString("hash:pin"));
        }
    }
}
