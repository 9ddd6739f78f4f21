package com.garrobex.security.krb5.svc.exceptions;

/**
 * Unchecked exception for a failure inside the Kerberos library itself.
 */
public class InternalException extends RuntimeException {

    public InternalException() {
    }

    public InternalException(String message) {
        super(message);
    }

    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
