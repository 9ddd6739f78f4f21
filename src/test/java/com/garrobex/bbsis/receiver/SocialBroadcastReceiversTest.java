package com.garrobex.bbsis.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.work.WorkManager;

import com.garrobex.bbsis.service.InfrastructureBroadcastWorker;
import com.garrobex.concierge.ConciergeContract;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.notification.NotificationCategory;

import social.ProviderRegistry;

@RunWith(RobolectricTestRunner.class)
public class SocialBroadcastReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Before
    public void socialIsReady() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        // the hub, which shows the social accounts, is installed
        ComponentName hub = new ComponentName("com.garrobex.hub", "com.garrobex.hub.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hub);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(hub, new IntentFilter(Intent.ACTION_MAIN));
    }

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private NotificationCategory chat() {
        ProviderRegistry.getAllProviders(app, true);
        return ProviderRegistry.getProviderByPackage(app, "com.example.chat");
    }

    private int queued() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(InfrastructureBroadcastWorker.class.getName()).get().size();
    }

    private int queuedFor(BroadcastReceiver receiver, String action) throws Exception {
        int before = queued();
        receiver.onReceive(app, new Intent(action));
        return queued() - before;
    }

    @Test
    public void infrastructureBroadcastsGoToTheWorker() throws Exception {
        assertEquals(1, queuedFor(new InfrastructureBroadcastReceiver(), "com.garrobex.infrastructure.PIM_RESUME"));
    }

    @Test
    public void systemBroadcastsGoToTheWorker() throws Exception {
        assertEquals(1, queuedFor(new PimBroadcastReceiver(), Intent.ACTION_LOCALE_CHANGED));
    }

    @Test
    public void theMenuServiceReceiverHearsWhatIsSentToIt() {
        app.sendBroadcast(new Intent().setClass(app, SocialMenuServiceReceiver.class));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("TwMenuServRx").stream().anyMatch(log -> "onReceive".equals(log.msg)));
    }

    @Test
    public void genericPackagesAreAddedAndRemoved() {
        install("com.example.chat", "Chat");
        Intent add = new Intent("com.garrobex.bbsis.ACTION_ADD_GENERIC_PACKAGE");
        add.putExtra("EXTRA_PACKAGE_NAME", "com.example.chat");
        add.putExtra("EXTRA_APP_CATEGORY", 3);
        // the receiver's background tasks run on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new AccountRefreshReceiver().onReceive(app, add);
        ShadowLooper.idleMainLooper();
        assertNotNull(chat());

        Intent remove = new Intent("com.garrobex.bbsis.ACTION_REMOVE_GENERIC_PACKAGE");
        remove.putExtra("EXTRA_PACKAGE_NAME", "com.example.chat");
        new AccountRefreshReceiver().onReceive(app, remove);
        ShadowLooper.idleMainLooper();
        assertNull(chat());
    }
}
