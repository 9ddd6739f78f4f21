package com.garrobex.security.galsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationSeverity;
import com.garrobex.security.trustmgr.ValidationWarning;
import com.garrobex.security.trustmgr.ValidationWarnings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.galsarel.ui.StringRes;
import app.galsarel.ui.ViewId;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateActivityTest {
    // Self-signed RSA certificate of mail.example.com (an EC key's curve is read by the native SBUtil).
    private static final String RSA_SERVER = "MIICFDCCAX2gAwIBAgIUCidoJxobZxqJtdUl8jPKh2Q+320wDQYJKoZIhvcNAQELBQAwGzEZMBcGA1UEAwwQbWFpbC5leGFt" +
            "cGxlLmNvbTAgFw0yNjEyMTcwODQxMzNaGA8yMTI2MTEyMzA4NDEzM1owGzEZMBcGA1UEAwwQbWFpbC5leGFtcGxlLmNvbTCB" +
            "nzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAox9046SaEfH89Y0eIVi3KlZNZI7589j0zp5dkFZj+KVa2iBkHRoZuEBgtd6W" +
            "GrqzviejUy7xPEGK468b+nxFFesP8DE8Z0mQdXXlscEr+wGHJ9Fe2A1S1l+DYD4WF8Uv/SgPp0eFg0/ltJbmxmFp3CCr8BPU" +
            "A2JdNBJ5/gKfz+UCAwEAAaNTMFEwHQYDVR0OBBYEFABe/M68Ny9E4l/gC3H9t/kWj/iTMB8GA1UdIwQYMBaAFABe/M68Ny9E" +
            "4l/gC3H9t/kWj/iTMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADgYEAfx5pV0RhsEpcPDNlgyjs/trGWNvaB8Tv" +
            "TLF8ifCXW2P3oB81hcOcvY49httSsWhR4AHQYILb4uzYl4Hs9WPey8Z+F7ycd1F2hh34BOxJ9r6R/+pzL1pjRsTIzu/v2oy3" +
            "03UcGqIUAdtsSgdR7nLOBBhToNj0iPX3jzNJ7ntC+aw=";

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void aWarnedChainOpensWithItsTabsAndIgnoreCancelsTheExemption() throws Exception {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, LocalCertNotificationService.class),
                Robolectric.buildService(LocalCertNotificationService.class).create().get()
                        .onBind(new Intent(application, LocalCertNotificationService.class)));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        ValidationResult result = new ValidationResult(factory.generateCertPath(List.of(factory.generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(RSA_SERVER))))));
        result.setPresentedPeerIdentity(new PeerIdentity(PeerIdentity.Type.DNS, "mail.example.com"));
        result.setCertificateUsageType(CertificateUsageType.SSL_SERVER);
        ValidationWarnings warnings = new ValidationWarnings();
        warnings.add(new ValidationWarning(ValidationWarning.Type.PKIX_UNTRUSTED, ValidationSeverity.WARNING, "untrusted"));
        result.addCommonWarnings(warnings);
        Intent intent = new Intent(application, CertificateActivity.class)
                .setAction("com.garrobex.security.galsarel.PARSE_CERT")
                .putExtra(CertificateActivity.VALIDATION_RESULT_EXTRA, result)
                .putExtra(CertificateActivity.EXCEPTION_SCOPE_EXTRA, new CertificateScope("com.garrobex.mail", result))
                .putExtra(CertificateActivity.UI_ACTION_EXTRA, 10);

        CertificateActivity activity = Robolectric.buildActivity(CertificateActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // List, chain and, for a chain that is not trusted, warnings.
        assertEquals(3, ((ViewPager) activity.findViewById(ViewId.pager)).getAdapter().getCount());
        Button ignore = activity.findViewById(ViewId.cancel_button);
        ignore.performClick();

        assertEquals(activity.getString(StringRes.statusCancelled),
                ((TextView) activity.findViewById(ViewId.status_text)).getText().toString());
        assertFalse(((Button) activity.findViewById(ViewId.ok_button)).isEnabled());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(300, shadowOf(activity).getResultIntent().getIntExtra(CertificateActivity.USER_RESPONSE_EXTRA, -1));
    }
}
