/*
 * Stand-in for the Twitter kit (not served): a failed sign-in step.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthException extends TwitterException {

    public TwitterAuthException(String message) {
        super(message);
    }
}
