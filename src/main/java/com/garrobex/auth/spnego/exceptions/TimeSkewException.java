/*
 * Unchecked exception with four standard constructors; the cause-only form sets the message to the
 * cause's toString(), or null without a cause.
 */
package com.garrobex.auth.spnego.exceptions;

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
