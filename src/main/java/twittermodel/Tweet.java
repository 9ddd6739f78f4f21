package twittermodel;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A tweet as the API returns it. Fields are read on demand; a missing field throws JSONException.
 */
public class Tweet {
    private final JSONObject json;

    public Tweet(JSONObject json) {
        this.json = json;
    }

    public String getId() throws JSONException {
        return json.getString("id_str");
    }

    /**
     * The untruncated text when the reply has it, else the plain text.
     */
    public String getText() throws JSONException {
        return json.has("full_text") ? json.getString("full_text") : json.getString("text");
    }

    public String getScreenName() throws JSONException {
        return json.getJSONObject("user").getString("screen_name");
    }

    public String getInReplyToStatusId() {
        return json.isNull("in_reply_to_status_id_str") ? null : json.optString("in_reply_to_status_id_str", null);
    }

    public long getCreatedAt() throws JSONException {
        return parseDate(json.getString("created_at"));
    }

    /**
     * The API's date form, e.g. "Wed Aug 27 13:08:45 +0000 2008", in milliseconds.
     */
    static long parseDate(String createdAt) throws JSONException {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(createdAt).getTime();
        } catch (ParseException e) {
            throw new JSONException("Bad created_at: " + createdAt);
        }
    }
}
