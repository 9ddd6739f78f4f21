package com.garrobex.security.trustmgr.jca;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.MainThread;
import com.garrobex.security.restriction.svc.RestrictionService;
import com.garrobex.security.sb.pkic.TpCertValidator;
import com.garrobex.security.sb.pkic.TpCertValidatorResult;
import com.garrobex.security.sb.pkic.TpStore;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ProfileType;
import com.garrobex.security.trustmgr.ValidatorEngineFactory;

import certvalidator.CertValidatorLibrary;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BBX509TrustManagerTest.ShadowTpCertValidator.class, instrumentedPackages = "com.garrobex.security.sb.pkic")
public class BBX509TrustManagerTest {

    /** Binds the native path validation to the Java stand-in of the certvalidator library. */
    @Implements(TpCertValidator.class)
    public static class ShadowTpCertValidator {
        @Implementation
        protected static TpCertValidatorResult validateByCert(byte[] peerCert, TpStore[] trustedCertStores,
                                                              TpStore[] peerCertStores, Date validationTime) {
            return CertValidatorLibrary.validateByCert(peerCert, trustedCertStores, peerCertStores, validationTime);
        }
    }

    /** The validation reads the administrator's policy (the app restrictions) from the restriction service. */
    public static void bindRestrictionService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.garrobex.infrastructure", RestrictionService.class.getName()),
                Robolectric.setupService(RestrictionService.class).onBind(new Intent()));
    }

    public static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A CA certificate when altName is null, else an end entity's, for signing and key encipherment, of that name. */
    public static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey,
                                              GeneralName altName) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 3600000), new X500Name(subject), subjectKeys.getPublic());
        if (altName == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altName));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** A trust manager for mail.example.com that trusts the given CA, with the restriction service bound. */
    private static X509TrustManager trustManagerFor(X509Certificate ca) throws Exception {
        bindRestrictionService();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        return new BBTrustManagerBuilder(trustStore)
                .setServerIdentity(new PeerIdentity(PeerIdentity.Type.DNS, "mail.example.com"))
                .setCertificateValidatorFactory(ValidatorEngineFactory.getInstance(RuntimeEnvironment.getApplication(),
                        ValidatorEngineFactory.DEFAULT_SHORT_TASK_EXECUTOR, ValidatorEngineFactory.DEFAULT_LONG_TASK_EXECUTOR,
                        new ProfileType[] {ProfileType.PKIX, ProfileType.BLACKLIST}))
                .setTimeout(20, TimeUnit.SECONDS)
                .buildX509TrustManager();
    }

    @Test
    public void aServerChainToATrustedCaPassesAndOneToAnUnknownCaIsRefused() throws Exception {
        KeyPair caKeys = keys();
        X509Certificate ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), null);
        KeyPair serverKeys = keys();
        GeneralName serverName = new GeneralName(GeneralName.dNSName, "mail.example.com");
        X509Certificate server = certificate("CN=mail.example.com", serverKeys, "CN=Test CA", caKeys.getPrivate(),
                serverName);
        X509TrustManager trustManager = trustManagerFor(ca);
        MainThread.beside(() -> {
            trustManager.checkServerTrusted(new X509Certificate[] {server}, "RSA");
            return null;
        });

        KeyPair otherKeys = keys();
        X509Certificate other = certificate("CN=mail.example.com", serverKeys, "CN=Other CA", otherKeys.getPrivate(),
                serverName);
        ExecutionException refused = assertThrows(ExecutionException.class, () -> MainThread.beside(() -> {
            trustManager.checkServerTrusted(new X509Certificate[] {other}, "RSA");
            return null;
        }));
        assertTrue(refused.getCause() instanceof CertificateException);
    }

    @Test
    public void aServerCertificateWhoseSerialTheSettingListsAfterACommaAndSpaceIsRefused() throws Exception {
        KeyPair caKeys = keys();
        X509Certificate ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), null);
        X509Certificate server = certificate("CN=mail.example.com", keys(), "CN=Test CA", caKeys.getPrivate(),
                new GeneralName(GeneralName.dNSName, "mail.example.com"));
        X509TrustManager trustManager = trustManagerFor(ca);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "serial_blacklist",
                "0a1b2c, " + server.getSerialNumber().toString(16));

        assertThrows(ExecutionException.class, () -> MainThread.beside(() -> {
            trustManager.checkServerTrusted(new X509Certificate[] {server}, "RSA");
            return null;
        }));
    }
}
