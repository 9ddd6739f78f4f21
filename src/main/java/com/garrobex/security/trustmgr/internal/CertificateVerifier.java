package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.PeerIdentity;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Verifies single certificates.
 */
public interface CertificateVerifier {

    /**
     * Invoked to verify a single certificate.
     *
     * @param type is the presented peer identity, if known.
     * @param cert is the certificate being verified.
     * @return the warnings found for the certificate.
     */
    List<PkixWarning> verify(PeerIdentity type, Certificate cert);
}
