package com.garrobex.infrastructure.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PermissionsGrantedServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private void run() {
        Intent intent = new Intent(application, PermissionsGrantedService.class);
        Robolectric.buildIntentService(PermissionsGrantedService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void callLogAndSmsPermissionsStartTheContentObserver() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS);
        run();
        assertEquals("com.garrobex.pim.providers.ContentObserverService",
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutSmsPermissionNothingIsStarted() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        run();
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void theWorkerQueuedAtTheStartAlsoStartsTheContentObserver() {
        shadowOf(application).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS);
        new PermissionsGrantedWorker(application, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        assertEquals("com.garrobex.pim.providers.ContentObserverService",
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
