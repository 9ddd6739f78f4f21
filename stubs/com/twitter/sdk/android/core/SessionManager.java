/*
 * Stand-in for the Twitter kit (not served): the signed-in sessions, kept in the application's
 * preferences by user id as the kit keeps them, so they outlive the process.
 */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class SessionManager {
    private static final String ACTIVE = "active_session";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences("com.twitter.sdk.android:session_store", Context.MODE_PRIVATE);
    }

    /** Keeps the session and makes it the active one. */
    public void setActiveSession(TwitterSession session) {
        prefs.edit().putString(Long.toString(session.getUserId()), toJson(session))
                .putString(ACTIVE, Long.toString(session.getUserId())).apply();
    }

    public TwitterSession getActiveSession() {
        String id = prefs.getString(ACTIVE, null);
        return id == null ? null : fromJson(prefs.getString(id, null));
    }

    /** Every kept session by user id. */
    public Map<Long, TwitterSession> getSessionMap() {
        Map<Long, TwitterSession> sessions = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!ACTIVE.equals(entry.getKey())) {
                TwitterSession session = fromJson((String) entry.getValue());
                if (session != null) {
                    sessions.put(session.getUserId(), session);
                }
            }
        }
        return sessions;
    }

    public void clearSession(long userId) {
        SharedPreferences.Editor editor = prefs.edit().remove(Long.toString(userId));
        if (Long.toString(userId).equals(prefs.getString(ACTIVE, null))) {
            editor.remove(ACTIVE);
        }
        editor.apply();
    }

    private static String toJson(TwitterSession session) {
        try {
            return new JSONObject().put("user_id", session.getUserId())
                    .put("user_name", session.getUserName())
                    .put("token", session.getAuthToken().token)
                    .put("secret", session.getAuthToken().secret).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TwitterSession fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new TwitterSession(new TwitterAuthToken(o.getString("token"), o.getString("secret")),
                    o.getLong("user_id"), o.getString("user_name"));
        } catch (JSONException e) {
            return null;
        }
    }
}
