/*
 * Runs an interactive MSAL sign-in during account setup. onCreate reads the email address and
 * provider from the intent and looks up the provider's Azure app settings; if any required value
 * is missing, it finishes with result code 3. Otherwise it clears cookies and the WebView cache
 * and calls acquireToken. AuthCallback handles the outcome: success sets result code 1 with the
 * provider id, while cancel and error finish without setting a result here. An invalid_scope error
 * can trigger a single retry that adds the consumer scope.
 */
package com.garrobex.email.account.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.account.setup.AccountSetupUtils;
import app.common.Logger2;
import app.exchange.ExchangeConfig;
import app.oauth.OAuthHelper;
import app.oauth.OAuthHelperCache;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity to acquire an OAuth token through MSAL for the configured provider. On success the
 * provider id is put into the Intent extras which are returned via the setResult.
 */
public class MsalOAuthActivity extends SetupBaseActivity {

    private static final String TAG = "OAuth";
    /**
     * Read from the provider's "adal_eas_resource" property; if it is absent, onCreate aborts
     * before any token request.
     */
    private String adalResource = null;
    private String emailAddress = null;
    private String endpoint = null;
    private String redirectUri = null;
    private String clientId = null;
    private String provider = null;
    private String scopes = null;
    private String consumer = null;
    /**
     * Created lazily by clearWebViewCache so that clearCache has an instance to call; it is not
     * attached to any layout here.
     */
    private WebView webView;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.verbose(TAG, "MsalOAuthActivity: onCreate");
        final Intent intent = getIntent();
        emailAddress = intent.getStringExtra("email_address");
        provider = intent.getStringExtra("provider");
        boolean configConsumer = intent.getBooleanExtra("eas_consumer", false);
        if (configConsumer) {
            Logger2.info(TAG, "Automatically configured EAS consumer account");
        }

        final ExchangeConfig.AzureAppInfo azureAppInfo =
                AccountSetupUtils.getProviderSettings(this, provider, emailAddress);
        if (azureAppInfo != null) {
            adalResource = azureAppInfo.properties.get("adal_eas_resource");
        }

        // Any of these four missing values ends the activity with code 3, so later steps can rely
        // on endpoint, clientId and adalResource being non-null; redirectUri, scopes and consumer
        // may still be null.
        if (azureAppInfo == null || azureAppInfo.endpoint == null || azureAppInfo.clientId == null || adalResource == null) {
            Logger2.error(TAG, "Can't find OAuth config for %s", provider);
            setResult(3);
            finish();
            return;
        }

        this.endpoint = azureAppInfo.endpoint;
        this.redirectUri = azureAppInfo.redirectUri;
        this.clientId = azureAppInfo.clientId;
        this.scopes = azureAppInfo.scope;
        this.consumer = azureAppInfo.properties.get("consumerScope");

        // Drops cookies and cached pages left in the app's WebView storage before the interactive
        // prompt opens.
        clearCookies();
        clearWebViewCache();

        Logger2.verbose(TAG, "Endpoint: %s, Redirect: %s, ClientId: %s, Resource: %s Scope: %s, Consumer: %s", endpoint, redirectUri,
                clientId, adalResource, scopes, consumer);

        // The consumer scope is requested up front only when the intent asked for an EAS consumer
        // account and the provider defines consumerScope; for example, eas_consumer true with no
        // consumerScope gives false, so only the main scope is requested.
        configConsumer = (configConsumer && consumer != null);
        acquireToken(configConsumer);
    }

    private void acquireToken(boolean configConsumer) {
        final ArrayList<String> scopeList = new ArrayList<String>();
        scopeList.add(scopes);
        if (configConsumer) {
            scopeList.add(consumer);
        }
        // Retry with the consumer scope if the first attempt fails with an invalid scope
        boolean tryConsumerWorkaround = (!configConsumer && consumer != null);
        Logger2.verbose(TAG,"acquireToken for scopes:"+scopeList);
        OAuthHelper.acquireTokenInteractive(MsalOAuthActivity.this, scopeList, emailAddress, new AuthCallback(tryConsumerWorkaround));
    }


    class AuthCallback implements AuthenticationCallback {

        boolean retryOnInvalidScope;

        public AuthCallback(boolean retryOnInvalidScope) {
            this.retryOnInvalidScope = retryOnInvalidScope;
        }

        private void finishWithResult(IAuthenticationResult result) {
            // Receives null on the cancel and error paths; cookies and cache are cleared again
            // after the prompt.
            OAuthHelperCache.getInstance(emailAddress, provider).saveAuthResult(MsalOAuthActivity.this, result);
            clearCookies();
            clearWebViewCache();
            finish();
        }

        @Override
        public void onCancel() {
            Logger2.error(TAG, "Authentication was cancelled");
            finishWithResult(null);
        }

        @Override
        public void onError(MsalException e) {
            Logger2.errorWithThrowable(TAG, e, "MSAL Client or Authentication failed with exception: "+e.getErrorCode());
            // Only an invalid_scope error on a retry-enabled attempt retries; other errors, or
            // invalid_scope on the retry itself, end the activity.
            if (retryOnInvalidScope && "invalid_scope".equals(e.getErrorCode())) {
                Logger2.info(TAG, "invalid_scope attempting workaround");
                acquireToken(true);
            } else {
                finishWithResult(null);
            }
        }

        @Override
        public void onSuccess(final IAuthenticationResult authResult) {
            Logger2.debug(TAG, "MsalOAuthActivity: onSuccess");
            Logger2.verbose(TAG, "Scopes: %s", Arrays.toString(authResult.getScope()));
            Logger2.verbose(TAG, "Account name: id:%s authority:%s providerId: %s", authResult.getAccount().getId(), authResult.getAccount().getAuthority(), provider);

            // Result code 1 marks success; the authentication result itself is saved through
            // OAuthHelperCache in finishWithResult.
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("accessToken", "unused");
            resultIntent.putExtra("refreshToken", "unavailable");
            resultIntent.putExtra("providerId", provider);

            setResult(1, resultIntent);
            finishWithResult(authResult);
        }
    }


    private void clearCookies() {
        Logger2.debug(TAG, "Clearing all cookies");
        final CookieManager cookieManager = CookieManager.getInstance();
        // flush writes the emptied cookie store to persistent storage.
        cookieManager.removeAllCookie();
        cookieManager.flush();
    }

    private void clearWebViewCache() {
        if (webView == null) {
            webView = new WebView(this);
        }
        Logger2.debug(TAG, "Clearing webview cache");
        // Passing true also deletes cached files on disk; the cache is shared by every WebView in
        // the app.
        webView.clearCache(true);
    }

    @Override
    protected void onDestroy() {
        // Clears the cache once more on teardown, creating a WebView if none exists yet, then
        // releases the reference.
        clearWebViewCache();
        webView = null;
        super.onDestroy();
    }
}
