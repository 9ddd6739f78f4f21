package com.garrobex.security.dalroro.svc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import com.garrobex.certificates.TestCertificates;
import com.garrobex.concierge.ConciergeContract;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateExemptionServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void anAddedExemptionIsFoundCountedAndRemoved() throws Exception {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        // Exemptions are kept per signing group of the calling app.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[]{new Signature(TestCertificates.SIGNER)};
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        ValidationResult result = new ValidationResult(factory.generateCertPath(
                List.of(factory.generateCertificate(new ByteArrayInputStream(TestCertificates.SIGNER)))));
        result.setPresentedPeerIdentity(new PeerIdentity(PeerIdentity.Type.DNS, "mail.example.com"));
        result.setCertificateUsageType(CertificateUsageType.SSL_SERVER);
        CertificateScope scope = new CertificateScope("com.garrobex.mail", result);
        CertificateExemptionServiceInterface service = CertificateExemptionServiceInterface.Stub.asInterface(
                Robolectric.buildService(CertificateExemptionService.class).create().get()
                        .onBind(new Intent(application, CertificateExemptionService.class)));

        assertEquals(CertificateExemptionServiceInterface.OK, service.add(scope, result).getCode());
        assertEquals(1, service.exists(scope, result).getValue());
        assertEquals(1, service.getCount(scope).getValue());
        service.remove(scope, result);
        assertEquals(0, service.exists(scope, result).getValue());
    }
}
