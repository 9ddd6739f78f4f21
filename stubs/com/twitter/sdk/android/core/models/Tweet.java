/*
 * Stand-in for the Twitter kit (not served): a tweet, as UserTimeline lists them.
 */
package com.twitter.sdk.android.core.models;

public class Tweet {
}
