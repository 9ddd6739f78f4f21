package com.garrobex.security.secureemail.provider.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import app.galsarel.provider.CertificateContract;
import app.galsarel.provider.CertificateContract.CertificatesContract;

import com.garrobex.certificates.TestCertificates;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.security.secureemail.client.message.service.SecureMessageEmailCertificateValue;
import com.garrobex.security.secureemail.constants.Encoding;
import com.garrobex.security.secureemail.processors.ShadowKeyStoreProcessor;
import com.garrobex.security.secureemail.processors.ShadowSecureEmailProcessor;
import com.garrobex.security.secureemail.service.SecureEmailMessagingServiceTest;
import com.garrobex.security.tp.ShadowTpX509Certificate;
import com.garrobex.security.trustmgr.jca.BBX509TrustManagerTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import contract.CertificateColumns;

import ldap.client.LdapCertFetcherTest;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTpX509Certificate.class, ShadowKeyStoreProcessor.class, ShadowSecureEmailProcessor.class,
        BBX509TrustManagerTest.ShadowTpCertValidator.class},
        instrumentedPackages = {"com.garrobex.security.secureemail.processors", "com.garrobex.security.sb.pkic"})
public class CertificateHarvesterTest {
    private static final String EMAIL = "signer@example.com";
    private final Application application = RuntimeEnvironment.getApplication();
    private InMemoryDirectoryServer server;

    @After
    public void cleanUp() throws InterruptedException {
        if (server != null) {
            server.shutDown(true);
        }
        ChangeLogExecutors.awaitPasses();
    }

    private void fetchCertificates(String... emails) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("emails", new ArrayList<>(Arrays.asList(emails)));
        application.getContentResolver().call(CertificateColumns.CONTENT_URI, "fetch_certs", "1", extras);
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

        fetchCertificates(EMAIL);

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

    @Test
    public void aRecipientsStoredCertificateFromATrustedCaIsRatedGoodAndMailToThemIsEncryptedToIt() throws Exception {
        // The administrator allows no OCSP checks; the restrictions are read afresh once a minute has passed.
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("com.garrobex.security.trustmgr-allow_ocsp", false);
        shadowOf(application.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        BBX509TrustManagerTest.bindRestrictionService();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        KeyPair caKeys = BBX509TrustManagerTest.keys();
        X509Certificate ca = BBX509TrustManagerTest.certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(),
                null);
        KeyPair beaKeys = BBX509TrustManagerTest.keys();
        X509Certificate bea = BBX509TrustManagerTest.certificate("CN=Bea", beaKeys, "CN=Test CA", caKeys.getPrivate(),
                new GeneralName(GeneralName.rfc822Name, "bea@example.com"));
        ContentValues imported = new ContentValues();
        imported.put("email", "bea@example.com");
        imported.put("origin", CertificatesContract.CertificateSource.FILE.getValue());
        imported.put("certificate", bea.getEncoded());
        application.getContentResolver().insert(CertificateContract.ImportContract.importUri, imported);

        // The device's CA store, which the validator reads its trust anchors from, holds the CA as a
        // user-added one, named as the device names it: by the MD5 hash of the subject, little-endian.
        byte[] digest = MessageDigest.getInstance("MD5").digest(ca.getSubjectX500Principal().getEncoded());
        String alias = String.format("user:%02x%02x%02x%02x.0", digest[3], digest[2], digest[1], digest[0]);
        Provider device = new Provider("DeviceCaStore", "1", "the device's trusted CAs") {{
            putService(new Service(this, "KeyStore", "AndroidCAStore", BcKeyStoreSpi.Std.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new BcKeyStoreSpi.Std() {
                        @Override
                        public void engineLoad(InputStream stream, char[] password) throws IOException {
                            super.engineLoad(stream, password);
                            try {
                                engineSetCertificateEntry(alias, ca);
                            } catch (KeyStoreException e) {
                                throw new IOException(e);
                            }
                        }
                    };
                }
            });
        }};
        Security.addProvider(device);
        ArrayList<SecureMessageEmailCertificateValue> rows;
        try {
            fetchCertificates("bea@example.com", "cy@example.com");
            // The harvest runs on the AsyncTask pool and writes bea's row last; its validation binds
            // services, whose connections the main looper delivers.
            rows = certificateRows();
            for (int wait = 0; wait < 400 && rows.get(0).status == 0; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                rows = certificateRows();
            }
        } finally {
            Security.removeProvider(device.getName());
        }
        assertEquals("bea@example.com", rows.get(0).email);
        assertEquals(4, rows.get(0).status);
        JSONArray certificates = new JSONArray(rows.get(0).certificates);
        assertEquals(1, certificates.length());
        assertArrayEquals(bea.getEncoded(), Base64.decode(certificates.getJSONObject(0).getString("identifier"), 0));
        assertEquals("cy@example.com", rows.get(1).email);
        assertNull(rows.get(1).certificates);

        long id = SecureEmailMessagingServiceTest.send(new ContentValues(), Encoding.SMIME_ENCRYPT,
                new ArrayList<>(rows.subList(0, 1)));
        CMSEnvelopedData enveloped = new CMSEnvelopedData(SecureEmailMessagingServiceTest.smimeObject(id));
        RecipientInformation recipient = enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(bea));
        assertTrue(new String(recipient.getContent(new JceKeyTransEnvelopedRecipient(beaKeys.getPrivate())),
                StandardCharsets.UTF_8).contains("Subject: Quarterly figures"));
    }

    /** The secure-message provider's certificate rows, by address. */
    private ArrayList<SecureMessageEmailCertificateValue> certificateRows() {
        ArrayList<SecureMessageEmailCertificateValue> rows = new ArrayList<>();
        try (Cursor cursor = application.getContentResolver().query(CertificateColumns.CONTENT_URI,
                new String[] {"email", "status", "certificates"}, null, null, "email")) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                SecureMessageEmailCertificateValue row = new SecureMessageEmailCertificateValue();
                row.readFromContentValues(values);
                rows.add(row);
            }
        }
        return rows;
    }

    private int countCertificates() {
        try (Cursor cursor = application.getContentResolver().query(CertificatesContract.certificatesUri,
                new String[] {"_id"}, null, null, null)) {
            return cursor.getCount();
        }
    }
}
