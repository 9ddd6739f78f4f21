package com.garrobex.email.mail;

/**
 * The server's certificate failed validation while the connection was set up. The type is 1
 * for a failed certificate path, 0 for a certificate not yet valid and -1 otherwise.
 */
public class CertificateValidationException extends MessagingException {
    private final int type;

    public CertificateValidationException(int type, String message, Throwable cause) {
        super(10, message, cause);
        this.type = type;
    }

    public CertificateValidationException(String message, Throwable cause) {
        this(-1, message, cause);
    }

    public int getType() {
        return type;
    }
}
