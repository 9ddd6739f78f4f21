package twitterparser;

import com.garrobex.message.service.MessageValue;

import social.MimeTypes;

/**
 * The hub message both parsers make of a Twitter item.
 */
final class TwitterMessages {

    /**
     * The item id is the message's unique key (sync1, sync4); items sharing a conversation id are
     * one conversation.
     */
    static MessageValue create(String id, String sender, String text, long createdAt, String conversationId) {
        MessageValue msg = new MessageValue();
        msg.sync1 = id;
        msg.sync4 = id;
        msg.remoteId = id;
        msg.sender = sender;
        msg.subject = text;
        msg.timestamp = createdAt;
        msg.creationTimestamp = System.currentTimeMillis();
        msg.conversationServerId = conversationId;
        msg.mimeType = MimeTypes.notificationMimeType("twitter");
        msg.conversationMimeType = MimeTypes.conversationMimeType("twitter");
        msg.setRead(false);
        return msg;
    }

    private TwitterMessages() {
    }
}
