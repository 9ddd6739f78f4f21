/*
 * Unchecked exception for a message and a cause; when built from a cause alone, the message is
 * cause.toString(), or null for a null cause.
 */
package com.garrobex.security.krb5.svc.exceptions;

public class NetworkException extends RuntimeException {

    public NetworkException() {
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
