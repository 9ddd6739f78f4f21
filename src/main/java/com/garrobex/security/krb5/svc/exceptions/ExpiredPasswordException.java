/*
 * Unchecked exception with the usual four constructors; the cause-only one uses the cause's
 * toString as its message, or null when the cause is null.
 */
package com.garrobex.security.krb5.svc.exceptions;

public class ExpiredPasswordException extends RuntimeException {

    public ExpiredPasswordException() {
    }

    public ExpiredPasswordException(String message) {
        super(message);
    }

    public ExpiredPasswordException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpiredPasswordException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
