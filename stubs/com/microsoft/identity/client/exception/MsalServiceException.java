/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client), which no registry serves. Only the members the
 * mail setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    private final int httpStatusCode;

    public MsalServiceException(final String errorCode, final String message, final int httpStatusCode) {
        super(errorCode, message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
