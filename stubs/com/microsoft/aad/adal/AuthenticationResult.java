/*
 * Stand-in for Microsoft ADAL (com.microsoft.aad.adal), which no registry serves. Only the members the mail
 * setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.aad.adal;

public class AuthenticationResult {
    public enum AuthenticationStatus {
        Cancelled, Failed, Succeeded
    }

    private final AuthenticationStatus status;
    private final String accessToken;
    private final String refreshToken;

    AuthenticationResult(final AuthenticationStatus status, final String accessToken, final String refreshToken) {
        this.status = status;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
