package parse;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.Part;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.account.setup.ParsedMime;
import mail.message.MessageWriter;
import mail.message.MimePart;
import parse.error.MimeParseException;
import parse.part.ParsedHeader;
import parse.part.ParsedPart;

/**
 * A whole message parsed from a stream: subject, date, addresses, texts and attachments.
 * Addresses are given as lists joined by ";", and getHeaders() maps each address to its display
 * name.
 */
public class ContentSource {

    /** The Date header; getTime() is null when a lenient parse met no readable date. */
    public static final class DateHeader {
        private final Date time;

        DateHeader(Date time) {
            this.time = time;
        }

        public Date getTime() {
            return time;
        }
    }

    private final MimePart message;
    private final MessagingException readError;
    private final ArrayList<Part> viewables = new ArrayList<>();
    private final ArrayList<Part> attachments = new ArrayList<>();
    private boolean lenient;

    public ContentSource(InputStream in) {
        MimePart parsed = null;
        MessagingException error = null;
        try {
            parsed = new MimePart(in);
            MessageWriter.splitParts(parsed, viewables, attachments);
        } catch (MessagingException e) {
            error = e;
        }
        message = parsed;
        readError = error;
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    private MimePart message() throws MimeParseException {
        if (message == null) {
            throw new MimeParseException("Message could not be read", readError);
        }
        return message;
    }

    public DateHeader getDateHeader() throws MimeParseException {
        String value = message().getFirstHeader("Date");
        Date date = Message.parseDate(value);
        if (date == null && !lenient) {
            throw new MimeParseException("Bad Date header: " + value);
        }
        return new DateHeader(date);
    }

    public String getSubject() throws MimeParseException {
        return message().getSubject();
    }

    public String getMessageClass() throws MimeParseException {
        return message().getFirstHeader("Content-Class");
    }

    private String addresses(String headerName) {
        if (message == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (EmailAddressParser address : message.getRecipients(headerName)) {
            if (joined.length() > 0) {
                joined.append(';');
            }
            joined.append(address.getAddress());
        }
        return joined.toString();
    }

    public String getFrom() {
        return addresses("From");
    }

    public String getTo() {
        return addresses("To");
    }

    public String getCc() {
        return addresses("Cc");
    }

    public String getBcc() {
        return addresses("Bcc");
    }

    /** Each address of From, To, Cc and Bcc with its display name. */
    public List<ParsedHeader> getHeaders() {
        List<ParsedHeader> headers = new ArrayList<>();
        if (message != null) {
            for (String name : new String[] {"From", "To", "Cc", "Bcc"}) {
                for (EmailAddressParser address : message.getRecipients(name)) {
                    headers.add(new ParsedHeader(address.getAddress(), address.getDisplayName()));
                }
            }
        }
        return headers;
    }

    public String getPlainText() {
        return ParsedMime.build(viewables).text;
    }

    public String getHtmlText() {
        return ParsedMime.build(viewables).html;
    }

    public List<ParsedPart> getParts() {
        List<ParsedPart> parts = new ArrayList<>();
        for (Part part : attachments) {
            parts.add(new ParsedPart((MimePart) part));
        }
        return parts;
    }
}
