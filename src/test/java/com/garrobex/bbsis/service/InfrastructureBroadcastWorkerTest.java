package com.garrobex.bbsis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfrastructureBroadcastWorkerTest {

    @Test
    public void resumeCreatesTheSocialChannel() {
        Context context = RuntimeEnvironment.getApplication();
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(),
                PimBroadcastProcessorBase.buildInputData(new Intent("com.garrobex.infrastructure.PIM_RESUME")).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new InfrastructureBroadcastWorker(context, parameters).doWork());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("social_channel_id"));
    }
}
