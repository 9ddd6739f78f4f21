package fill;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.message.service.MessageValue;

import java.util.Date;

import app.account.setup.MessageContactConverter;

/**
 * Copies the headers of a message read from a mail store into the local message: account and
 * folder, server id, subject, date, sender and the From, To, Cc and Bcc contacts.
 */
public final class MessageFiller {

    private MessageFiller() {
    }

    public static void fill(MessageValue message, Message remoteMessage, long accountId,
            Long folderId, int folderType, int fillType) throws MessagingException {
        if (remoteMessage == null) {
            throw new MessagingException("No message to fill from");
        }
        message.setAccountId(accountId);
        message.setFolderId(folderId, folderType);
        if (remoteMessage.getServerId() != null) {
            message.setRemoteId(remoteMessage.getServerId());
        }
        String subject = remoteMessage.getSubject();
        message.subject = subject == null ? "" : subject;
        Date sent = remoteMessage.getSentDate();
        if (sent != null) {
            message.timestamp = sent.getTime();
        }
        EmailAddressParser[] from = remoteMessage.getRecipients("From");
        if (from.length > 0) {
            message.sender = from[0].getDisplayName() != null ? from[0].getDisplayName() : from[0].getAddress();
            message.senderAddress = from[0].getAddress();
        }
        message.addContacts(MessageContactConverter.toContactValues(from, 1, accountId));
        message.addContacts(MessageContactConverter.toContactValues(remoteMessage.getRecipients("To"), 0, accountId));
        message.addContacts(MessageContactConverter.toContactValues(remoteMessage.getRecipients("Cc"), 2, accountId));
        message.addContacts(MessageContactConverter.toContactValues(remoteMessage.getRecipients("Bcc"), 3, accountId));
    }
}
