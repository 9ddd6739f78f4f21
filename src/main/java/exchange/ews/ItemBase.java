package exchange.ews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import xml.XmlReader;

/**
 * A mail message and the meeting messages and responses built on it: its people, read and flag
 * state, conversation, dates, preview and attachments.
 */
public class ItemBase extends EwsContact {
    // No initializers: the superclass constructor reads the fields in, and initializers would
    // run after it and wipe them.
    private EmailAddress from;
    private EmailAddress sender;
    private List<EmailAddress> replyTo;
    private List<EmailAddress> toRecipients;
    private List<EmailAddress> ccRecipients;
    private List<EmailAddress> bccRecipients;
    private boolean read;
    private boolean draft;
    private boolean fromMe;
    private boolean readReceiptRequested;
    private Flag flag;
    private ItemId conversationId;
    private Date dateTimeReceived;
    private Date dateTimeCreated;
    private String preview;
    private Importance importance;

    public ItemBase() {
    }

    protected ItemBase(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("From".equals(name) || "Sender".equals(name)) {
            List<EmailAddress> mailbox = readMailboxes(reader, name);
            EmailAddress address = mailbox.isEmpty() ? null : mailbox.get(0);
            if ("From".equals(name)) {
                from = address;
            } else {
                sender = address;
            }
        } else if ("ReplyTo".equals(name)) {
            replyTo = readMailboxes(reader, name);
        } else if ("ToRecipients".equals(name)) {
            toRecipients = readMailboxes(reader, name);
        } else if ("CcRecipients".equals(name)) {
            ccRecipients = readMailboxes(reader, name);
        } else if ("BccRecipients".equals(name)) {
            bccRecipients = readMailboxes(reader, name);
        } else if ("IsRead".equals(name)) {
            read = Boolean.parseBoolean(reader.getElementText());
        } else if ("IsDraft".equals(name)) {
            draft = Boolean.parseBoolean(reader.getElementText());
        } else if ("IsFromMe".equals(name)) {
            fromMe = Boolean.parseBoolean(reader.getElementText());
        } else if ("IsReadReceiptRequested".equals(name)) {
            readReceiptRequested = Boolean.parseBoolean(reader.getElementText());
        } else if ("Flag".equals(name)) {
            FlagStatus status = FlagStatus.NONE;
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "FlagStatus".equals(reader.getLocalName())) {
                    String value = reader.getElementText();
                    status = "Flagged".equals(value) ? FlagStatus.MARKED
                            : "Complete".equals(value) ? FlagStatus.COMPLETE : FlagStatus.NONE;
                }
                reader.next();
            }
            flag = new Flag(status);
        } else if ("ConversationId".equals(name)) {
            conversationId = new ItemId(reader, name);
        } else if ("DateTimeReceived".equals(name)) {
            dateTimeReceived = XmlUtils.parseDate(reader.getElementText());
        } else if ("DateTimeCreated".equals(name)) {
            dateTimeCreated = XmlUtils.parseDate(reader.getElementText());
        } else if ("Preview".equals(name)) {
            preview = reader.getElementText();
        } else if ("Importance".equals(name)) {
            importance = Importance.valueOf(reader.getElementText().toUpperCase(Locale.ROOT));
        } else {
            super.readField(reader, name);
        }
    }

    /**
     * Reads the Mailbox entries of a people element such as ToRecipients.
     */
    private static List<EmailAddress> readMailboxes(XmlReader reader, String name) {
        List<EmailAddress> result = new ArrayList<EmailAddress>();
        reader.next();
        while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
            if (reader.isStartElement() && "Mailbox".equals(reader.getLocalName())) {
                result.add(new EmailAddress(reader, "Mailbox"));
            }
            reader.next();
        }
        return result;
    }

    private static List<EmailAddress> orEmpty(List<EmailAddress> list) {
        return list != null ? list : new ArrayList<EmailAddress>();
    }

    public EmailAddress getFrom() {
        return from;
    }

    public EmailAddress getSender() {
        return sender;
    }

    public List<EmailAddress> getReplyTo() {
        return orEmpty(replyTo);
    }

    public List<EmailAddress> getToRecipients() {
        return orEmpty(toRecipients);
    }

    public List<EmailAddress> getCcRecipients() {
        return orEmpty(ccRecipients);
    }

    public List<EmailAddress> getBccRecipients() {
        return orEmpty(bccRecipients);
    }

    public boolean isRead() {
        return read;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public boolean isReadReceiptRequested() {
        return readReceiptRequested;
    }

    public Flag getFlag() {
        return flag;
    }

    public FlagStatus getFlagStatus() {
        return flag != null ? flag.getStatus() : FlagStatus.NONE;
    }

    public ItemId getConversationId() {
        return conversationId;
    }

    public Date getDateTimeReceived() {
        return dateTimeReceived;
    }

    public Date getDateTimeCreated() {
        return dateTimeCreated;
    }

    public String getPreview() {
        return preview;
    }

    public Importance getImportance() {
        return importance;
    }

    public String getHtmlText() {
        return getHtmlBody();
    }

    public String getPlainText() {
        return getTextBody();
    }
}
