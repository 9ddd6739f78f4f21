package com.garrobex.security.trustmgr.jca;

import com.garrobex.security.trustmgr.ValidationResult;

import java.security.cert.CertificateException;

/**
 * <p>
 * A {@code CertificateValidationException} is thrown when a {@link ValidationResult} is detected
 * with a status of {@link ValidationResult.Status#NO_TRUST NO_TRUST},
 * {@link ValidationResult.Status#WARNING WARNING} or {@link ValidationResult.Status#UNKNOWN UNKNOWN} during
 * TLS/SSL negotiation. This exception carries a reference to the {@link ValidationResult} to
 * permit the application to fine-tune diagnostics and response as required.
 * </p>
 */
public class CertificateValidationException extends CertificateException {

    /**
     * May be null; the constructor checks neither the result nor its status.
     */
    private final ValidationResult mResult;

    /**
     * Constructs a new {@code CertificateValidationException} with the given validation result.
     *
     * @param s The text describing the failure
     * @param result The failed validation result. This must not be an object with a status of
     *  {@code ValidationResult.Status.TRUSTED}.
     */
    public CertificateValidationException(String s, ValidationResult result) {
        // Subclassing CertificateException lets it leave checkServerTrusted and checkClientTrusted
        // through their declared throws clause.
        super(s);
        mResult = result;
    }

    /**
     * Returns a {@code ValidationResult} object characterizing the validation
     * failure.
     *
     * @return result details of the validation failure.
     */
    public ValidationResult getValidationResult() {
        return mResult;
    }
}
