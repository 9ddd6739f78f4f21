package com.garrobex.security.sb.pkic;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Validates certificates through the native certvalidator library. The warning constants are
 * single-bit flags to be tested against the long warning masks in TpCertValidatorResult.
 */
public class TpCertValidator {

    static { System.loadLibrary("certvalidator"); }

    // Issues found with the basic constraints of a certificate
    public static final long TP_VALIDATE_WARN_BC_NOT_CRITICAL = 1 << 1;
    public static final long TP_VALIDATE_WARN_BC_PATH_LENGTH = 1 << 2;
    public static final long TP_VALIDATE_WARN_BC_MISSING = 1 << 7;
    public static final long TP_VALIDATE_WARN_BC_INVALID = 1 << 8;

    // Problems with the key usage restrictions block of a certificate
    public static final long TP_VALIDATE_WARN_KU_MISSING = 1 << 5;
    public static final long TP_VALIDATE_WARN_KU_INVALID = 1 << 6;

    // Certificates containing unknown or unsupported critical extensions
    public static final long TP_VALIDATE_WARN_UNKNOWN_CRITICAL_EXT = 1 << 3;

    // Certificate validity period
    public static final long TP_VALIDATE_WARN_CERT_VALIDITY = 1 << 4;

    // Issues found with signatures on certificates
    public static final long TP_VALIDATE_WARN_INVALID_SIGNATURE = 1 << 10;

    // No trusted certificate found
    public static final long TP_VALIDATE_WARN_NO_TRUSTED = 1 << 9;

    // Name constraints violation
    public static final long TP_VALIDATE_WARN_NAME_CONSTRAINTS = 1 << 16;

    // Invalid issuer
    public static final long TP_VALIDATE_WARN_INVALID_ISSUER = 1 << 17;


    // Validation methods

    public TpCertValidatorResult validateByCert(
            X509Certificate cert,
            TpStore[] trustedCertStores,
            TpStore[] peerCertStores,
            Date validationTime) throws CertificateEncodingException
    {
        // A CertificateEncodingException from getEncoded is rethrown as is, without wrapping.
        try {
            byte[] certArr = cert.getEncoded();
            return validateByCert(certArr, trustedCertStores, peerCertStores, validationTime);
        } catch (Throwable e) {
            // rethrowUnchecked never returns; the throw only tells the compiler this branch does
            // not fall through.
            throw rethrowUnchecked(e);
        }
    }

    private static native TpCertValidatorResult validateByCert(
            byte [] peerCert,
            TpStore[] trustedCertStores,
            TpStore[] peerCertStores,
            Date validationTime);

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so any Throwable, checked or not, leaves here unchanged.
        throw (T) thrown;
    }
}
