/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package com.garrobex.security.trustmgr.internal;

public class InternalTrustException extends Exception {
    public InternalTrustException(String message) {
        super(message);
    }

    public InternalTrustException(String message, Throwable cause) {
        super(message, cause);
    }
}
