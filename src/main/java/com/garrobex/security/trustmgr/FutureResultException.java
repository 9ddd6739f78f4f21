/*
 * Checked exception for a failed FutureResult, passed to Callback.onException; constructors take a
 * message, a cause, or both.
 */
package com.garrobex.security.trustmgr;

/**
 * Indicates that the FutureResult operation failed.
 */
public class FutureResultException extends Exception {

    public FutureResultException(String message, Throwable cause) {
        super(message, cause);
    }

    public FutureResultException(String message) {
        super(message);
    }

    public FutureResultException(Throwable cause) {
        super(cause);
    }
}
