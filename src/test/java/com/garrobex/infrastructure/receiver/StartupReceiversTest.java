package com.garrobex.infrastructure.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.service.ClientCompatibilityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiversTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void dateChangeIsRebroadcastToEachPimPackage() throws Exception {
        Intent dateChanged = new Intent(Intent.ACTION_DATE_CHANGED);
        application.sendBroadcast(dateChanged);
        shadowOf(Looper.getMainLooper()).idle();
        // The received intent is renamed in place and sent once to each of the six PIM packages.
        long renamed = 0;
        for (int i = 0; i < 100 && renamed < 7; i++) {
            Thread.sleep(20);
            renamed = shadowOf(application).getBroadcastIntents().stream()
                    .filter(sent -> "com.garrobex.intent.action.DATE_CHANGED".equals(sent.getAction())).count();
        }
        assertEquals(7, renamed);
        assertEquals("com.garrobex.intent.action.DATE_CHANGED", dateChanged.getAction());
    }

    /** Delivers a broadcast to each receiver the manifest declares for it, as the system resolves them. */
    private void deliver(Intent intent) throws Exception {
        for (ResolveInfo receiver : application.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(application, new Intent(intent));
        }
    }

    @Test
    public void addedHubPackageStartsTheCompatibilityCheck() throws Exception {
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.garrobex.hub")));
        // PimIntentRebroadcaster sends it on under the private name to each PIM package, this one among them.
        Intent rebroadcast = null;
        for (int i = 0; i < 100 && rebroadcast == null; i++) {
            Thread.sleep(20);
            rebroadcast = shadowOf(application).getBroadcastIntents().stream()
                    .filter(sent -> "com.garrobex.intent.action.PACKAGE_ADDED".equals(sent.getAction())).findFirst().orElse(null);
        }
        deliver(new Intent(rebroadcast).setPackage(application.getPackageName()));
        Intent started = shadowOf(application).getAllStartedServices().stream().filter(service ->
                ClientCompatibilityService.class.getName().equals(service.getComponent().getClassName())).findFirst().get();
        assertEquals("com.garrobex.hub", started.getStringExtra("com.garrobex.intent.EXTRA_PACKAGE_NAME"));
    }

    @Test
    public void anOldHubGetsAnUpgradeNotification() {
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        hub.versionName = "2.2100.1.1";
        hub.applicationInfo = new ApplicationInfo();
        hub.applicationInfo.packageName = "com.garrobex.hub";
        shadowOf(application.getPackageManager()).installPackage(hub);
        shadowOf(application.getPackageManager()).setApplicationIcon("com.garrobex.hub", new ColorDrawable(Color.BLUE));
        Intent intent = new Intent(application, ClientCompatibilityService.class)
                .putExtra("com.garrobex.intent.EXTRA_PACKAGE_NAME", "com.garrobex.hub");
        Robolectric.buildIntentService(ClientCompatibilityService.class, intent).create().get().onHandleIntent(intent);

        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("App update needed",
                shadowOf(notifications).getNotification("com.garrobex.hub".hashCode()).extras.getString("android.title"));
    }

    @Test
    public void crossProfileChangeNotifiesTheInfrastructureContent() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        application.sendBroadcast(new Intent("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(application.getContentResolver()).getNotifiedUris().stream().anyMatch(
                n -> n.uri.toString().equals("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED")));
    }

    @Test
    public void aForwardedStartOfTheOldFolderServiceReachesItsIntentService() {
        Intent folder = new Intent().setClassName("com.garrobex.infrastructure", "com.garrobex.pim.service.PIMFolderService");
        new StartServiceReceiver().onReceive(application, new Intent().putExtra(Intent.EXTRA_INTENT, folder));
        assertEquals("com.garrobex.pim.service.PIMFolderIntentService",
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
