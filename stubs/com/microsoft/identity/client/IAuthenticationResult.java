/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client), which no registry serves. Only the members the
 * mail setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.identity.client;

import java.util.Date;

public interface IAuthenticationResult {
    String getAccessToken();

    Date getExpiresOn();

    String[] getScope();

    IAccount getAccount();
}
