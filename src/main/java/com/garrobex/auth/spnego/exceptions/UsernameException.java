/*
 * Unchecked exception with four standard constructors; the cause-only form uses cause.toString()
 * as its message, or null when the cause is null.
 */
package com.garrobex.auth.spnego.exceptions;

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
