/*
 * Stand-in for the Twitter kit (not served): what a kit request gave, and the response it came in.
 */
package com.twitter.sdk.android.core;

import java.net.HttpURLConnection;

public class Result<T> {
    public final T data;
    public final HttpURLConnection response;

    public Result(T data, HttpURLConnection response) {
        this.data = data;
        this.response = response;
    }
}
