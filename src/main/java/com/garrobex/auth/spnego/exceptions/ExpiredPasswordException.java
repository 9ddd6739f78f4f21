/*
 * Unchecked exception with the standard four constructors; given only a cause, its message becomes
 * the cause's toString(), or stays null for a null cause.
 */
package com.garrobex.auth.spnego.exceptions;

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
