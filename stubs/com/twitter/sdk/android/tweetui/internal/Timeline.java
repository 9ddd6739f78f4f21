/*
 * Stand-in for the Twitter kit's tweet UI (com.twitter.sdk.android:tweet-ui, not served): a source
 * of items, newer and older than a given id, that UserTimeline implements.
 */
package com.twitter.sdk.android.tweetui.internal;

import com.twitter.sdk.android.core.Callback;

import java.util.List;

public interface Timeline<T> {

    void newer(Integer limit, Long sinceId, Callback<List<T>> callback);

    void older(Integer limit, Long maxId, Callback<List<T>> callback);
}
