/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client), which no registry serves. Only the members the
 * mail setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {
    void acquireToken(AcquireTokenParameters parameters);

    IAuthenticationResult acquireTokenSilent(AcquireTokenSilentParameters parameters) throws MsalException, InterruptedException;

    interface IMultipleAccountApplicationCreatedListener {
        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
