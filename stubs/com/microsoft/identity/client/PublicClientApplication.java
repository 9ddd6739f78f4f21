/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client), which no registry serves. Only the members the
 * mail setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.File;

/**
 * An application that holds no signed-in account: interactive sign-in reports an error to its
 * callback, silent sign-in asks for the interactive one.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {

    public static IMultipleAccountPublicClientApplication createMultipleAccountPublicClientApplication(
            final Context context, final File configFile) throws MsalException, InterruptedException {
        if (configFile == null || !configFile.isFile()) {
            throw new MsalException("invalid_parameter", "No MSAL configuration file");
        }
        return new PublicClientApplication();
    }

    public static void createMultipleAccountPublicClientApplication(final Context context, final File configFile,
            final IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        try {
            listener.onCreated(createMultipleAccountPublicClientApplication(context, configFile));
        } catch (MsalException ex) {
            listener.onError(ex);
        } catch (InterruptedException ex) {
            listener.onError(new MsalException("interrupted", ex.getMessage()));
        }
    }

    @Override
    public void acquireToken(final AcquireTokenParameters parameters) {
        if (parameters.callback != null) {
            parameters.callback.onError(new MsalException("unsupported_broker", "Microsoft sign-in is not available"));
        }
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(final AcquireTokenSilentParameters parameters) throws MsalException {
        throw new MsalUiRequiredException("no_account_found", "No account is signed in");
    }

    @Override
    public IAccount getAccount(final String identifier) {
        return null;
    }
}
