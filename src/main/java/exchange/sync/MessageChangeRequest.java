/*
 * An ItemChanges holding one field change, along with the MessageValue the change was built from.
 */
package exchange.sync;

import com.garrobex.message.service.MessageValue;

import exchange.ews.FieldChange;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;

/**
 * MessageChangeRequest is an extension of ItemChanges for message save.
 */
public class MessageChangeRequest extends ItemChanges {
    private final MessageValue messageValue;

    public MessageChangeRequest(ItemId itemId, FieldChange fc, MessageValue messageValue) {
        super(itemId, fc);
        this.messageValue = messageValue;
    }
}
