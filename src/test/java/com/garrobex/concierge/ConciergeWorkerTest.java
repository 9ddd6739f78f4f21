package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConciergeWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ListenableWorker.Result work() {
        return new ConciergeWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void grantedPermissionsLetTheChainGoOn() {
        // Missing permissions would block the worker until the user answers the request.
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        assertEquals(ListenableWorker.Result.success(), work());
    }
}
