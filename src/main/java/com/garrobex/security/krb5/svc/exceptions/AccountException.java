/*
 * Unchecked exception carrying a message and an integer error code that getErrorCode returns; only
 * the message-and-code constructor sets a code, and every other constructor leaves it at 0.
 */
package com.garrobex.security.krb5.svc.exceptions;

public class AccountException extends RuntimeException {
    private String errorMessage;
    private int errorCode;
    public AccountException() {
        errorMessage = "";
        errorCode = 0;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public AccountException(String errorMsg, int errorCode) {
        super(errorMsg);
        errorMessage = errorMsg;
        this.errorCode = errorCode;
    }
    public AccountException(String message) {
        super(message);
        errorMessage = message;
        errorCode = 0;
    }

    public AccountException(String message, Throwable cause) {
        super(message, cause);
        errorMessage = message;
        errorCode = 0;
    }

    public AccountException(Throwable cause) {
        // A null cause gives a null message instead of calling toString on null.
        super(cause == null ? null : cause.toString(), cause);
        errorMessage = "";
        errorCode = 0;
    }
}
