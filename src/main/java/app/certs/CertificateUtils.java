package app.certs;

import app.common.Logger2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * This class contains methods that deal with certificates.
 */
public final class CertificateUtils {

    /**
     * Generate the encoded bytes of the given certificate.
     */
    public static byte[] getEncodedBytes(X509Certificate cert) {
        // Null certificate or an encoding failure gives null; callers must check for it.
        if (cert != null) {
            try {
                return cert.getEncoded();
            } catch (CertificateEncodingException e) {
                Logger2.error("CertificateProvider", "Error serializing certificate", e);
            }
        }
        return null;
    }

    private static X509Certificate parseCertificate(final InputStream certificateStream) {
        // Null stream gives null; malformed or non-X.509 input is logged and also yields null.
        if (certificateStream != null) {
            X509Certificate cert = null;

            try {
                final CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // Reads a single certificate from the stream; anything after the first one is not
                // parsed.
                cert = (X509Certificate)factory.generateCertificate(certificateStream);
            } catch (CertificateException e) {
                Logger2.error("CertificateProvider", "error generating cert", e);
            }
            return cert;
        }
        return null;
    }

    /**
     * Convert a byte array containing the serialized data of a certificate into an X509Certificate.
     *
     * @param bytes the serialized certificate
     * @return the decoded certificate
     */
    public static X509Certificate decodeCertificate(final byte[] bytes) {
        // Null bytes give null rather than an exception.
        if (bytes != null) {
            final InputStream certificateStream = new ByteArrayInputStream(bytes);
            return parseCertificate(certificateStream);
        }
        return null;
    }

    /*
     * Calculate the hash value of the encoded certificate using the specified algorithm.
     *
     * @param certificate the certificate
     * @param algorithm the name of the message digest algorithm, for example "SHA-1"
     * @return the hash value as an array of bytes
     */
    public static byte[] digestCertificate(final X509Certificate certificate, final String algorithm) {
        // Null certificate, unknown algorithm name or encoding failure all return null without
        // logging. Example: "SHA-256" gives 32 bytes, "SHA-1" gives 20.
        if (certificate == null) {
            return null;
        }
        try {
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            return md.digest(certificate.getEncoded());
        } catch (final CertificateEncodingException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
