package com.garrobex.bbsis.activity;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;
import com.twitter.sdk.android.core.internal.oauth.OAuthResponse;

import javax.net.ssl.SSLSocketFactory;

import lc.e_2;
import lc.v_2;
import mc.f_2;

/**
 * The Twitter kit's OAuth 1.0a exchange as the login screen drives it: the authorize page sends
 * its verifier to the callback address that screen intercepts.
 */
public class OauthAuthenticator extends OAuth1aService {

    public OauthAuthenticator(v_2 twitterCore, SSLSocketFactory sslSocketFactory, f_2 api) {
        super(twitterCore, sslSocketFactory, api);
    }

    @Override
    protected String getCallbackUrl() {
        return "https://oauth-callback.example";
    }

    /** First phase: a request token, handed to the callback. */
    public void requestToken(e_2<OAuthResponse> callback) {
        requestTempToken(callback);
    }

    public String getAuthorizationUrl(TwitterAuthToken requestToken) {
        return getAuthorizeUrl(requestToken);
    }
}
