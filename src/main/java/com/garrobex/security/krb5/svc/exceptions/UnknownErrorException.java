/*
 * Unchecked exception with no extra state; building it from only a cause copies cause.toString()
 * into the message, leaving it null if the cause is null.
 */
package com.garrobex.security.krb5.svc.exceptions;

public class UnknownErrorException extends RuntimeException {

	public UnknownErrorException() {
    }

	public UnknownErrorException(String message) {
        super(message);
    }

	public UnknownErrorException(String message, Throwable cause) {
        super(message, cause);
    }

	public UnknownErrorException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
