/*
 * Stand-in for the native OCSP library that CertRevocationNative binds, done in Java on Bouncy Castle
 * (see the class comment below).
 */
package ocsp;

import com.garrobex.security.cr.svc.Cert;
import com.garrobex.security.cr.svc.CertId;
import com.garrobex.security.cr.svc.CertStatus;
import com.garrobex.security.cr.svc.CertificateRevocationService;
import com.garrobex.security.cr.svc.EncodedRequest;
import com.garrobex.security.cr.svc.ErrorCodes;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Stand-in for the native OCSP library ("OCSPLibrary") that
 * com.garrobex.security.cr.svc.CertRevocationNative binds: its four calls done in Java on Bouncy
 * Castle. Like the native code it fills in each target certificate's responder URL (from the
 * certificate's authority-information-access extension, several joined by spaces) while encoding
 * the request. Times are in epoch seconds.
 */
public final class OcspLibrary {

    private OcspLibrary() {
    }

    private static DigestCalculator sha1() throws Exception {
        return new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
    }

    private static CertId toCertId(CertificateID id, int retCode) throws Exception {
        return new CertId(id.getHashAlgOID().getEncoded(), id.getIssuerNameHash(), id.getIssuerKeyHash(),
                id.getSerialNumber().toByteArray(), retCode);
    }

    public static CertId getCertId(Cert cert, Cert issuer) {
        try {
            X509CertificateHolder target = new X509CertificateHolder(cert.getByteArray());
            CertificateID id = new CertificateID(sha1(), new X509CertificateHolder(issuer.getByteArray()),
                    target.getSerialNumber());
            return toCertId(id, ErrorCodes.SUCCESS);
        } catch (Exception e) {
            return new CertId(null, null, null, null, ErrorCodes.EXCEPTION);
        }
    }

    public static EncodedRequest ocspEncodeRequest(Cert[] certs, Cert issuer) {
        if (certs == null || certs.length == 0) {
            return new EncodedRequest(null, 0, ErrorCodes.TARGET_CERT_ARRAY_Length_ZERO);
        }
        if (issuer == null || issuer.getByteArray() == null || issuer.getByteArray().length == 0) {
            return new EncodedRequest(null, 0, ErrorCodes.ISSUER_CERT_ARRAY_LENGTH_ZERO);
        }
        try {
            X509CertificateHolder ca = new X509CertificateHolder(issuer.getByteArray());
            OCSPReqBuilder builder = new OCSPReqBuilder();
            for (Cert cert : certs) {
                X509CertificateHolder target = new X509CertificateHolder(cert.getByteArray());
                builder.addRequest(new CertificateID(sha1(), ca, target.getSerialNumber()));
                setResponderUrl(cert, responderUrls(target));
            }
            byte[] encoded = builder.build().getEncoded();
            return new EncodedRequest(encoded, encoded.length, ErrorCodes.SUCCESS);
        } catch (Exception e) {
            return new EncodedRequest(null, 0, ErrorCodes.EXCEPTION);
        }
    }

    private static String responderUrls(X509CertificateHolder cert) {
        StringBuilder urls = new StringBuilder();
        AuthorityInformationAccess access = AuthorityInformationAccess.fromExtensions(cert.getExtensions());
        if (access != null) {
            for (AccessDescription description : access.getAccessDescriptions()) {
                GeneralName location = description.getAccessLocation();
                if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                        && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    urls.append(urls.length() == 0 ? "" : " ").append(location.getName().toString());
                }
            }
        }
        return urls.toString();
    }

    /** The native library sets the private field through JNI; this does the same by reflection. */
    private static void setResponderUrl(Cert cert, String urls) throws ReflectiveOperationException {
        Field field = Cert.class.getDeclaredField("mRespUrl");
        field.setAccessible(true);
        field.set(cert, urls);
    }

    /**
     * Checks that the answer is a successful basic response signed by the issuer, or by a
     * responder certificate it carries that the issuer signed.
     */
    public static int ocspDecodeResponse(Cert issuer, EncodedRequest request, Cert response) {
        if (response == null || response.getByteArray() == null || response.getByteArray().length == 0) {
            return ErrorCodes.ENCODED_RESP_ARRAY_LENGTH_ZERO;
        }
        try {
            OCSPResp resp = new OCSPResp(response.getByteArray());
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                return ErrorCodes.BES_UNABLE_TO_PROCESS_REQUEST;
            }
            BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
            JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
            ContentVerifierProvider byIssuer = verifiers.build(new X509CertificateHolder(issuer.getByteArray()));
            if (basic.isSignatureValid(byIssuer)) {
                return ErrorCodes.SUCCESS;
            }
            for (X509CertificateHolder responder : basic.getCerts()) {
                if (responder.isSignatureValid(byIssuer) && basic.isSignatureValid(verifiers.build(responder))) {
                    return ErrorCodes.SUCCESS;
                }
            }
            return ErrorCodes.FAIL;
        } catch (Exception e) {
            return ErrorCodes.EXCEPTION;
        }
    }

    /**
     * The status of the index-th single response; past the last one (or for an answer that does
     * not parse) the return code is TP_ERR_INVALID_INDEX.
     */
    public static CertStatus ocspGetCertStatus(int index, Cert response) {
        try {
            BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(response.getByteArray()).getResponseObject();
            SingleResp[] responses = basic.getResponses();
            if (index < 0 || index >= responses.length) {
                return new CertStatus(0, 0, 0, 0, 0, ErrorCodes.TP_ERR_INVALID_INDEX, null);
            }
            SingleResp single = responses[index];
            Object status = single.getCertStatus();
            int value = CertificateRevocationService.STATUS_GOOD;
            long revocationTime = 0;
            if (status instanceof RevokedStatus) {
                value = CertificateRevocationService.STATUS_REVOKED;
                revocationTime = seconds(((RevokedStatus) status).getRevocationTime());
            } else if (status instanceof UnknownStatus) {
                value = CertificateRevocationService.STATUS_UNKNOWN;
            }
            return new CertStatus(seconds(basic.getProducedAt()), seconds(single.getThisUpdate()),
                    seconds(single.getNextUpdate()), revocationTime, value, ErrorCodes.SUCCESS,
                    toCertId(single.getCertID(), ErrorCodes.SUCCESS));
        } catch (Exception e) {
            return new CertStatus(0, 0, 0, 0, 0, ErrorCodes.TP_ERR_INVALID_INDEX, null);
        }
    }

    private static long seconds(Date date) {
        return date == null ? 0 : date.getTime() / 1000;
    }
}
