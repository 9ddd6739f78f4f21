package com.garrobex.email.mail;

/**
 * A failure of a mail store or transport. The error code tells callers what went wrong (0 unspecified,
 * 1 I/O, 7 authentication, 10 certificate, 21 security policy, 24 message rejected...); details may
 * carry what the server said.
 */
public class MessagingException extends Exception {
    private final int errorCode;
    private final Object details;

    public MessagingException(final String message) {
        this(0, message, null, null);
    }

    public MessagingException(final String message, final Throwable cause) {
        this(0, message, cause, null);
    }

    public MessagingException(final int errorCode) {
        this(errorCode, null, null, null);
    }

    public MessagingException(final int errorCode, final String message) {
        this(errorCode, message, null, null);
    }

    public MessagingException(final int errorCode, final String message, final Throwable cause) {
        this(errorCode, message, cause, null);
    }

    public MessagingException(final int errorCode, final String message, final Object details) {
        this(errorCode, message, null, details);
    }

    private MessagingException(final int errorCode, final String message, final Throwable cause,
            final Object details) {
        super(message, cause);
        this.errorCode = errorCode;
        this.details = details;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public Object getDetails() {
        return this.details;
    }
}
