/*
 * Holds what is gathered for one message's priority. The IdPair parent's first value serves as the
 * message time. The message, its conversation and the sender scoring record arrive through
 * separate setters, and isComplete reports whether all three are set. The reason keeps the NONE
 * status name until setMessage replaces it.
 */
package com.garrobex.priority.provider.data;

import com.garrobex.common.analytics.PriorityData;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageValue;

/**
 * Record of message priority-related data
 */
public class MessagePriorityData extends BaseScoring {
    private final IdPair parent;

    private MessageValue message;
    private ConversationValue conversation;
    private EmailSenderScoringValue senderScoring;

    private String messageKey;
    private String priorityReason = PriorityData.MessageStatus.NONE.name();

    MessagePriorityData(IdPair parent) {
        this.parent = parent;
    }

    ConversationValue getConversation() {
        return conversation;
    }

    public IdPair getParent() {
        return parent;
    }

    public long getTimeMillis() {
        return parent.getFirst();
    }

    boolean isComplete() {
        return message != null && conversation != null && senderScoring != null;
    }

    boolean hasActiveMessage() {
        // A message counts as active only when it is present and not yet seen.
        return message != null && !message.isSeen();
    }

    void setConversation(ConversationValue conversation) {
        this.conversation = conversation;
    }

    void setMessage(MessageValue message, String messageUri, String reason) {
        this.message = message;
        messageKey = messageUri;
        priorityReason = reason;
    }

    void setSenderScoring(EmailSenderScoringValue senderScoring) {
        this.senderScoring = senderScoring;
    }
}
