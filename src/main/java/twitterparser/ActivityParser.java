package twitterparser;

import android.content.Context;

import com.garrobex.message.service.MessageValue;

import org.json.JSONException;

import twitterapi.Response;
import twittermodel.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the tweets of the activity timeline into unread hub messages of the Twitter application,
 * keyed by the tweet id.
 */
public class ActivityParser {

    public List<MessageValue> parse(Context context, Response<List<Tweet>> response) throws JSONException {
        List<MessageValue> messages = new ArrayList<MessageValue>();
        for (Tweet tweet : response.data) {
            messages.add(TwitterMessages.create(tweet.getId(), tweet.getScreenName(), tweet.getText(),
                    tweet.getCreatedAt(), tweet.getId()));
        }
        return messages;
    }
}
