/*
 * Signs a configured PIM account into Twitter through a web OAuth flow, then triggers sync for it.
 * onCreate loads the account from the launching intent; if a token for it already exists, it only
 * syncs and removes the login message. Otherwise startOauthFlow asks for a request token, and the
 * request-token callback stores authToken and loads the authorization page in the WebView. The
 * WebView client intercepts the callback URL, turns its query into a Bundle and passes it to
 * handleOauthCallback, which exchanges authToken and the verifier for an access token. The
 * access-token callback activates the session, clears the login message, requests sync, notifies
 * account listeners and finishes.
 */
package com.garrobex.bbsis.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.bbsis.service.NotificationTrayService;
import com.garrobex.message.service.AccountValue;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.network.UrlUtils;
import com.twitter.sdk.android.core.internal.oauth.OAuthResponse;

import logging.PimLog;

import permission.PermissionChecker;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import accounts.AccountHelper;
import accounts.AccountLifecycle;

import app.galsarel.provider.MessageContract;

public class TwitterWebOauthLoginActivity extends Activity {
    private static final String LOG_TAG = "BBSocial";

    private static final String TWITTER_OAUTH_PARAM_FORCE_LOGIN = "force_login";
    private static final String TWITTER_OAUTH_PARAM_SCREEN_NAME = "screen_name";

    private Uri messageUri;
    private WebView webView;
    /**
     * Created in startOauthFlow and used by the request-token callback and by handleOauthCallback,
     * so both of those must run after it.
     */
    private OauthAuthenticator authenticator = null;
    /**
     * Request token saved by the request-token callback; handleOauthCallback sends it with the
     * verifier, so a callback URL only leads anywhere after that success.
     */
    private TwitterAuthToken authToken;
    private AccountValue account = null; // account the user is configuring

    private void deleteLoginMessage(Uri messageUri) {

        // Callers may pass the result of findLoginMessageUri, which is null when no login message
        // exists.
        if (messageUri == null) {
            PimLog.warning(LOG_TAG, "Unable to delete null oauth login message");
            return;
        }

        // Both flags are added as query parameters with the value true on the URI passed to the
        // provider's delete.
        messageUri = messageUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("user_action", "true").build();
        PimLog.debug(LOG_TAG, "Delete oauth twitter login message uri=%s", messageUri);
        getApplicationContext().getContentResolver().delete(messageUri, null, null);
    }

    private Uri findLoginMessageUri(AccountValue accountValue) {
        Uri uri = null;
        // Looks up the login message by account id and the Twitter login mime type, and returns
        // the entity_uri of the first match, or null when the cursor is null or empty.
        Cursor cursor = getApplicationContext().getContentResolver().query(MessageContract.MessageTable.CONTENT_URI, new String[]{
                "entity_uri"
        }, "account_id = ? AND mime_type = ?", new String[]{
                Long.toString(accountValue.id), "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.login"
        }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = Uri.parse(cursor.getString(cursor.getColumnIndex("entity_uri")));
                }
            } finally {
                cursor.close();
            }
        }
        return uri;
    }

    private void handleOauthCallback(Bundle intentExtras) {
        boolean fail = true;
        if (intentExtras != null) {
            // If the bundle came from the oauth-callback link
            String verifier = intentExtras.getString("oauth_verifier");
            // If there is no bundle or no oauth_verifier, the fail path logs an error and ends the
            // activity.
            if (verifier != null) {
                // Second Phase of OAuth: authorization of token
                authenticator.requestAccessToken(createAccessTokenCallback(), authToken, verifier);
                fail = false;
            }
        }
        if (fail) {
            PimLog.error(LOG_TAG, "Failed to get authorization, bundle incomplete");
            finish();
        }
    }

    private void setupWebView() {
        // Creates and attaches WebView
        webView = new WebView(this);
        // Enables JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // Sets the client
        WebViewClient webViewClient = new WebViewClient();
        webView.setWebViewClient(webViewClient);
        // Sets to capture chromium messages
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cMsg) {
                PimLog.verbose(LOG_TAG, "chromium debug message suppressed for user privacy");
                // Returning true marks the console message as handled, so WebView does not log
                // page console output itself.
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        String mainPage = "<html><body>Contacting Twitter...</body></html>";
        webView.loadData(mainPage, "text/html", null);
    }

    private Callback<OAuthResponse> createAccessTokenCallback() {
        return new Callback<OAuthResponse>() {
            @Override
            public void success(Result<OAuthResponse> oresult) {
                PimLog.info(LOG_TAG, "Twitter oauth login success");
                OAuthResponse res = oresult.data;
                TwitterSession session = new TwitterSession(
                        new TwitterAuthToken(res.authToken.token, res.authToken.secret),
                        res.userId, res.userName);
                // Makes this session the active one in TwitterCore's session manager before the
                // account checks below.
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                // When the session's user name differs from the configured account's name, the login
                // message and sync go to the account found under that user name instead.
                if (session.getUserName().equals(account.name)) {
                    deleteLoginMessage(messageUri);
                    AccountHelper.requestSync(getApplicationContext(), account.id, 2);
                    AccountLifecycle.notifyAccountChanged(TwitterWebOauthLoginActivity.this, account);
                    AccountLifecycle.notifyAccountUpdated(getApplicationContext(), account);
                } else {
                    PimLog.info(LOG_TAG, "User may have switched accounts during login/auth procedure");
                    // Looks up the PIM account whose name matches the Twitter user who actually
                    // signed in; if there is none, only a warning is logged.
                    AccountValue pimAcct = AccountHelper.findAccountByName(getApplicationContext(), session.getUserName());
                    if (pimAcct != null) {
                        Uri uri = findLoginMessageUri(pimAcct);
                        deleteLoginMessage(uri);
                        PimLog.debug(LOG_TAG, "Trigger sync for account %d", pimAcct.id);
                        AccountHelper.requestSync(getApplicationContext(), pimAcct.id, 2);
                        AccountLifecycle.notifyAccountChanged(getApplicationContext(), pimAcct);
                        AccountLifecycle.notifyAccountUpdated(getApplicationContext(), pimAcct);
                    } else {
                        PimLog.warning(LOG_TAG, "Unable to get pim account");
                    }
                }
                // Both branches reach this point, so the activity closes whether or not a matching
                // account was found.
                finish();
            }

            @Override
            public void failure(TwitterException exception) {
                PimLog.warningWithThrowable(LOG_TAG, exception, "Twitter oauth login failure");
                // On failure the activity finishes without deleting the login message, so that
                // message is left in place.
                finish();
            }
        };
    }

    private Callback<OAuthResponse> createRequestTokenCallback() {
        return new Callback<OAuthResponse>() {
            @Override
            public void success(Result<OAuthResponse> result) {
                authToken = result.data.authToken;
                String authUrl = authenticator.getAuthorizationUrl(authToken);
                // Appending force_login and screen_name parameters
                if (authUrl != null && account.name != null) {
                    authUrl = authUrl.concat("&").concat(TWITTER_OAUTH_PARAM_FORCE_LOGIN).concat("=true");
                    authUrl = authUrl.concat("&").concat(TWITTER_OAUTH_PARAM_SCREEN_NAME).concat("=").concat(account.name);
                }
                loadAuthorizationPage(authUrl);
            }

            @Override
            public void failure(TwitterException exception) {
                PimLog.errorWithThrowable(LOG_TAG, exception, "Failed to get request token");
            }
        };
    }

    private void startOauthFlow() {
        TwitterCore twitterCore = TwitterCore.getInstance();
        authenticator = new OauthAuthenticator(twitterCore, twitterCore.getSSLSocketFactory(),
                new TwitterApi());
        authenticator.requestToken(createRequestTokenCallback());
    }

    private void loadAuthorizationPage(String authUrl) {
        final WebViewClient authWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL that does not start with the callback prefix loads normally in the
                // WebView.
                if (!url.startsWith("https://oauth-callback.example")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // passes query from SISU to handleOauthCallback
                TreeMap<String, String> params = UrlUtils
                        .getQueryParams(URI.create(url), false);
                Bundle bundle = new Bundle(params.size());
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                handleOauthCallback(bundle);
                // Returning true stops the WebView from loading the callback URL itself.
                return true;
            }

        };
        // Replaces the placeholder client set in setupWebView, so only pages loaded from here on
        // are checked for the callback.
        webView.setWebViewClient(authWebViewClient);
        webView.loadUrl(authUrl);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ensure the app can set up its resources.
        if (!PermissionChecker.hasEssentialPermissions(this)) {
            PimLog.error(LOG_TAG, "BBCI essential permissions are not granted, finishing activity");
            finish();
            return;
        }
        setupWebView();
        // Suppress Twitter notification tray
        NotificationTrayService.cancelTrayNotifications("com.twitter.android");
        // Initializes PIM Account Lifecycle Manager
        AccountLifecycle.initialize(getApplicationContext());

        Intent launchIntent = getIntent();
        if (launchIntent == null) {
            finish();
            return;
        }
        messageUri = launchIntent.getData();

        // A missing extra reads as 0, so an account id of 0 is treated as absent.
        long accountId = launchIntent.getLongExtra("PIMAccount", 0);
        if (accountId == 0) {
            PimLog.warning(LOG_TAG, "Unable to retrieve account from intent");
            finish();
            return;
        }
        account = AccountValue.load(getApplicationContext(), accountId);
        if (account == null) {
            PimLog.warning(LOG_TAG, "Unable to retrieve account, id:%d", accountId);
            finish();
            return;
        }
        // When this holds, the OAuth flow is skipped entirely and the activity finishes at once.
        if (AccountLifecycle.findAccountForToken(this, account.name) != null) {
            // Account already known: start sync and remove the login message
            AccountHelper.requestSync(getApplicationContext(), account.id, 2);
            Uri uri = findLoginMessageUri(account);
            // deleteLoginMessage also accepts null, but checking here avoids its warning when no
            // message exists.
            if (uri != null) {
                deleteLoginMessage(uri);
            }
            AccountLifecycle.notifyAccountChanged(getApplicationContext(), account);
            finish();
            return;
        }
        // Only reached when the account loaded and had no known token; the activity then stays
        // open until one of the callbacks finishes it.
        startOauthFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up cached cookie
        CookieManager cookiemgr = CookieManager.getInstance();
        if (cookiemgr != null) {
            // Removes every cookie the WebView holds and flushes the change to storage, so the
            // next login starts without the previous Twitter web session.
            cookiemgr.removeAllCookie();
            cookiemgr.flush();
        }
    }
}
