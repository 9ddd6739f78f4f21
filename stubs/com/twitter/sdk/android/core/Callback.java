/*
 * Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core), which no registry serves:
 * the callback of an asynchronous kit request. Own code, with only the members the program calls.
 */
package com.twitter.sdk.android.core;

import java.net.HttpURLConnection;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    /** The data and the response it came in, as one result. */
    public void success(T data, HttpURLConnection response) {
        success(new Result<>(data, response));
    }
}
