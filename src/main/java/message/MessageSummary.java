/*
 * Copies a stored message into public fields once, at construction: id and folder for the base
 * class, subject, first body, the attachment list, a size value and four formatted contact lists;
 * nothing is computed later.
 */
package message;

import app.eas.command.ContactListFormatter;
import app.sync3.Record2;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;

import java.util.List;

/**
 * Container for lightweight Message fields.
 */
public class MessageSummary extends Record2 {
    public String subject;
    public MessageBodyValue body;
    public String sender;
    public String recipient;
    public String ccList;
    public String bccList;
    public List<MessageAttachmentValue> attachments;
    public long size;

    public MessageSummary(MessageValue entity) {
        super(entity.id, entity.getFolderId());

        subject = entity.subject;
        List<MessageBodyValue> bodies = entity.getBodies();
        // Only the first body is kept; a null or empty list leaves body null.
        if(bodies != null && !bodies.isEmpty()) {
            body = bodies.get(0);
        }
        sender = ContactListFormatter.formatContacts(entity.getContactsByType(4));
        recipient = ContactListFormatter.formatContacts(entity.getContactsByType(0));
        ccList = ContactListFormatter.formatContacts(entity.getContactsByType(2));
        bccList = ContactListFormatter.formatContacts(entity.getContactsByType(3));
        // The list from getAttachments is used as returned, without the filename matching
        // MessageDetails performs.
        attachments = entity.getAttachments();
        size = entity.getSendState();
    }
}
