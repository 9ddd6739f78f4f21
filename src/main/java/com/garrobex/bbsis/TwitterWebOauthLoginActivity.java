package com.garrobex.bbsis;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garrobex.bbsis.service.SocialMessageService;
import com.garrobex.common.utils.LogSanitizer;
import com.garrobex.message.service.AccountValue;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;
import com.twitter.sdk.android.core.internal.oauth.OAuthResponse;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.network.UrlUtils;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import accounts.AccountHelper;
import accounts.AccountLifecycle;

import app.galsarel.provider.MessageContract;

public class TwitterWebOauthLoginActivity extends Activity {

    /**
     * The request token received from the service, used to request the access
     * token.
     */
    TwitterAuthToken requestToken;

    /**
     * The OAuth service instance used to communicate with Twitter.
     */
    OAuth1aService oAuth1aService = null;

    /**
     * A {@link android.webkit.WebView} used to display content in the Activity.
     */
    private WebView webView;

    /**
     * The complete URL used to mark success/failure of the Twitter authorize
     * page.
     */
    String completeUrl = "twitter";
    private AccountValue pimAccount = null;
    private Uri intentUri;

    private static String TAG = "TWITTER WEB LOGIN";

    Account androidAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a webview, inject the webview into the current content view,
        // and initialize it.
        webView = new WebView(this);
        // The Twitter authorize page is shown in this view, so scripts are enabled for it.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Detect when the page has finished loading. This will be triggered
        // after the page gets redirected.
        WebViewClient weblient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "page finished loading");
            }
        };
        // This client only logs; loadAuthorizationPage installs the one that catches the callback.
        webView.setWebViewClient(weblient);

        // Mute webkit messages
        WebChromeClient webchrome = new WebChromeClient() {
            // Returning true marks the console message as handled, so it is not passed on for
            // default logging.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG, "chromium debug message suppressed for user privacy");
                return true;
            }
        };
        webView.setWebChromeClient(webchrome);

        // Placeholder shown until the request token arrives and the authorize page replaces it.
        webView.loadData("<html><body>Contacting Twitter...</body></html>", "text/html", null);

        // Must run before findAccountForToken below, which reads the stored sessions.
        AccountLifecycle.initialize(getApplicationContext());

        /* Get the intent used to launch the activity. */
        Intent intent = getIntent();

        if (intent == null) {
            Log.d(TAG, "Unable to retrieve Intent");
            finish();
            return;
        }
        intentUri = intent.getData();
        // 0 is the default when the extra is missing, so an id of 0 is treated as absent.
        long pimAccountId = intent.getLongExtra("PIMAccount", 0);
        if (pimAccountId == 0) {
            Log.d(TAG, "Unable to retrieve PIM account ID from intent");
            finish();
            return;
        }
        Log.d(TAG, "PIMAccountId=" + pimAccountId);

        // Find the PIM account by id
        pimAccount = AccountValue.load(getApplicationContext(), pimAccountId);

        if (pimAccount == null) {
            Log.d(TAG, "Unable to retrieve PIM account using account id " + pimAccountId);
            finish();
            return;
        }

        androidAccount = AccountHelper.getAccountByPimAccount(getApplicationContext(), pimAccount);
        if (androidAccount == null) {
            Log.d(TAG, "Unable to retrieve android account using PIM account "
                    + pimAccount.id);
            finish();
            return;
        }
        Log.d(TAG, "requestedAccount=" + LogSanitizer.sanitize(androidAccount.name));

        // check if user needs to just resync or is in the process of logging in
        TwitterSession twitterSession = AccountLifecycle.findAccountForToken(this, androidAccount.name);
        // An existing session skips OAuth: the account gets the same state value as after a fresh
        // login, its login message is removed, and a sync is started.
        if (twitterSession != null) {
            Log.d(TAG, "twitterSession=" + LogSanitizer.sanitize(twitterSession.getUserName()) + " already logged in, make active and restart and trigger sync.");
            Toast.makeText(this, "Already logged in on this account, triggering sync", Toast.LENGTH_LONG).show();
            AccountHelper.requestSync(getApplicationContext(), pimAccount.id, 2);
            // Remove any pending login message for this account
            Uri loginMessageUri = findLoginMessageUri(pimAccount);
            if (loginMessageUri != null) {
                deleteLoginMessage(loginMessageUri);
            }
            finish();
            return;
        }
        // We are logged out, so create an oAuth1aService
        TwitterCore ct = TwitterCore.getInstance();
        oAuth1aService = new OAuth1aService(ct,
                ct.getSSLSocketFactory(),
                new TwitterApi());

        // requestTempToken gets a request token from Twitter and then loads the
        // first page in the authorization flow in a web view.
        oAuth1aService.requestTempToken(newRequestTempTokenCallback());
    }

    private void startTwitterLogin() {
        TwitterCore ct = TwitterCore.getInstance();
        oAuth1aService = new OAuth1aService(ct,
                ct.getSSLSocketFactory(),
                new TwitterApi());

        // requestTempToken gets a request token from Twitter and then loads the
        // first page in the authorization flow in a web view.
        oAuth1aService.requestTempToken(newRequestTempTokenCallback());
    }

    Callback<OAuthResponse> newRequestTempTokenCallback() {
        return new Callback<OAuthResponse>() {
            @Override
            public void success(Result<OAuthResponse> result) {
                // Must be kept in the field: handleWebViewSuccess later sends this same request
                // token with the verifier to get the access token.
                requestToken = result.data.authToken;
                String authorizeUrl = oAuth1aService.getAuthorizeUrl(requestToken);

                Log.d(TAG, LogSanitizer.sanitize(androidAccount.toString()));

                // Ask for a fresh login with the requested account's screen name
                if (authorizeUrl != null && (androidAccount.name != null)) {
                    // Only added when both parts are non-null; the "&" prefix extends the query
                    // string already on the authorize URL.
                    authorizeUrl = authorizeUrl.concat("&force_login=true&screen_name=").concat(
                            androidAccount.name);
                }

                Log.d("Twitter", "Redirecting user to web view to complete authorization flow");
                loadAuthorizationPage(authorizeUrl);
            }

            @Override
            public void failure(TwitterException error) {
                Fabric.getLogger().e("Twitter", "Failed to get request token", error);
                logError(1, new TwitterAuthException("Failed to get request token"));
            }
        };
    }

    /**
     * Relies on oAuth1aService and requestToken having been set by the request-token success
     * callback.
     */
    private void handleWebViewSuccess(Bundle bundle) {
        Fabric.getLogger().d("Twitter", "OAuth web view completed successfully");

        if (bundle != null) {
            // Read the verifier from the callback URL parameters
            String verifier = bundle.getString("oauth_verifier");

            if (verifier != null) {
                Fabric.getLogger().d("Twitter", "Converting the request token to an access token.");

                // Convert the request token to an access token. (async call)
                oAuth1aService.requestAccessToken(newRequestAccessTokenCallback(), requestToken,
                        verifier);
                return;
            }
        }

        // Failed, bundle or verifier was missing
        Fabric.getLogger().e("Twitter", "Failed to get authorization, bundle incomplete " + bundle,
                null);

        logError(1, new TwitterAuthException("Failed to get authorization, bundle incomplete"));
        finish();
    }

    Callback<OAuthResponse> newRequestAccessTokenCallback() {
        return new Callback<OAuthResponse>() {
            @Override
            public void success(Result<OAuthResponse> authResult) {
                OAuthResponse authResponse = authResult.data;
                TwitterAuthToken authToken = new TwitterAuthToken(authResponse.authToken.token,
                        authResponse.authToken.secret);
                TwitterSession newTwitterSession = new TwitterSession(authToken,
                        authResponse.userId,
                        authResponse.userName);

                // Store session
                TwitterCore.getInstance().getSessionManager().setActiveSession(newTwitterSession);

                Log.d(TAG, "newTwitterSession=" + LogSanitizer.sanitize(newTwitterSession.getUserName()));
                Log.d(TAG, "requestedAccount.name=" + LogSanitizer.sanitize(androidAccount.name));

                // This is a case-sensitive exact comparison; any difference in case sends the flow
                // to the other-account branch.
                if (newTwitterSession.getUserName().equals(androidAccount.name)) {
                    // Using the account that was requested
                    Log.d(TAG, "Matched! Create and trigger sync for requestedAccount.name="
                            + LogSanitizer.sanitize(androidAccount.name));
                    // Delete login message
                    deleteLoginMessage(intentUri);
                    AccountHelper.requestSync(getApplicationContext(), pimAccount.id, 2);
                } else {
                    // Pick whichever account the user chose instead
                    AccountValue sessionPimAccount = AccountHelper.findAccountByName(getApplicationContext(),
                            newTwitterSession.getUserName());
                    // When no "twitter" PIM account has this screen name, nothing is synced and
                    // the activity just finishes.
                    if (sessionPimAccount != null) {
                        Log.d(TAG, "pimAccount=" + LogSanitizer.sanitize(sessionPimAccount.name));
                        Uri loginMessageUri = findLoginMessageUri(sessionPimAccount);
                        if (loginMessageUri != null) {
                            deleteLoginMessage(loginMessageUri);
                        }
                        Account account = AccountHelper.getAccountByPimAccount(getApplicationContext(), sessionPimAccount);
                        // PimAccount may exist without an account record, in
                        // which case getAccountByPimAccount will return null.
                        if (account != null) {
                            Log.d(TAG, "account=" + LogSanitizer.sanitize(account.name));
                            AccountHelper.requestSync(getApplicationContext(), sessionPimAccount.id, 2);
                            Log.d(TAG, "Create and trigger sync for account=" + LogSanitizer.sanitize(account.name));
                        }
                    }
                }
                finish();
            }

            @Override
            public void failure(TwitterException error) {
                Fabric.getLogger().e("Twitter", "Failed to get access token", error);
                logError(1, new TwitterAuthException("Failed to get access token"));
                finish();
            }
        };
    }

    private void loadAuthorizationPage(final String authorizationUrl) {

        // Listen to page finished and url loading events
        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Intercept the callback URL and pass its query parameters on
                if (url.startsWith(completeUrl)) {
                    TreeMap<String, String> parameters = UrlUtils.getQueryParams(URI.create(url),
                            false);
                    // Every query parameter is copied as a string, so handleWebViewSuccess can
                    // read "oauth_verifier" by key; an empty map gives an empty bundle and ends in
                    // the failure path.
                    Bundle bundle = new Bundle(parameters.size());
                    for (Map.Entry<String, String> p : parameters.entrySet()) {
                        bundle.putString(p.getKey(), p.getValue());
                    }
                    handleWebViewSuccess(bundle);
                    // Returning true stops the WebView from loading the intercepted URL itself;
                    // the verifier is handled in code instead.
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        };
        webView.setWebViewClient(webClient);
        webView.loadUrl(authorizationUrl);
    }

    /**
     * Only the exception message is logged; status is not used.
     */
    static void logError(int status, Exception e) {
        Log.e(TAG, e.getMessage());
    }

    private Uri findLoginMessageUri(AccountValue pimAccount) {
        Uri imLoginMessageUri = null;

        // Look up the login message stored for this account
        String[] projection = new String[] {"entity_uri"};
        String selection = "account_id = ? AND mime_type = ?";
        // Rows must match both this account's id and the Twitter login mime type.
        String[] selectionArgs = new String[] {Long.toString(pimAccount.id), "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.login"};
        Cursor mCursor = getApplicationContext().getContentResolver().query(MessageContract.MessageTable.CONTENT_URI,
                projection, selection, selectionArgs, null);

        if (mCursor == null) {
            Log.d(TAG, "mCursor is null");
        } else if (mCursor.getCount() < 1) {
            Log.d(TAG, "mCursor count is < 1");
            mCursor.close();
        } else {
            Log.d(TAG, "mCursor.getCount()=" + mCursor.getCount());
            // With several matching rows, the URI of the last row is the one returned.
            while (mCursor.moveToNext()) {
                imLoginMessageUri = Uri.parse(mCursor.getString(mCursor
                        .getColumnIndex("entity_uri")));
                if (imLoginMessageUri == null) {
                    Log.d(TAG, "loginMessageUri is null");
                } else {
                    Log.d(TAG, "loginMessageUri=" + imLoginMessageUri);
                }
            }
            mCursor.close();
        }
        // Null when the query returns no cursor or no rows.
        return imLoginMessageUri;
    }

    private void deleteLoginMessage(Uri loginMessageUri) {
        // A null URI is ignored; the delete runs asynchronously in SocialMessageService.
        if (loginMessageUri != null) {
            // Ask the message service to delete the login message
            Intent deleteLoginMessageIntent = new Intent();
            deleteLoginMessageIntent.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");
            deleteLoginMessageIntent.setClass(getApplicationContext(), SocialMessageService.class);
            deleteLoginMessageIntent.setData(loginMessageUri);
            getApplicationContext().startService(deleteLoginMessageIntent);
        }
    }

    /**
     * Sets the result before finishing so the caller receives it.
     */
    public void onComplete(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
