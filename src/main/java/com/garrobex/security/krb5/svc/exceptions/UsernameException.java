/*
 * Unchecked exception whose cause-only constructor derives the message from the cause's toString;
 * a null cause yields a null message.
 */
package com.garrobex.security.krb5.svc.exceptions;

public class UsernameException extends RuntimeException {

    public UsernameException() {
    }

    public UsernameException(String message) {
        super(message);
    }

    public UsernameException(String message, Throwable cause) {
        super(message, cause);
    }

    public UsernameException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
