package mail.message;

import android.text.TextUtils;

import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mime.HeaderEncoder;

/**
 * The header, boundary and envelope lines of an outgoing MIME message, for writers that assemble
 * the parts themselves (the S/MIME output).
 */
public final class MimeWriter {

    private MimeWriter() {
    }

    public static String createBoundary() {
        return "--_bbx_" + UUID.randomUUID();
    }

    /** A header line; an empty value writes nothing. */
    public static void writeHeader(Writer writer, String name, String value) throws IOException {
        if (!TextUtils.isEmpty(value)) {
            writeHeaderLine(writer, name, value);
        }
    }

    public static void writeHeaderLine(Writer writer, String name, String value) throws IOException {
        writer.write(name + ": " + value + "\r\n");
    }

    public static void writeBoundary(Writer writer, String boundary, boolean end) throws IOException {
        writer.write("--" + boundary + (end ? "--" : "") + "\r\n");
    }

    /**
     * Date, Subject, From, To, Cc (and Bcc when includeBcc) and MIME-Version; with justHeaders the
     * blank line that ends the header block is written too.
     */
    public static void writeMessageHeaders(MessageValue message, Writer writer, boolean justHeaders, boolean includeBcc)
            throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        writeHeader(writer, "Date", date.format(new Date(message.timestamp > 0 ? message.timestamp : System.currentTimeMillis())));
        writeHeader(writer, "Subject", HeaderEncoder.encodeValue(message.subject == null ? "" : message.subject,
                HeaderEncoder.TokenType.TEXT_TOKEN, "Subject".length() + 2));
        List<MessageContactValue> from = message.getContactsByType(1);
        writeHeader(writer, "From", from.isEmpty() ? message.senderAddress : addresses(from));
        writeHeader(writer, "To", addresses(message.getContactsByType(0)));
        writeHeader(writer, "Cc", addresses(message.getContactsByType(2)));
        if (includeBcc) {
            writeHeader(writer, "Bcc", addresses(message.getContactsByType(3)));
        }
        writeHeader(writer, "MIME-Version", "1.0");
        if (justHeaders) {
            writer.write("\r\n");
        }
    }

    private static String addresses(List<MessageContactValue> contacts) {
        StringBuilder list = new StringBuilder();
        for (MessageContactValue contact : contacts) {
            if (list.length() > 0) {
                list.append(", ");
            }
            String name = contact.friendlyName != null ? contact.friendlyName : contact.name;
            list.append(TextUtils.isEmpty(name) ? contact.address
                    : HeaderEncoder.encodeValue(name, HeaderEncoder.TokenType.PHRASE_TOKEN, 0) + " <" + contact.address + ">");
        }
        return list.toString();
    }
}
