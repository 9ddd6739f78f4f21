package com.garrobex.security.secureemail.processors;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/** The device key chain, holding one key, "mail key", which its chooser grants. */
@Implements(KeyChain.class)
public class ShadowKeyChain {
    public static final KeyPair KEYS = newKeys();
    public static final X509Certificate CERTIFICATE = certificate();

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
            Principal[] issuers, String host, int port, String alias) {
        response.alias("mail key");
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        return "mail key".equals(alias) ? new X509Certificate[] {CERTIFICATE} : null;
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        return "mail key".equals(alias) ? KEYS.getPrivate() : null;
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate certificate() {
        try {
            X500Name name = new X500Name("CN=Alice,E=alice@example.com");
            X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
                    new Date(0L), new Date(4_102_444_800_000L),
                    name, KEYS.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate()));
            return new JcaX509CertificateConverter().getCertificate(holder);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
