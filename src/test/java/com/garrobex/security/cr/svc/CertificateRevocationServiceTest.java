package com.garrobex.security.cr.svc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.cr.ICRAidlInterface;
import com.garrobex.security.cr.ParcelableCertificate;
import com.garrobex.security.trustmgr.jca.BBX509TrustManagerTest;
import com.sun.net.httpserver.HttpServer;

import ocsp.OcspLibrary;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CertificateRevocationServiceTest.ShadowCertRevocationNative.class,
        instrumentedPackages = "com.garrobex.security.cr.svc")
public class CertificateRevocationServiceTest {

    /** Binds the native calls to the Java stand-in of the OCSP library. */
    @Implements(CertRevocationNative.class)
    public static class ShadowCertRevocationNative {
        @Implementation
        protected CertId getCertId(Cert cert, Cert issuer) {
            return OcspLibrary.getCertId(cert, issuer);
        }

        @Implementation
        protected EncodedRequest ocspEncodeRequest(Cert[] certs, Cert issuer) {
            return OcspLibrary.ocspEncodeRequest(certs, issuer);
        }

        @Implementation
        protected int ocspDecodeResponse(Cert cert, EncodedRequest request, Cert response) {
            return OcspLibrary.ocspDecodeResponse(cert, request, response);
        }

        @Implementation
        protected CertStatus ocspGetCertStatus(int index, Cert response) {
            return OcspLibrary.ocspGetCertStatus(index, response);
        }
    }

    private final AtomicInteger requests = new AtomicInteger();
    private final KeyPair caKeys = newKeys();
    private final X500Name caName = new X500Name("CN=Test CA");
    private boolean revoked;
    private HttpServer responder;
    private byte[] ca;

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startResponder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate());
        ca = certificate(caName, caKeys, BigInteger.ONE, null);
        responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        responder.createContext("/ocsp", exchange -> {
            try {
                requests.incrementAndGet();
                OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
                BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caKeys.getPublic(),
                        new JcaDigestCalculatorProviderBuilder().build().get(
                                org.bouncycastle.cert.ocsp.CertificateID.HASH_SHA1));
                for (Req single : request.getRequestList()) {
                    builder.addResponse(single.getCertID(), revoked
                            ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD,
                            new Date(), new Date(System.currentTimeMillis() + 3_600_000L), null);
                }
                byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        builder.build(signer, null, new Date())).getEncoded();
                exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        responder.start();
    }

    @After
    public void stopResponder() {
        responder.stop(0);
    }

    private byte[] certificate(X500Name subject, KeyPair keys, BigInteger serial, String ocspUrl) throws Exception {
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName, serial,
                new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 86_400_000L),
                subject, keys.getPublic());
        if (ocspUrl != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp,
                            new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())).getEncoded();
    }

    private int[] check(byte[] leaf) throws Exception {
        CertificateRevocationService service = Robolectric.setupService(CertificateRevocationService.class);
        ICRAidlInterface binder = (ICRAidlInterface) service.onBind(new Intent());
        // Binder calls arrive off the main thread, which must stay free for the restriction
        // service the call binds to.
        FutureTask<int[]> call = new FutureTask<>(() -> binder.getOCSPCertChainStatus(
                new ParcelableCertificate[]{new ParcelableCertificate(ca), new ParcelableCertificate(leaf)}));
        new Thread(call).start();
        // At most about 15 s; the sandbox's clock stands still, so the tries are counted.
        for (int tries = 0; tries < 1500 && !call.isDone(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return call.get(0, TimeUnit.SECONDS);
    }

    private String responderUrl() {
        return "http://127.0.0.1:" + responder.getAddress().getPort() + "/ocsp";
    }

    @Test
    public void asksTheCertificatesResponderOnceAndThenAnswersFromTheCache() throws Exception {
        byte[] leaf = certificate(new X500Name("CN=alice"), newKeys(), BigInteger.TEN, responderUrl());

        assertArrayEquals(new int[]{CertificateRevocationService.STATUS_GOOD}, check(leaf));
        assertArrayEquals(new int[]{CertificateRevocationService.STATUS_GOOD}, check(leaf));
        assertEquals(1, requests.get());
    }

    @Test
    public void aRevokedCertificateIsReportedRevoked() throws Exception {
        revoked = true;
        byte[] leaf = certificate(new X500Name("CN=bob"), newKeys(), BigInteger.valueOf(11), responderUrl());

        assertArrayEquals(new int[]{CertificateRevocationService.STATUS_REVOKED}, check(leaf));
    }

    @Test
    public void aResponderThatNeverAnswersTimesOutInsteadOfHoldingTheCall() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putInt("com.garrobex.security.trustmgr-ocsp_timeout", 1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
                .setApplicationRestrictions(restrictions);
        BBX509TrustManagerTest.bindRestrictionService();
        // The restriction client is kept for a minute; the clock moves on so it reads the policy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Connections wait in the backlog of a socket that never accepts, so no answer comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            byte[] leaf = certificate(new X500Name("CN=dave"), newKeys(), BigInteger.valueOf(13),
                    "http://127.0.0.1:" + silent.getLocalPort() + "/ocsp");

            assertArrayEquals(new int[]{ErrorCodes.SERVER_UNAVAILABLE}, check(leaf));
        }
    }

    @Test
    public void aCertificateNamingNoResponderAndNoneConfiguredFailsWithoutARequest() throws Exception {
        byte[] leaf = certificate(new X500Name("CN=carol"), newKeys(), BigInteger.valueOf(12), null);

        assertArrayEquals(new int[]{ErrorCodes.OCSP_NO_CERT_URL}, check(leaf));
        assertEquals(0, requests.get());
    }
}
