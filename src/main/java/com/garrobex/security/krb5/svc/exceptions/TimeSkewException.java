/*
 * Unchecked exception offering the standard message and cause constructors; a lone cause supplies
 * the message through toString, with null for a null cause.
 */
package com.garrobex.security.krb5.svc.exceptions;

public class TimeSkewException extends RuntimeException {

    public TimeSkewException() {
    }

    public TimeSkewException(String message) {
        super(message);
    }

    public TimeSkewException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimeSkewException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
