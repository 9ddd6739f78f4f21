package com.garrobex.security.galsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.certificates.TestCertificates;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertNotificationServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    static ValidationResult result() throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        ValidationResult result = new ValidationResult(factory.generateCertPath(
                List.of(factory.generateCertificate(new ByteArrayInputStream(TestCertificates.SIGNER)))));
        result.setPresentedPeerIdentity(new PeerIdentity(PeerIdentity.Type.DNS, "mail.example.com"));
        result.setCertificateUsageType(CertificateUsageType.SSL_SERVER);
        return result;
    }

    @Test
    public void aBoundClientPostsAndClearsTheScopesNotification() throws Exception {
        ValidationResult result = result();
        CertificateScope scope = new CertificateScope("com.garrobex.mail", result);
        ICertNotificationService service = ICertNotificationService.NotificationStub.asInterface(
                Robolectric.buildService(CertNotificationService.class).create().get()
                        .onBind(new Intent(application, CertNotificationService.class)));

        service.showNotification(20, "user@example.com", result, scope);
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        assertTrue(service.hasNotification("com.garrobex.mail"));
        assertNotNull(shadowOf(manager).getNotification("com.garrobex.mail", 0));

        service.clearNotification("com.garrobex.mail");
        assertFalse(service.hasNotification("com.garrobex.mail"));
        assertNull(shadowOf(manager).getNotification("com.garrobex.mail", 0));
    }

    @Test
    public void thePostedNotificationIsOnAChannelThatExistsAndHasATitle() throws Exception {
        ValidationResult result = result();
        ICertNotificationService.NotificationStub.asInterface(
                Robolectric.buildService(CertNotificationService.class).create().get()
                        .onBind(new Intent(application, CertNotificationService.class)))
                .showNotification(20, "user@example.com", result, new CertificateScope("com.garrobex.calendar", result));

        NotificationManager manager = application.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification("com.garrobex.calendar", 0);
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        // No account is named user@example.com, so the title names account -1.
        assertEquals("Certificate problem for account -1", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theLocalServiceBroadcastsTheUsersResponseForACachedScope() throws Exception {
        ValidationResult result = result();
        CertificateScope scope = new CertificateScope("com.garrobex.dav", result);
        ICertNotificationService.NotificationStub.asInterface(
                Robolectric.buildService(CertNotificationService.class).create().get()
                        .onBind(new Intent(application, CertNotificationService.class)))
                .showNotification(50, "user@example.com", result, scope);
        List<Intent> received = new ArrayList<>();
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(CertificateActivity.ACTION_USER_RESPONSE), Context.RECEIVER_NOT_EXPORTED);

        LocalCertNotificationService local = ((LocalCertNotificationService.LocalBinder)
                Robolectric.buildService(LocalCertNotificationService.class).create().get()
                        .onBind(new Intent(application, LocalCertNotificationService.class))).getService();
        local.notifyScope(scope, 300);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(300, received.get(0).getIntExtra(CertificateActivity.USER_RESPONSE_EXTRA, -1));
        assertEquals("com.garrobex.dav", received.get(0).getStringExtra(CertificateActivity.APP_SCOPE_EXTRA));
    }

    @Test
    public void dismissingTheNotificationDropsTheScopesCachedResult() throws Exception {
        ValidationResult result = result();
        ICertNotificationService service = ICertNotificationService.NotificationStub.asInterface(
                Robolectric.buildService(CertNotificationService.class).create().get()
                        .onBind(new Intent(application, CertNotificationService.class)));
        service.showNotification(50, "user@example.com", result, new CertificateScope("com.garrobex.ldap", result));
        assertTrue(service.hasNotification("com.garrobex.ldap"));

        application.sendBroadcast(new Intent(application, CertNotificationServiceImpl.NotificationDismissedReceiver.class)
                .putExtra(CertificateActivity.APP_SCOPE_EXTRA, "com.garrobex.ldap"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(service.hasNotification("com.garrobex.ldap"));
    }

    @Test
    public void dismissingOneScopesNotificationKeepsAnotherScopesResult() throws Exception {
        ValidationResult result = result();
        ICertNotificationService service = ICertNotificationService.NotificationStub.asInterface(
                Robolectric.buildService(CertNotificationService.class).create().get()
                        .onBind(new Intent(application, CertNotificationService.class)));
        service.showNotification(20, "user@example.com", result, new CertificateScope("com.garrobex.notes", result));
        service.showNotification(20, "user@example.com", result, new CertificateScope("com.garrobex.tasks", result));

        NotificationManager manager = application.getSystemService(NotificationManager.class);
        shadowOf(manager).getNotification("com.garrobex.tasks", 0).deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(service.hasNotification("com.garrobex.notes"));
        assertFalse(service.hasNotification("com.garrobex.tasks"));
    }
}
