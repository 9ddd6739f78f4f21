package com.garrobex.email.mail;

/**
 * The server refused the account's credentials; the reason is the server's answer.
 */
public class AuthenticationException extends MessagingException {
    private final String reason;

    public AuthenticationException(String reason) {
        super(2, "Authentication failed: " + reason);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
