package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PostUpgradeReceiverTest {
    private static final String UPGRADE_COMPLETE = "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE";

    @Test
    public void upgradeCompleteIsQueuedAndTheWorkerDeletesTheSyncedEmailsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().queryBroadcastReceivers(
                new Intent(UPGRADE_COMPLETE).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> PostUpgradeReceiver.class.getName().equals(r.activityInfo.name)));

        File synced = new File(app.getFilesDir(), "SyncedEmails.json");
        assertTrue(synced.createNewFile());
        Data input = new Data.Builder().putString("com.garrobex.pimbase.extra.ACTION", UPGRADE_COMPLETE).build();
        new PostUpgradeWorker(app, new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        assertFalse(synced.exists());
    }

    @Test
    public void startingAccountsIsQueuedForTheWorkerWhichAsksBbmForAPackageCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent starting = new Intent("com.garrobex.infrastructure.ACTION_STARTING_ACCOUNTS");
        app.sendBroadcast(new Intent(starting).setClass(app, PostUpgradePimReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("concierge_check_runtime_premissions").get()) {
            queued |= info.getTags().contains(PostUpgradeWorker.class.getName());
        }
        assertTrue(queued);

        shadowOf(app).clearStartedServices();
        new PostUpgradeWorker(app, new WorkerParameters(UUID.randomUUID(), PimBroadcastProcessorBase.buildInputData(starting).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.pim.providers.bbm.BbmSyncService", check.getComponent().getClassName());
        assertEquals("package-check", check.getAction());
    }
}
