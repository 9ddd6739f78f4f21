package twittermodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A direct message as the API returns it. Fields are read on demand; a missing field throws
 * JSONException.
 */
public class DirectMessage {
    private final JSONObject json;

    public DirectMessage(JSONObject json) {
        this.json = json;
    }

    public String getId() throws JSONException {
        return json.getString("id_str");
    }

    public String getText() throws JSONException {
        return json.getString("text");
    }

    public String getSenderId() throws JSONException {
        return json.getString("sender_id_str");
    }

    public String getSenderScreenName() throws JSONException {
        return json.getString("sender_screen_name");
    }

    public long getCreatedAt() throws JSONException {
        return Tweet.parseDate(json.getString("created_at"));
    }
}
