/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client), which no registry serves. Only the members the
 * mail setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    IAccount getAccount(String identifier) throws MsalException, InterruptedException;
}
