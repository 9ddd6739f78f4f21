/*
 * Stand-in for the Twitter kit (not served): where the Twitter API is. Its address is a setting,
 * the system property twitter.api.url (the tests point it at a loopback server).
 */
package com.twitter.sdk.android.core.internal;

public class TwitterApi {

    public String getBaseHostUrl() {
        return System.getProperty("twitter.api.url", "https://api.twitter.com");
    }
}
