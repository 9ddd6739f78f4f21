package com.garrobex.email.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CertificateRequestorTest {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
    }

    private static Intent request() {
        return new Intent(CertificateRequestor.ACTION_REQUEST_CERT, CertificateRequestor.CERT_REQUEST_URI)
                .putExtra(CertificateRequestor.EXTRA_HOST, "mail.example.com")
                .putExtra(CertificateRequestor.EXTRA_PORT, 993);
    }

    @Test
    public void thePickedAliasComesBackAsTheResult() {
        Intent intent = request();
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(resolved);
        assertEquals(CertificateRequestor.class.getName(), resolved.activityInfo.name);

        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), CertificateRequestor.class));
        ActivityController<CertificateRequestor> controller = Robolectric.buildActivity(CertificateRequestor.class, intent).setup();
        CertificateRequestor activity = controller.get();
        // With the permissions granted it waits for the key chain's picker.
        assertFalse(activity.isFinishing());

        activity.alias("client-cert");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("client-cert", shadowOf(activity).getResultIntent().getStringExtra(CertificateRequestor.EXTRA_ALIAS_RESULT));
    }

    @Test
    public void noPickedCertificateCancels() {
        CertificateRequestor activity = Robolectric.buildActivity(CertificateRequestor.class, request()).setup().get();

        activity.alias(null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
