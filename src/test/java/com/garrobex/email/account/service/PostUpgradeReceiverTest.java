package com.garrobex.email.account.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.garrobex.email.provider.contract.EmailContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PostUpgradeReceiverTest {
    private static final String UPGRADE_COMPLETE = "com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE";

    @Test
    public void upgradeCompleteIsQueuedAndTheWorkerRecordsTheDecorationsVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().queryBroadcastReceivers(
                new Intent(UPGRADE_COMPLETE).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> PostUpgradeReceiver.class.getName().equals(r.activityInfo.name)));

        // As at process start, the email provider (which sets the account URIs) exists before the worker runs.
        app.getContentResolver().acquireContentProviderClient(EmailContent.AUTHORITY).close();
        Data input = new Data.Builder().putString("com.garrobex.pimbase.extra.ACTION", UPGRADE_COMPLETE).build();
        new PostUpgradeWorker(app, new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        assertEquals(5, app.getSharedPreferences("email_private_prefs", Context.MODE_PRIVATE)
                .getInt("key_rsc_version", -1));
    }
}
