package com.garrobex.bbsis.service;

import com.garrobex.ddt.telemetry.util.StreamUtils;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.internal.TwitterApi;

import model.ActivityItem;

import org.json.JSONArray;
import org.json.JSONException;

import twitterapi.Response;
import twitterapi.ResponseCallback;
import twitterapi.ServiceException;
import twittermodel.DirectMessage;
import twittermodel.Tweet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches a Twitter account's direct messages and the tweets of its activity timeline that mention
 * or answer the user from the Twitter API, at the kit's TwitterApi address, with the session's access token.
 * Each request runs on a background thread and ends in exactly one callback: onSuccess with the
 * items, or onError for an HTTP error, a network error or a reply that is not the expected JSON.
 */
class FeedSyncer {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TwitterFeedSyncer");
        thread.setDaemon(true);
        return thread;
    });

    private final TwitterSession session;

    FeedSyncer(TwitterSession session) {
        this.session = session;
    }

    /**
     * With a cutoff, direct messages sent before it are left out; null takes all the server gives.
     */
    void fetchDirectMessages(final ResponseCallback<List<DirectMessage>> callback, final Long cutOffMs) {
        executor.execute(() -> {
            try {
                JSONArray items = get("/1.1/direct_messages.json?count=200&full_text=true");
                List<DirectMessage> messages = new ArrayList<DirectMessage>();
                for (int i = 0; i < items.length(); i++) {
                    DirectMessage message = new DirectMessage(items.getJSONObject(i));
                    if (cutOffMs == null || message.getCreatedAt() >= cutOffMs) {
                        messages.add(message);
                    }
                }
                callback.onSuccess(new Response<List<DirectMessage>>(messages));
            } catch (ServiceException e) {
                callback.onError(e);
            } catch (JSONException e) {
                callback.onError(new ServiceException("Bad direct messages reply: " + e.getMessage(), e));
            }
        });
    }

    void fetchActivities(final ResponseCallback<List<Tweet>> callback) {
        executor.execute(() -> {
            try {
                JSONArray items = get("/1.1/activity/about_me.json?count=200&include_entities=false");
                List<Tweet> tweets = new ArrayList<Tweet>();
                for (int i = 0; i < items.length(); i++) {
                    ActivityItem item = new ActivityItem(items.getJSONObject(i));
                    if ("mention".equals(item.getAction()) || "reply".equals(item.getAction())) {
                        tweets.addAll(item.getTargets());
                    }
                }
                callback.onSuccess(new Response<List<Tweet>>(tweets));
            } catch (ServiceException e) {
                callback.onError(e);
            } catch (JSONException e) {
                callback.onError(new ServiceException("Bad activity reply: " + e.getMessage(), e));
            }
        });
    }

    /**
     * A GET with the session's token; any status but 200 fails as "HTTP <status> <reason>".
     */
    private JSONArray get(String path) throws ServiceException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new TwitterApi().getBaseHostUrl() + path).openConnection();
            connection.setRequestProperty("Authorization",
                    "OAuth oauth_token=\"" + URLEncoder.encode(session.getAuthToken().token, "UTF-8") + "\"");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServiceException("HTTP " + status + " " + connection.getResponseMessage());
            }
            return new JSONArray(StreamUtils.readString(connection.getInputStream()));
        } catch (IOException e) {
            throw new ServiceException("Network error: " + e, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
