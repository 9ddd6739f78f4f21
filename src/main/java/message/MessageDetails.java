/*
 * Builds a flat view of a stored message: subject, first body, formatted contact lists by type,
 * size, timestamp, and the raw sync3 string as extraData. Attachments are matched against a
 * pipe-separated list stored under __ATTACHMENTS__ in that string. An attachment whose content
 * type equals a listed entry is left out of attachments and uses up that entry, all other
 * attachments are kept, and entries left over end up in unmatchedAttachments.
 */
package message;

import android.text.TextUtils;

import app.account.setup.AttachmentUtils;
import app.common.ContentValueStore;
import app.eas.command.ContactListFormatter;
import app.sync3.Event;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MessageDetails extends Event {
    /**
     * The bar is escaped because a bare "|" in a regex matches the empty string and would split
     * the text between every character.
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\|");

    public String subject;
    public MessageBodyValue body;
    public String from;
    public String to;
    public String cc;
    public String replyTo;
    public List<MessageAttachmentValue> attachments;
    public long size;
    public long timestamp;
    public String extraData;
    public List<String> unmatchedAttachments;

    public MessageDetails(MessageValue entity) {
        super(entity.id, entity.remoteId, entity.getFolderId());

        subject = entity.subject;
        timestamp = entity.getSendState();
        extraData = entity.sync3;
        size = entity.getState();
        List<MessageBodyValue> bodies = entity.getBodies();
        // Only the first body is kept; a null or empty list leaves body null.
        if(bodies != null && !bodies.isEmpty()) {
            body = bodies.get(0);
        }
        cc = ContactListFormatter.formatContacts(entity.getContactsByType(4));
        from = ContactListFormatter.formatContacts(entity.getContactsByType(0));
        to = ContactListFormatter.formatContacts(entity.getContactsByType(2));
        replyTo = ContactListFormatter.formatContacts(entity.getContactsByType(3));

        resolveAttachments(entity.getAttachments());
    }

    /**
     * Example: for the stored list "a|b|a" and attachments with content types a and c, the a
     * attachment uses up the first "a" and is left out, c is kept, and [b, a] becomes
     * unmatchedAttachments. List.remove drops only the first equal entry, so duplicates are used
     * up one per attachment. Attachments with an empty content type are always kept, and with no
     * stored list every attachment is kept.
     */
    private void resolveAttachments(List<MessageAttachmentValue> items) {
        attachments = new ArrayList<MessageAttachmentValue>();
        unmatchedAttachments = new ArrayList<String>();

        ContentValueStore store = new ContentValueStore(extraData);
        String files = store.getValue("__ATTACHMENTS__");

        List<String> filenames = null;
        if(!TextUtils.isEmpty(files)) {
            String[] sep = SEPARATOR_PATTERN.split(files);
            filenames = new ArrayList<String>(Arrays.asList(sep));
        }

        if(filenames != null && filenames.size() > 0) {
            for(MessageAttachmentValue file : items) {
                String uri = null;
                if(!TextUtils.isEmpty(AttachmentUtils.getContentType(file))) {
                    for(String match : filenames) {
                        if(match.equals(AttachmentUtils.getContentType(file))) {
                            uri = match;
                            break;
                        }
                    }

                    if(uri != null) {
                        filenames.remove(uri);
                    } else {
                        attachments.add(file);
                    }
                } else {
                    attachments.add(file);
                }
            }
            unmatchedAttachments.addAll(filenames);
        } else {
            attachments.addAll(items);
        }
    }
}
