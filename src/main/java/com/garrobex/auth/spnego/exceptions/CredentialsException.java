/*
 * Unchecked exception with the four usual constructors; the cause-only one uses the cause's
 * toString() as its message, or null when there is no cause.
 */
package com.garrobex.auth.spnego.exceptions;

public class CredentialsException extends RuntimeException {

    public CredentialsException() {}

    public CredentialsException(String message) {
        super(message);
    }

    public CredentialsException(String message, Throwable cause) {
        super(message, cause);
    }

    public CredentialsException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

}
