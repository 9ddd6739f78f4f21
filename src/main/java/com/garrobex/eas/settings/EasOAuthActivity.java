/*
 * Obtains OAuth tokens for an email address through ADAL during account setup. onCreate looks up
 * the "azure" provider settings and ends with result code 3 if the endpoint, client id or resource
 * is missing. Otherwise it starts an interactive acquireToken. ADAL's UI reports back through
 * onActivityResult, which must reach the authentication context for a callback to fire.
 * AuthCallback saves the result, turns ADAL logging off again and closes the activity.
 */
package com.garrobex.eas.settings;

import android.content.Intent;
import android.os.Bundle;

import adalauth.AuthContextFactory;

import app.account.setup.AccountSetupUtils;
import app.exchange.ExchangeConfig;
import app.oauth.OAuthHelperCache;

import com.garrobex.common.utils.Logger2;
import com.garrobex.email.account.activity.setup.SetupBaseActivity;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.Logger;
import com.microsoft.aad.adal.PromptBehavior;

/**
 * This is an Activity responsible for integrating with ADAL.
 */
public class EasOAuthActivity extends SetupBaseActivity {
    private String mResource = null;
    private String emailAddress = null;
    private String endpoint = null;
    private String mRedirect = null;
    private String mClientId = null;

    /**
     * Built at most once per activity instance, and also used by onActivityResult.
     */
    private AuthenticationContext mAuthContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("BBExchange", "EasOauthActivity: onCreate");

        // Username is an email address
        emailAddress = getIntent().getStringExtra("email_address");

        String providerId = "azure";
        // emailAddress is null if the extra is absent and is passed on unchanged.
        ExchangeConfig.AzureAppInfo config = AccountSetupUtils.getProviderSettings(this, providerId, emailAddress);
        if (config != null) {
            mResource = config.properties.get("adal_eas_resource");
        }

        // The redirect URI is not checked here and may be null when acquireToken is called.
        if (config == null || config.endpoint == null || config.clientId == null || mResource == null) {
            Logger2.error("BBExchange", "Can't find OAuth config for %s", providerId);
            // Result code 3 tells the caller that no usable OAuth configuration was found.
            setResult(3);
            finish();
        } else {
            endpoint = config.endpoint;
            mRedirect = config.redirectUri;
            mClientId = config.clientId;
            Logger2.verbose("BBExchange", "Endpoint: %s, Redirect: %s, ClientId: %s, Resource: %s, Login: %s", endpoint, mRedirect, mClientId, mResource, emailAddress);
            // ADAL's Android logging stays on for the whole sign-in and is switched off in
            // handleResult.
            Logger.getInstance().setAndroidLogEnabled(true);
            if (null == mAuthContext) {
                mAuthContext = AuthContextFactory.create(this, endpoint, mRedirect);
            }

            // Always is the option that will popup a dialog instead of using cookies to auto sign-in
            mAuthContext.acquireToken(this, mResource, mClientId, mRedirect, emailAddress, PromptBehavior.Always,
                    null, new AuthCallback());
        }

    }

    /**
     * Passes the activity result on to ADAL's authentication context.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding is needed because ADAL finishes the token exchange inside its own
        // onActivityResult.
        super.onActivityResult(requestCode, resultCode, data);

        if (mAuthContext != null) {
            mAuthContext.onActivityResult(requestCode, resultCode, data);
        }
    }

    class AuthCallback implements AuthenticationCallback<AuthenticationResult> {
        private void handleResult(AuthenticationResult result) {
            // On the error path the result is null. With no setResult call, the caller gets the
            // default cancelled result.
            OAuthHelperCache.getAzureInstance(emailAddress).saveAuthResult(EasOAuthActivity.this, result);

            // Disable ADAL's Android logging again
            Logger.getInstance().setAndroidLogEnabled(false);

            finish();
        }

        @Override
        public void onSuccess(AuthenticationResult result) {
            Logger2.info("BBExchange", "Authentication returned result %s", result.getStatus());
            Intent intent = new Intent();
            intent.putExtra("accessToken", result.getAccessToken());
            intent.putExtra("refreshToken", result.getRefreshToken());
            intent.putExtra("providerId", "azure");
            // Result code 1 carries both tokens and the provider id back to the activity that
            // started this one.
            setResult(1, intent);
            handleResult(result);
        }

        @Override
        public void onError(Exception exc) {
            Logger2.error("BBExchange", exc, "Authentication failed with exception");
            // Passes null so the error path also resets logging and finishes the activity.
            handleResult(null);
        }
    }
}
