package com.twitter.sdk.android.tweetui.internal;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

import java.util.List;

/**
 * {@link com.twitter.sdk.android.tweetui.internal.Timeline} implementation that retrieves
 * Tweets created by a specified user.
 */
public class UserTimeline implements Timeline<Tweet> {
    private final String screenName;
    private final StatusesService statusesService;

    /**
     * {@link com.twitter.sdk.android.tweetui.internal.UserTimeline} constructor.
     *
     * @param screenName     screen name to display Tweets for
     * @param statusesService endpoint for making user timeline requests
     */
    public UserTimeline(String screenName, StatusesService statusesService) {
        this.screenName = screenName;
        this.statusesService = statusesService;
    }

    /**
     * Provides Tweets from this timeline that are newer than the Tweet with the sinceId id.
     *
     * @param limit    maximum number of Tweets to return
     * @param sinceId  Tweet id to serve as lower bound
     * @param callback Callback to invoke when the request completes.
     */
    @Override
    public void newer(Integer limit, Long sinceId, Callback<List<Tweet>> callback) {
        userTimelineRequest(limit, sinceId, null, callback);
    }

    /**
     * Provides Tweets from this timeline that are older than the Tweet with the maxId id.
     *
     * @param limit    maximum number of Tweets to return
     * @param maxId    Tweet id to serve as upper bound
     * @param callback Callback to invoke when the request completes.
     */
    @Override
    public void older(Integer limit, Long maxId, Callback<List<Tweet>> callback) {
        userTimelineRequest(limit, null, maxId, callback);
    }

    /**
     * Shared by newer() and older(). Exactly one of sinceId and maxId is non-null, so each request
     * is bounded on one side only: newer passes only sinceId and older passes only maxId.
     */
    private void userTimelineRequest(Integer limit, Long sinceId, Long maxId,
            Callback<List<Tweet>> callback) {

        final Callback<List<Tweet>> wrappedCallback = getUserTimelineCallback(callback);

        // The literal flags and the trailing nulls are passed by position. Their order must match
        // the parameter list of StatusesService.userTimeline.
        statusesService.userTimeline(null, screenName, limit, sinceId, maxId, false, true,
                null, null, wrappedCallback);
    }

    /**
     * Adapts the service callback to the caller's two-argument success(data, response) by
     * unwrapping Result. A null callback stays null and is not wrapped.
     */
    private Callback<List<Tweet>> getUserTimelineCallback(
            final Callback<List<Tweet>> callback) {
        return callback == null ? null : new Callback<List<Tweet>>() {
            @Override
            public void success(Result<List<Tweet>> result) {
                callback.success(result.data, result.response);
            }

            @Override
            public void failure(TwitterException e) {
                // Failures are forwarded unchanged, so the caller sees the original
                // TwitterException.
                callback.failure(e);
            }
        };
    }
}
