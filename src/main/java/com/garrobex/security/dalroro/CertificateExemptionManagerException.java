package com.garrobex.security.dalroro;

/**
 * Indicates an error condition from a {@link CertificateExemptionManager} method call.
 *
 */
public class CertificateExemptionManagerException extends Exception {

    /**
     * Constructs a {@code CertificateExemptionManagerException} with the specified detail message and cause.
     * <p>
     *
     * @param message the detail message.
     * @param cause   the cause.
     */
    public CertificateExemptionManagerException(String message, Throwable cause) {
        // The cause is kept for getCause(), so the lower-level failure stays visible to the
        // caller.
        super(message, cause);
    }

    /**
     * Constructs a {@code CertificateExemptionManagerException} with the specified detail message.
     * <p>
     *
     * @param message the detail message.
     */
    public CertificateExemptionManagerException(String message) {
        super(message);
    }
}
