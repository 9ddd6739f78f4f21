package exchange;

import exchange.ews.FieldUri;

/**
 * The conversation properties an item can be asked for.
 */
public final class ConversationSchema {
    public static final FieldUri conversationId = new FieldUri("item:ConversationId");
    public static final FieldUri conversationTopic = new FieldUri("message:ConversationTopic");
    public static final FieldUri conversationFlag = new FieldUri("item:Flag");

    private ConversationSchema() {
    }
}
