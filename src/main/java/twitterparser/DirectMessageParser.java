package twitterparser;

import android.content.Context;

import com.garrobex.message.service.MessageValue;

import org.json.JSONException;

import twitterapi.Response;
import twittermodel.DirectMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns direct messages into unread hub messages of the account, one conversation per sender.
 */
public class DirectMessageParser {
    private final long accountId;

    public DirectMessageParser(Context context, long accountId) {
        this.accountId = accountId;
    }

    public List<MessageValue> parse(Response<List<DirectMessage>> response) throws JSONException {
        List<MessageValue> messages = new ArrayList<MessageValue>();
        for (DirectMessage dm : response.data) {
            MessageValue msg = TwitterMessages.create(dm.getId(), dm.getSenderScreenName(), dm.getText(),
                    dm.getCreatedAt(), dm.getSenderId());
            msg.setAccountId(accountId);
            messages.add(msg);
        }
        return messages;
    }
}
