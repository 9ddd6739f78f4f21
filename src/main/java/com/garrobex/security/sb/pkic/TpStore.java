package com.garrobex.security.sb.pkic;

/**
 * Certificate source used during validation. Both lookups return DER-encoded certificate bytes,
 * and the implementations here return null when nothing matches.
 */
public interface TpStore {
    /**
     * Paramater issuer is suppose to be result of cert.getIssuerX500Principal().getEncoded().
     * Parameter serialNumber is supposed to be result of cert.getSerialNumber().toByteArray().
     *
     * @param issuer X500Principal encoded as an ASN.1 DER encoding.
     * @param serialNumber The serial number of the requested certificate.
     * @return Encoding of requested trust certificate.
     */
    byte[] getCertByIssuerSerial(byte[] issuer, byte[] serialNumber);

    /**
     * Parameter subjectName is suppose to be result of cert.getSubjectX500Principal().getEncoded().
     *
     * @param subjectName X500Principal encoded as an ASN.1 DER encoding.
     * @return Encoding of requested trust certificate.
     */
    byte[] getCertBySubjectName(byte[] subjectName);
}
