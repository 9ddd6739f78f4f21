/*
 * Stand-in for the native certificate library ("certvalidator") that SBUtil and TpCertValidator
 * bind: curve and UPN lookups on Bouncy Castle and path validation on the JDK (see the class
 * comment).
 */
package certvalidator;

import app.galsarel.ui.ValidationDisplay;

import com.garrobex.security.sb.pkic.SBUtilResult;
import com.garrobex.security.sb.pkic.TpCertValidator;
import com.garrobex.security.sb.pkic.TpCertValidatorResult;
import com.garrobex.security.sb.pkic.TpStore;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * getCurveID reads the named curve of an EC SubjectPublicKeyInfo and answers the library's curve
 * id, the numbering that ValidationDisplay names (1 sect163k1 to 18 wtls5). getUPN reads a
 * subject-alternative otherName and answers its Microsoft user principal name. A result code other
 * than 0 carries the reason in the error message. validateByCert builds the path from the peer
 * certificate through the peer (intermediate) stores up to a certificate of the trusted stores,
 * leaf first, and flags each certificate: outside its validity at the given time, a signature its
 * issuer does not verify, an issuer that is no CA by its basic constraints; the path as a whole is
 * flagged when it reaches no trusted certificate. Tests bind the native calls to these by shadows.
 */
public final class CertValidatorLibrary {
    private static final ASN1ObjectIdentifier UPN = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3");

    private CertValidatorLibrary() {
    }

    public static SBUtilResult getCurveID(byte[] subjectPublicKeyInfo) {
        SBUtilResult result = new SBUtilResult();
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfo);
            String name = SECNamedCurves.getName(
                    ASN1ObjectIdentifier.getInstance(info.getAlgorithm().getParameters()));
            for (int id = 1; ValidationDisplay.getCurveName(id) != null; id++) {
                if (ValidationDisplay.getCurveName(id).equals(name)) {
                    result.setCurveID(id);
                    return result;
                }
            }
            fail(result, 2, "unsupported curve " + name);
        } catch (RuntimeException e) {
            fail(result, 1, "not an EC key with a named curve: " + e.getMessage());
        }
        return result;
    }

    public static SBUtilResult getUPN(byte[] otherName) {
        SBUtilResult result = new SBUtilResult();
        try {
            ASN1Primitive name = ASN1Primitive.fromByteArray(otherName);
            ASN1Sequence sequence = name instanceof ASN1TaggedObject
                    ? ASN1Sequence.getInstance((ASN1TaggedObject) name, false) : ASN1Sequence.getInstance(name);
            if (!UPN.equals(sequence.getObjectAt(0))) {
                fail(result, 2, "not a user principal name");
                return result;
            }
            ASN1TaggedObject value = ASN1TaggedObject.getInstance(sequence.getObjectAt(1));
            String upn = ((ASN1String) value.getExplicitBaseObject()).getString();
            result.setUPN(upn.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException | RuntimeException e) {
            fail(result, 1, "unreadable otherName: " + e.getMessage());
        }
        return result;
    }

    private static final int MAX_PATH = 10;

    public static TpCertValidatorResult validateByCert(byte[] peerCert, TpStore[] trustedCertStores,
                                                       TpStore[] peerCertStores, Date validationTime) {
        TpCertValidatorResult result = new TpCertValidatorResult();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            List<X509Certificate> path = new ArrayList<>();
            List<Long> warnings = new ArrayList<>();
            X509Certificate current = parse(factory, peerCert);
            path.add(current);
            warnings.add(validity(current, validationTime));
            boolean trusted = false;
            while (true) {
                byte[] issuer = current.getIssuerX500Principal().getEncoded();
                byte[] serial = current.getSerialNumber().toByteArray();
                if (serial.length > 1 && serial[0] == 0) {
                    serial = Arrays.copyOfRange(serial, 1, serial.length);
                }
                if (find(trustedCertStores, issuer, serial) != null) {
                    trusted = true;
                    break;
                }
                byte[] anchor = find(trustedCertStores, issuer, null);
                if (anchor != null) {
                    X509Certificate anchorCert = parse(factory, anchor);
                    flagSignature(current, anchorCert, warnings);
                    path.add(anchorCert);
                    warnings.add(validity(anchorCert, validationTime));
                    trusted = true;
                    break;
                }
                if (current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    flagSignature(current, current, warnings);
                    break;
                }
                byte[] next = find(peerCertStores, issuer, null);
                if (next == null || path.size() == MAX_PATH) {
                    break;
                }
                X509Certificate issuerCert = parse(factory, next);
                flagSignature(current, issuerCert, warnings);
                path.add(issuerCert);
                warnings.add(validity(issuerCert, validationTime)
                        | (issuerCert.getBasicConstraints() < 0 ? TpCertValidator.TP_VALIDATE_WARN_BC_MISSING : 0));
                current = issuerCert;
            }
            byte[][] chain = new byte[path.size()][];
            long[] perCert = new long[path.size()];
            for (int i = 0; i < chain.length; i++) {
                chain[i] = path.get(i).getEncoded();
                perCert[i] = warnings.get(i);
            }
            result.setCertChain(chain);
            result.setCertChainLen(chain.length);
            result.setWarningsPerCert(perCert);
            result.setCollectiveWarnings(trusted ? 0 : TpCertValidator.TP_VALIDATE_WARN_NO_TRUSTED);
        } catch (GeneralSecurityException | RuntimeException e) {
            result.setRetCode(1);
            result.setErrMsg("validation failed: " + e.getMessage());
        }
        return result;
    }

    private static X509Certificate parse(CertificateFactory factory, byte[] der) throws GeneralSecurityException {
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
    }

    private static long validity(X509Certificate certificate, Date time) {
        return time.before(certificate.getNotBefore()) || time.after(certificate.getNotAfter())
                ? TpCertValidator.TP_VALIDATE_WARN_CERT_VALIDITY : 0;
    }

    /** Flags the last certificate of the path when its issuer's key does not verify it. */
    private static void flagSignature(X509Certificate certificate, X509Certificate issuer, List<Long> warnings) {
        try {
            certificate.verify(issuer.getPublicKey());
        } catch (GeneralSecurityException e) {
            int last = warnings.size() - 1;
            warnings.set(last, warnings.get(last) | TpCertValidator.TP_VALIDATE_WARN_INVALID_SIGNATURE);
        }
    }

    /** By issuer and serial number when a serial is given, else by subject; stores may be null. */
    private static byte[] find(TpStore[] stores, byte[] name, byte[] serial) {
        for (TpStore store : stores) {
            byte[] found = store == null ? null
                    : serial != null ? store.getCertByIssuerSerial(name, serial) : store.getCertBySubjectName(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void fail(SBUtilResult result, int code, String message) {
        result.setRetCode(code);
        result.setErrMsg(message);
    }
}
