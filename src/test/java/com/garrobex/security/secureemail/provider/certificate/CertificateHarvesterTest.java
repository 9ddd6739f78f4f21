package com.garrobex.security.secureemail.provider.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import app.galsarel.provider.CertificateContract.CertificatesContract;

import com.garrobex.certificates.TestCertificates;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.secureemail.processors.ShadowKeyStoreProcessor;
import com.garrobex.security.tp.ShadowTpX509Certificate;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import contract.CertificateColumns;

import ldap.client.LdapCertFetcherTest;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTpX509Certificate.class, ShadowKeyStoreProcessor.class})
public class CertificateHarvesterTest {
    private static final String EMAIL = "signer@example.com";
    private final Application application = RuntimeEnvironment.getApplication();
    private InMemoryDirectoryServer server;

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    @Test
    public void theLdapLookupOfARecipientImportsItsCertificateWithTheAddressAndIssuerAndSerial() throws Exception {
        server = LdapCertFetcherTest.startDirectory("signer", EMAIL, TestCertificates.SIGNER);
        Bundle restrictions = new Bundle();
        restrictions.putParcelableArray("com.garrobex.security.ldap-configuration_list",
                new Bundle[] {LdapCertFetcherTest.managedEntry(server)});
        restrictions.putString("smime_cert_fetch_protocol", "secureemailproviders_fetch_certs_ldap");
        shadowOf(application.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);

        Bundle extras = new Bundle();
        extras.putStringArrayList("emails", new ArrayList<>(Arrays.asList(EMAIL)));
        application.getContentResolver().call(CertificateColumns.CONTENT_URI, "fetch_certs", "1", extras);

        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(TestCertificates.SIGNER));
        byte[] issuerAndSerial = new IssuerAndSerialNumber(X500Name.getInstance(
                certificate.getIssuerX500Principal().getEncoded()), certificate.getSerialNumber())
                .getEncoded(ASN1Encoding.DER);
        byte[] keyId = certificate.getExtensionValue("2.5.29.14");
        // The harvest runs on the AsyncTask pool; its LDAP task stores the certificate and then
        // runs the next stage, and the test waits for that task to end.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int wait = 0; wait < 400 && (countCertificates() == 0 || pool.getActiveCount() > 0); wait++) {
            Thread.sleep(50);
        }
        try (Cursor cursor = application.getContentResolver().query(CertificatesContract.certificatesUri,
                new String[] {"email", "issuer_and_serial_number", "subject_key", "certificate"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(EMAIL, cursor.getString(0));
            assertArrayEquals(issuerAndSerial, cursor.getBlob(1));
            assertArrayEquals(Arrays.copyOfRange(keyId, 4, keyId.length), cursor.getBlob(2));
            assertArrayEquals(TestCertificates.SIGNER, cursor.getBlob(3));
        }
    }

    private int countCertificates() {
        try (Cursor cursor = application.getContentResolver().query(CertificatesContract.certificatesUri,
                new String[] {"_id"}, null, null, null)) {
            return cursor.getCount();
        }
    }
}
