/*
 * Unchecked exception with the four usual constructors; when built from a cause alone, the message
 * is that cause's toString(), or null for a null cause.
 */
package com.garrobex.auth.spnego.exceptions;

public class UnknownErrorException extends RuntimeException {

    public UnknownErrorException() {

    }

    public UnknownErrorException(String message) {
        super(message);
    }

    public UnknownErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownErrorException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

}
