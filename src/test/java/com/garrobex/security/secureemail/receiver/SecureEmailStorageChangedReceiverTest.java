package com.garrobex.security.secureemail.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SecureEmailStorageChangedReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void storageChangeStartsTheServiceWhichEmptiesTheCertificateTable() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentValues certificate = new ContentValues();
        certificate.put("email", "bob@example.com");
        certificate.put("status", 0);
        certificate.put("created_at", 1L);
        application.getContentResolver().insert(CertificateColumns.CONTENT_URI, certificate);
        new SecureEmailStorageChangedReceiver().onReceive(application, new Intent("android.security.STORAGE_CHANGED"));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(SecureEmailStorageChangedService.class.getName(), started.getComponent().getClassName());
        assertEquals("android.security.STORAGE_CHANGED", started.getAction());

        ServiceController<SecureEmailStorageChangedService> controller =
                Robolectric.buildService(SecureEmailStorageChangedService.class, started).create().startCommand(0, 1);
        // The work is rate limited: it runs half a second after the start.
        shadowOf(worker(controller.get())).idleFor(Duration.ofMillis(600));
        try (Cursor c = application.getContentResolver().query(CertificateColumns.CONTENT_URI,
                new String[] {"email"}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** The service's own work thread. */
    private static Looper worker(SecureEmailStorageChangedService service) {
        return ReflectionHelpers.getField(service, "looper");
    }

    @Test
    public void aSecondStartWithinTheDelayLetsTheServiceStopAfterTheWork() {
        SecureEmailStorageChangedService service = Robolectric.buildService(SecureEmailStorageChangedService.class,
                new Intent("android.security.STORAGE_CHANGED")).create().startCommand(0, 1).startCommand(0, 2).get();
        shadowOf(worker(service)).idleFor(Duration.ofMillis(600));
        // The system stops the service only for the latest start id.
        assertEquals(2, shadowOf(service).getStopSelfId());
    }

    @Test
    public void storageChangeInTheBackgroundStartsTheServiceInTheForeground() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        // From Android 8 a background app may not start a plain service.
        ContextWrapper background = new ContextWrapper(application) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        new SecureEmailStorageChangedReceiver().onReceive(background, new Intent("android.security.STORAGE_CHANGED"));
        assertEquals(SecureEmailStorageChangedService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
