package com.garrobex.security.sb.pkic;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * Implementation of TpStore using java.security.cert.X509Certificates as the
 * backing.
 */
public abstract class TpX509CertStore implements TpStore {

    /**
     * This store supports a single trust certificate know by the issuer and serial number.
     */

    @Override
    public final byte[] getCertByIssuerSerial(byte[] issuer, byte[] serialNumber) {
        // Only the single trusted identity can match; every other issuer and serial pair yields
        // null.
        if (issuer == null || serialNumber == null) return null;
        if (mtrustedIdentity == null) return null;

        if (!Arrays.equals(issuer, mtrustedIdentity.getIssuerX500Principal().getEncoded())) return null;

        final byte[] identitySerialNo = mtrustedIdentity.getSerialNumber().toByteArray();

        final byte[] trimmedSerialNo;
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set. For example,
        // serial 0x80 encodes as 00 80 and is compared as 80, and serial 0 becomes an empty array.
        if (identitySerialNo[0] == (byte) 0) {
            trimmedSerialNo = Arrays.copyOfRange(identitySerialNo, 1, identitySerialNo.length);
        } else {
            trimmedSerialNo = identitySerialNo;
        }

        if (!Arrays.equals(serialNumber, trimmedSerialNo)) return null;

        try {
            return mtrustedIdentity.getEncoded();
        }
        catch (CertificateEncodingException ce) {
            ce.printStackTrace();
            return null;
        }
    }

    /**
     * Produces the encoded form of the identity certificate based on it's subject.
     *
     * @param subject The subject of the identity certificate.
     * @return The identity certificate encoded.
     */
    @Override
    public final byte[] getCertBySubjectName(byte[] subject) {
        if (subject == null) return null;
        // A known alias hash algorithm sends the lookup to the subclass's alias index. Otherwise
        // every certificate is scanned and compared as X500Principal. Bytes that are not a valid
        // DER name throw IllegalArgumentException here.
        if (mAliasHashAlgorithm != null) {
            return getCertificateByAlias(subject);
        } else {
            final X500Principal subjectPrinc = new X500Principal(subject);
            for (final X509Certificate cert : getCertificates()) {
                if (subjectPrinc.equals(cert.getSubjectX500Principal())) {
                    try {
                        return cert.getEncoded();
                    } catch (CertificateEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null by default; subclasses that set mAliasHashAlgorithm override it.
     */
    public byte[] getCertificateByAlias(byte[] subject) {
        return null;
    }

    /**
     * Return the unfiltered list of certificates.
     *
     * @return certificates all certificates.
     */
    protected abstract Iterable<X509Certificate> getCertificates();

    /**
     * Set by subclasses; while it is null, getCertByIssuerSerial always returns null.
     */
    protected X509Certificate mtrustedIdentity;
    protected String mAliasHashAlgorithm = null;
}
