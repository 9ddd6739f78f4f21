/*
 * Unchecked exception with the usual four constructors; a cause-only construction copies the
 * cause's toString() into the message, null if no cause.
 */
package com.garrobex.auth.spnego.exceptions;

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
