/*
 * Unchecked exception with a message and an integer error code read through getErrorCode; only the
 * message-and-code constructor sets the code, and it is 0 otherwise.
 */
package com.garrobex.security.krb5.svc.exceptions;

public class NotConfiguredException extends RuntimeException {
    private String errorMessage;
    private int errorCode;
    public NotConfiguredException() {
        errorMessage = "";
        errorCode = 0;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public NotConfiguredException(String errorMsg, int errorCode) {
        super(errorMsg);
        errorMessage = errorMsg;
        this.errorCode = errorCode;
    }
    public NotConfiguredException(String message) {
        super(message);
        errorMessage = message;
        errorCode = 0;
    }

    public NotConfiguredException(String message, Throwable cause) {
        super(message, cause);
        errorMessage = message;
        errorCode = 0;
    }

    public NotConfiguredException(Throwable cause) {
        // Guarding against a null cause keeps the message null rather than throwing
        // NullPointerException from toString.
        super(cause == null ? null : cause.toString(), cause);
        errorMessage = "";
        errorCode = 0;
    }
}
