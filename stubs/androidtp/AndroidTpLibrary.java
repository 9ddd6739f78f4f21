/*
 * Stand-in for the native certificate library ("androidtp") that TpX509Certificate binds, done in
 * Java on Bouncy Castle (see the class comment).
 */
package androidtp;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;
import java.util.Arrays;

/**
 * One parsed certificate, as the native handle of a TpX509Certificate holds it. The answers are
 * what the certificate provider stores and CertificateTpStore and TpKeyChainStore match against:
 * getIssuerAndSerialNumber the DER of the CMS IssuerAndSerialNumber (issuer name as the certificate
 * encodes it, serial number), the form a recipient is named by in CMS; getExtensionByOid, for an
 * OID given as its length byte and content octets (TP_OID_PKIX_CE_SUBJECT_KEY_ID), the extension's
 * value without its own tag and length, so the subject key identifier gives the key id's octets
 * (20 for a SHA-1 id); getEmailAddress the subject's emailAddress attribute, else the first
 * rfc822Name among the subject alternative names. Bytes that are no certificate, and an absent
 * extension or address, give null.
 */
public final class AndroidTpLibrary {
    private final X509CertificateHolder certificate;

    public AndroidTpLibrary(byte[] encoded) {
        X509CertificateHolder parsed = null;
        try {
            parsed = encoded == null ? null : new X509CertificateHolder(encoded);
        } catch (IOException | RuntimeException e) {
            // Not a certificate: every answer is null.
        }
        certificate = parsed;
    }

    public byte[] getIssuerAndSerialNumber() {
        if (certificate == null) {
            return null;
        }
        try {
            return new IssuerAndSerialNumber(certificate.toASN1Structure()).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] getExtensionByOid(byte[] oidEncoded) {
        if (certificate == null || oidEncoded == null || oidEncoded.length == 0) {
            return null;
        }
        try {
            byte[] tagged = new byte[oidEncoded.length + 1];
            tagged[0] = 0x06;
            System.arraycopy(oidEncoded, 0, tagged, 1, oidEncoded.length);
            Extension extension = certificate.getExtension(
                    ASN1ObjectIdentifier.getInstance(ASN1Primitive.fromByteArray(tagged)));
            return extension == null ? null : contents(extension.getExtnValue().getOctets());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The content octets of one DER element (a low tag number, definite length). */
    private static byte[] contents(byte[] der) {
        int lengthByte = der[1] & 0xff;
        int header = lengthByte < 0x80 ? 2 : 2 + (lengthByte & 0x7f);
        return Arrays.copyOfRange(der, header, der.length);
    }

    public String getEmailAddress() {
        return certificate == null ? null : emailOf(certificate);
    }

    public static String emailOf(X509CertificateHolder holder) {
        for (RDN rdn : holder.getSubject().getRDNs(BCStyle.EmailAddress)) {
            return DERIA5String.getInstance(rdn.getFirst().getValue()).getString();
        }
        Extension san = holder.getExtension(Extension.subjectAlternativeName);
        if (san != null) {
            for (GeneralName name : GeneralNames.getInstance(san.getParsedValue()).getNames()) {
                if (name.getTagNo() == GeneralName.rfc822Name) {
                    return DERIA5String.getInstance(name.getName()).getString();
                }
            }
        }
        return null;
    }
}
