package com.garrobex.bbsis.activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;
import com.twitter.sdk.android.core.internal.oauth.OAuthResponse;

import javax.net.ssl.SSLSocketFactory;

/**
 * The Twitter kit's OAuth 1.0a exchange as the login screen drives it: the authorize page sends
 * its verifier to the callback address that screen intercepts.
 */
public class OauthAuthenticator extends OAuth1aService {

    public OauthAuthenticator(TwitterCore twitterCore, SSLSocketFactory sslSocketFactory, TwitterApi api) {
        super(twitterCore, sslSocketFactory, api);
    }

    @Override
    protected String getCallbackUrl() {
        return "https://oauth-callback.example";
    }

    /** First phase: a request token, handed to the callback. */
    public void requestToken(Callback<OAuthResponse> callback) {
        requestTempToken(callback);
    }

    public String getAuthorizationUrl(TwitterAuthToken requestToken) {
        return getAuthorizeUrl(requestToken);
    }
}
