package com.garrobex.infrastructure.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.ddt.telemetry.event.TelemetryEngine;
import com.garrobex.infrastructure.ui.SurveyData;
import com.garrobex.infrastructure.ui.UninstallSurveyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import telemetry.TelemetryStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.ddt.telemetry", shadows = TelemetryEngine.ShadowNativeScheduler.class)
public class TelemetryReceiversTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private TelemetryStubServer server;

    @Before
    public void setUp() throws Exception {
        server = new TelemetryStubServer();
        ReflectionHelpers.setStaticField(SurveyData.class, "surveyPackages", null);
        ReflectionHelpers.setStaticField(SurveyData.class, "uninstalledPackages", null);
        TelemetryEngine.accept(application, server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Sent to the one receiver: the PIM rebroadcaster renames a shared intent in place. */
    private void broadcast(Class<?> receiver, String action, String packageName) {
        application.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)).setClass(application, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uninstallOfASurveyAppIsRecordedNotifiedAndReported() throws Exception {
        broadcast(UninstallReceiver.class, Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.garrobex.notes");

        Notification shown = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("You uninstalled Notes", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(UninstallSurveyActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        SurveyData.loadUninstalledPackages(application);
        assertEquals("[com.garrobex.notes]", SurveyData.uninstalledPackages.toString());

        JSONArray events = TelemetryEngine.upload(application, server);
        assertEquals(1, events.length());
        JSONObject data = events.getJSONObject(0).getJSONObject("data");
        assertEquals("uninstalled", data.getString("action"));
        assertEquals("com.garrobex.notes", data.getString("element_name"));
        assertEquals("uninstall_receiver", data.getString("source"));
    }

    @Test
    public void uninstallOfAnotherAppIsIgnored() throws Exception {
        broadcast(UninstallReceiver.class, Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.game");

        assertNull(shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        assertEquals(0, TelemetryEngine.upload(application, server).length());
    }

    @Test
    public void installOfAListedAppIsReportedWithItsInstaller() throws Exception {
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        shadowOf(application.getPackageManager()).installPackage(hub);
        application.getPackageManager().setInstallerPackageName("com.garrobex.hub", "com.android.vending");
        broadcast(StartupReceiver.class, Intent.ACTION_PACKAGE_ADDED, "com.garrobex.hub");
        broadcast(StartupReceiver.class, Intent.ACTION_PACKAGE_ADDED, "com.example.game");

        JSONArray events = TelemetryEngine.upload(application, server);
        assertEquals(1, events.length());
        JSONObject data = events.getJSONObject(0).getJSONObject("data");
        assertEquals("installed", data.getString("action"));
        assertEquals("com.garrobex.hub", data.getString("element_name"));
        assertEquals("com.android.vending", data.getString("value"));
        assertEquals("0", data.getString("hash"));
    }

    @Test
    public void declinedTelemetrySendsNothing() throws Exception {
        application.sendBroadcast(new Intent("com.garrobex.ddt.intent.TELEMETRY_DECLINED"));
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(UninstallReceiver.class, Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.garrobex.notes");

        assertEquals(0, TelemetryEngine.upload(application, server).length());
    }
}
