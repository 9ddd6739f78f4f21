/*
 * Unchecked exception that carries an integer error code alongside its message. Every constructor
 * sets the code to 0 except the (message, errorCode) one, and the cause-only constructor takes its
 * message from the cause's toString().
 */
package com.garrobex.auth.spnego.exceptions;

public class AccountException extends RuntimeException {
    private String message;
    private int errorCode;
    public AccountException() {
        this.message = "";
        this.errorCode = 0;
    }

    /**
     * Returns 0 unless the exception was built with the two-argument (message, errorCode)
     * constructor.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public AccountException(String message, int errorCode) {
        super(message);
        this.message = message;
        this.errorCode = errorCode;
    }

    public AccountException(String detailMessage) {
        super(detailMessage);
        this.message = detailMessage;
        this.errorCode = 0;
    }

    public AccountException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.message = detailMessage;
        this.errorCode = 0;
    }

    public AccountException(Throwable throwable) {
        // The null check avoids calling toString() on a missing cause, so the message is then
        // null.
        super(throwable == null ? null : throwable.toString(), throwable);
        this.message = "";
        this.errorCode = 0;
    }
}
