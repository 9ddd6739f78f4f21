package com.garrobex.email.mail;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

/**
 * A message of a mail store: a part with its server id and the message headers read from it.
 */
public abstract class Message implements Part {
    public static final Message[] EMPTY_ARRAY = new Message[0];

    /** Whether the message body is a multipart. */
    public boolean multipart;

    private String serverId;

    /** False when the body is not to be downloaded with the message. */
    public boolean shouldFetchBody = true;

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    private Date internalDate;

    public void setFlag(Flag flag, boolean set) {
        if (set) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    public boolean isSet(Flag flag) {
        return flags.contains(flag);
    }

    public Date getInternalDate() {
        return internalDate;
    }

    public void setInternalDate(Date internalDate) {
        this.internalDate = internalDate;
    }

    public String getMessageId() {
        return getFirstHeader("Message-ID");
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /** The first value of the header, or null. */
    public String getFirstHeader(String name) {
        String[] values = getHeader(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    public String getSubject() {
        return getFirstHeader("Subject");
    }

    public EmailAddressParser[] getRecipients(String headerName) {
        return EmailAddressParser.parse(getFirstHeader(headerName));
    }

    /** The Date header, or null when it is missing or can't be read. */
    public Date getSentDate() {
        return parseDate(getFirstHeader("Date"));
    }

    /** Reads an RFC 822 date such as "Tue, 1 Jul 2003 10:52:37 +0200". */
    public static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        String text = value.replaceAll("\\s*\\(.*\\)\\s*$", "").trim();
        String[] patterns = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
                "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm:ss z"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
