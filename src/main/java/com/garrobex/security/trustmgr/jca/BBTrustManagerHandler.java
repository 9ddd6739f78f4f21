package com.garrobex.security.trustmgr.jca;

import com.garrobex.security.trustmgr.ValidationResult;

/**
 * Callback mechanism for applications to decide whether to accept a certificate that the
 * {@link BBX509TrustManager} is unable to verify.
 */
public interface BBTrustManagerHandler {
    /**
     * Determines whether the TLS connection should continue.
     *
     * @param result The result of the certificate validation.
     *
     * @return Whether the connection should continue.
     *         A {@code true} value allows the connection to continue.
     *         A {@code false} value terminates the connection.
     */
    boolean allow(ValidationResult result);
}
