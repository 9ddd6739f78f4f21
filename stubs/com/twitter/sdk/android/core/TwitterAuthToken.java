/*
 * Stand-in for the Twitter kit (not served): an OAuth 1.0a token and its secret. The newer login
 * screen reads them by the field names its obfuscated build gave them, i and j.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;
    public final String i;
    public final String j;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
        this.i = token;
        this.j = secret;
    }
}
