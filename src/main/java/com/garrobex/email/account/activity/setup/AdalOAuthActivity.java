package com.garrobex.email.account.activity.setup;

import android.content.Intent;
import android.os.Bundle;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.Logger;
import com.microsoft.aad.adal.PromptBehavior;

import adalauth.AuthContextFactory;

import app.account.setup.AccountSetupUtils;
import app.exchange.ExchangeConfig;
import app.oauth.OAuthHelperCache;

import logging.PimLog;

/**
 * This activity receives an intent for OAuth2 authentication.
 * It uses the ADAL library to acquire an access token.
 */
public class AdalOAuthActivity extends SetupBaseActivity {
    /**
     * Filled in onCreate from the intent and the provider configuration.
     */
    private String resource = null;
    private String emailAddress = null;
    private String authorityUrl = null;
    private String redirectUri = null;
    private String clientId = null;
    private String providerId = null;
    private AuthenticationContext authContext = null;

    /**
     * Handles the end of the call to AuthenticationContext.acquireToken.
     * Saves the result and finishes the activity.
     */
    class AuthCallback implements AuthenticationCallback<AuthenticationResult> {
        /**
         * Saves the result, null on failure, and turns off ADAL logging that startAuthentication
         * turned on.
         */
        private void finishWithResult(AuthenticationResult result) {
            OAuthHelperCache.getInstance(emailAddress, providerId).saveAuthResult(AdalOAuthActivity.this, result);
            Logger.getInstance().setAndroidLogEnabled(false);
            finish();
        }

        @Override
        public void onSuccess(AuthenticationResult result) {
            PimLog.info("OAuth", "ADAL authentication returned result %s", result.getStatus());

            // Return the tokens to the caller
            Intent out = new Intent();
            out.putExtra("accessToken", result.getAccessToken());
            out.putExtra("refreshToken", result.getRefreshToken());
            out.putExtra("providerId", providerId);
            // Result code 1 carries the tokens back. onError sets no result of its own.
            setResult(1, out);

            finishWithResult(result);
        }

        @Override
        public void onError(Exception e) {
            PimLog.errorWithThrowable("OAuth", e, "Authentication failed with exception");
            // Hands null to the token store for this account and provider.
            finishWithResult(null);
        }
    }

    /**
     * Send the intent that was received to the authentication context.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so ADAL can finish its interactive sign-in. authContext stays null
        // when onCreate ended early on missing config.
        if (authContext != null) {
            authContext.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Acquire the access token.
     */
    private void startAuthentication() {
        Logger.getInstance().setAndroidLogEnabled(true);

        // The context is created once and reused on later calls.
        if (authContext == null) {
            authContext = AuthContextFactory.create(this, authorityUrl, redirectUri);
        }

        // PromptBehavior.Always shows the sign-in prompt on every call, with emailAddress passed
        // as the login hint.
        authContext.acquireToken(this, resource, clientId, redirectUri, emailAddress, PromptBehavior.Always, null, new AuthCallback());
    }

    /**
     * Take the parameters passed into this intent and combine with those from the
     * configuration file to prepare the authentication context and kick off
     * the authentication process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PimLog.debug("OAuth", "AdalOAuthActivity: onCreate");

        // Store params from the intent that started this activity
        Intent i = this.getIntent();
        emailAddress = i.getStringExtra("email_address");
        providerId = i.getStringExtra("provider");


        // Load config and check for resource
        ExchangeConfig.AzureAppInfo config = AccountSetupUtils.getProviderSettings(this, providerId, emailAddress);
        if (config != null) {
            // The resource comes from the provider's extras; without it the config counts as
            // invalid below.
            resource = config.properties.get("adal_eas_resource");
        }

        // Check that all config options have been received
        boolean valid = (config != null) && (config.endpoint != null)
                && (config.clientId != null) &&  (resource != null);
        if (!valid) {
            PimLog.error("OAuth", "Can't find OAuth config for %s", providerId);
            // Result code 3 tells the caller that no usable configuration was found.
            setResult(3);
            finish();
            return;
        }

        authorityUrl = config.endpoint;
        redirectUri = config.redirectUri;
        clientId = config.clientId;
        PimLog.verbose("OAuth", "Endpoint: %s, Redirect: %s, ClientId: %s, Resource: %s, Login: %s",
                authorityUrl, redirectUri, clientId, resource, emailAddress);

        // All required information received, start the authentication process
        startAuthentication();
    }
}
