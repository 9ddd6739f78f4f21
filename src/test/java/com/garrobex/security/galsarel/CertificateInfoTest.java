package com.garrobex.security.galsarel;

import static org.junit.Assert.assertEquals;

import com.garrobex.security.sb.pkic.SBUtil;
import com.garrobex.security.sb.pkic.SBUtilResult;

import certvalidator.CertValidatorLibrary;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CertificateInfoTest.ShadowSBUtil.class, instrumentedPackages = "com.garrobex.security.sb.pkic")
public class CertificateInfoTest {

    /** Binds the native calls to the Java stand-in of the certvalidator library. */
    @Implements(SBUtil.class)
    public static class ShadowSBUtil {
        @Implementation
        protected void initializeNative() {
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected SBUtilResult getCurveID(byte[] certArr) {
            return CertValidatorLibrary.getCurveID(certArr);
        }

        @Implementation
        protected SBUtilResult getUPN(byte[] certArr) {
            return CertValidatorLibrary.getUPN(certArr);
        }
    }

    @Test
    public void anEcCertificateShowsItsCurveAndItsUserPrincipalNameAsTheAlternativeName() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        GeneralName upn = new GeneralName(GeneralName.otherName, new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERTaggedObject(true, 0, new DERUTF8String("alice@example.com"))}));
        X500Name subject = new X500Name("CN=Alice");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                        new Date(System.currentTimeMillis() + 3600000), subject, keys.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(upn))
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));

        CertificateInfo info = new CertificateInfo(certificate, RuntimeEnvironment.getApplication());
        assertEquals("EC secp256r1", info.getKeyAlgorithm());
        assertEquals("alice@example.com", info.getAlternativeName());
    }
}
