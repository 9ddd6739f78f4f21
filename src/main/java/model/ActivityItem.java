package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twittermodel.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a user's activity timeline as the API returns it: what happened ("mention", "reply",
 * "favorite", ...) and the tweets it happened to.
 */
public class ActivityItem {
    private final JSONObject json;

    public ActivityItem(JSONObject json) {
        this.json = json;
    }

    public String getAction() throws JSONException {
        return json.getString("action");
    }

    public List<Tweet> getTargets() throws JSONException {
        JSONArray targets = json.getJSONArray("targets");
        List<Tweet> tweets = new ArrayList<Tweet>();
        for (int i = 0; i < targets.length(); i++) {
            tweets.add(new Tweet(targets.getJSONObject(i)));
        }
        return tweets;
    }
}
