package com.garrobex.pimbase.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.garrobex.ddt.telemetry.event.TelemetryEngine;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import telemetry.TelemetryStubServer;
import telemetrycore.TelemetryCore;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.ddt.telemetry", shadows = TelemetryEngine.ShadowNativeScheduler.class)
public class WeeklyTelemetryReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private TelemetryStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new TelemetryStubServer();
        TelemetryEngine.accept(application, server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private long saveAccount(String type, String name, long capabilities) {
        AccountValue account = new AccountValue();
        account.type = type;
        account.name = name;
        account.capabilities = capabilities;
        return ContentUris.parseId(account.save(application));
    }

    private void saveAttribute(long accountId, String name, int valueType, Object value) {
        AccountAttributeValue attribute = new AccountAttributeValue();
        attribute.accountKey = accountId;
        attribute.pimType = "Message";
        attribute.name = name;
        attribute.valueType = valueType;
        attribute.setValue(value);
        attribute.insert(application);
    }

    @Test
    public void weeklyRunReportsEachAccountButNotificationAccounts() throws Exception {
        long unified = saveAccount("com.garrobex.email.unified", "alice@example.com", 3);
        saveAttribute(unified, "AccountSubType", Cursor.FIELD_TYPE_STRING, "Exchange");
        saveAttribute(unified, "SyncWindow", Cursor.FIELD_TYPE_INTEGER, 3);
        saveAttribute(unified, "AccountServerType", Cursor.FIELD_TYPE_STRING, "Exchange2016");
        saveAccount("com.garrobex.dav", "", 0);
        saveAccount("com.garrobex.notification", "tray", 1);

        application.sendBroadcast(new Intent("com.garrobex.ddt.telemetry.RUN_WEEKLY"), "com.garrobex.pim.permission.INTERNAL");
        shadowOf(Looper.getMainLooper()).idle();

        // The engine uploads on this thread, so the batch is on the server when upload returns.
        TelemetryCore.upload();
        JSONArray events = new JSONObject(new String(server.uploads().get(0).body, StandardCharsets.UTF_8)).getJSONArray("events");
        assertEquals(2, events.length());
        JSONObject email = events.getJSONObject(0).getJSONObject("data");
        JSONObject dav = events.getJSONObject(1).getJSONObject("data");
        if (dav.getString("account_type").contains("email")) {
            JSONObject swap = email;
            email = dav;
            dav = swap;
        }
        String name = "Exchange (com.garrobex.email.unified (alice@example.com))";
        assertEquals(name, email.getString("account_type"));
        assertEquals("1 week", email.getString(name + "_sync_time_frame"));
        assertEquals("Exchange2016", email.getString(name + "_server"));
        assertFalse(email.has(name + "_version"));
        assertEquals("1", email.getString("has_calendar"));
        assertEquals("1", email.getString("has_contacts"));
        assertEquals("account", email.getString("name"));

        assertEquals("com.garrobex.dav", dav.getString("account_type"));
        assertFalse(dav.has("has_calendar"));
    }
}
