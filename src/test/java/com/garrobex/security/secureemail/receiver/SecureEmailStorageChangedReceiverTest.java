package com.garrobex.security.secureemail.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.secureemail.processor.SecureEmailStorageChangedService;

import contract.CertificateColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SecureEmailStorageChangedReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void storageChangeStartsTheServiceWhichEmptiesTheCertificateTable() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        new SecureEmailStorageChangedReceiver().onReceive(application, new Intent("android.security.STORAGE_CHANGED"));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(SecureEmailStorageChangedService.class.getName(), started.getComponent().getClassName());
        assertEquals("android.security.STORAGE_CHANGED", started.getAction());

        ServiceController<SecureEmailStorageChangedService> controller =
                Robolectric.buildService(SecureEmailStorageChangedService.class, started).create().startCommand(0, 1);
        Looper worker = null;
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if ("SecureEmailStorageChangedService".equals(looper.getThread().getName())) {
                worker = looper;
            }
        }
        // The work is rate limited: it runs half a second after the start.
        shadowOf(worker).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(application.getContentResolver()).getDeleteStatements().stream()
                .anyMatch(delete -> CertificateColumns.CONTENT_URI.equals(delete.getUri())));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
