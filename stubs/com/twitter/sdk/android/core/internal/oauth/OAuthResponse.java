/*
 * Stand-in for the Twitter kit (not served): the answer to an OAuth 1.0a token request. The newer
 * login screen reads the fields by the names its obfuscated build gave them, c, i and j.
 */
package com.twitter.sdk.android.core.internal.oauth;

import com.twitter.sdk.android.core.TwitterAuthToken;

public class OAuthResponse {
    public final TwitterAuthToken authToken;
    public final String userName;
    public final long userId;
    public final TwitterAuthToken c;
    public final String i;
    public final long j;

    public OAuthResponse(TwitterAuthToken authToken, String userName, long userId) {
        this.authToken = authToken;
        this.userName = userName;
        this.userId = userId;
        this.c = authToken;
        this.i = userName;
        this.j = userId;
    }
}
