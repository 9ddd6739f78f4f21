/*
 * Stand-in for the native certificate library ("certvalidator") that SBUtil binds: its curve and
 * UPN lookups done in Java on Bouncy Castle (see the class comment).
 */
package certvalidator;

import app.galsarel.ui.ValidationDisplay;

import com.garrobex.security.sb.pkic.SBUtilResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.nio.charset.StandardCharsets;

/**
 * getCurveID reads the named curve of an EC SubjectPublicKeyInfo and answers the library's curve
 * id, the numbering that ValidationDisplay names (1 sect163k1 to 18 wtls5). getUPN reads a
 * subject-alternative otherName and answers its Microsoft user principal name. A result code other
 * than 0 carries the reason in the error message. Tests bind SBUtil's native calls to these by a
 * shadow.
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

    private static void fail(SBUtilResult result, int code, String message) {
        result.setRetCode(code);
        result.setErrMsg(message);
    }
}
