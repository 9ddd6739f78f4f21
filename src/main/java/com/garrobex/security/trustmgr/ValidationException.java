package com.garrobex.security.trustmgr;

/**
 * Raised when a validator engine cannot be built or a validation cannot be started or completed.
 * It is unchecked: the engine and its factory throw it without a throws clause, and callers catch
 * it where they turn it into a CertificateException or an InternalTrustException.
 */
public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
