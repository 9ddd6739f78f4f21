package mail.message;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import app.account.setup.AttachmentUtils;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;

import com.garrobex.email.mail.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mime.HeaderEncoder;

/**
 * MIME helpers: header parameters and encoded words, mime type patterns, and the split of a
 * message into its viewable parts and its attachments.
 */
public final class MessageWriter {
    private static final Pattern ENCODED_WORD =
            Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

    private MessageWriter() {
    }

    /** Whether the mime type matches the pattern, where "*" stands for any type or subtype. */
    public static boolean mimeTypeMatches(String mimeType, String pattern) {
        if (mimeType == null || pattern == null) {
            return false;
        }
        String regex = pattern.replaceAll("\\*", "\\[^/]*");
        return mimeType.toLowerCase(Locale.US).matches(regex.toLowerCase(Locale.US));
    }

    /** Whether the part's type is text of any subtype. */
    public static boolean isTextType(String mimeType) {
        return mimeTypeMatches(mimeType, "text/*");
    }

    /** The stream decoded from its content transfer encoding (base64, quoted-printable or none). */
    public static InputStream getInputStreamForEncoding(InputStream in, String transferEncoding) throws IOException {
        String encoding = transferEncoding == null ? "" : transferEncoding.trim().toLowerCase(Locale.US);
        if (encoding.equals("base64")) {
            return new Base64InputStream(in, Base64.DEFAULT);
        }
        if (encoding.equals("quoted-printable")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new ByteArrayInputStream(decodeQuotedPrintable(out.toString("ISO-8859-1"), false));
        }
        return in;
    }

    /** Whether the mime type matches any of the patterns. */
    public static boolean matchesMimeType(String mimeType, String[] patterns) {
        if (patterns != null) {
            for (String pattern : patterns) {
                if (mimeTypeMatches(mimeType, pattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The value of a parameter of a header such as {@code attachment; filename="a.txt"}, or null. */
    public static String getDispositionParam(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String piece : header.split(";")) {
            int equals = piece.indexOf('=');
            if (equals > 0 && piece.substring(0, equals).trim().equalsIgnoreCase(name)) {
                String value = piece.substring(equals + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    /** The file name from Content-Disposition, else the name from Content-Type, or null. */
    public static String getAttachmentName(Part part) {
        String name = getDispositionParam(part.getContentDisposition(), "filename");
        if (name == null) {
            String[] contentType = part.getHeader("Content-Type");
            name = getDispositionParam(contentType == null ? null : contentType[0], "name");
        }
        return name;
    }

    public static boolean isInlinePart(Part part) {
        String disposition = part.getContentDisposition();
        return disposition != null && disposition.trim().toLowerCase(Locale.US).startsWith("inline");
    }

    /**
     * Walks the part tree: text/plain and text/html leaves that are no attachment go to
     * viewables, every other leaf to attachments.
     */
    public static void splitParts(Part part, ArrayList<Part> viewables, ArrayList<Part> attachments) {
        if (part instanceof MimePart && ((MimePart) part).multipart) {
            for (MimePart child : ((MimePart) part).getChildren()) {
                splitParts(child, viewables, attachments);
            }
            return;
        }
        String disposition = part.getContentDisposition();
        boolean attachment = disposition != null
                && disposition.trim().toLowerCase(Locale.US).startsWith("attachment");
        String mimeType = part.getMimeType();
        if (!attachment && getAttachmentName(part) == null
                && ("text/plain".equals(mimeType) || "text/html".equals(mimeType))) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    /** Decodes RFC 2047 encoded words in a header value. */
    static String decodeWords(String value) {
        if (value == null || !value.contains("=?")) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        Matcher matcher = ENCODED_WORD.matcher(value);
        int last = 0;
        while (matcher.find()) {
            String between = value.substring(last, matcher.start());
            if (last == 0 || !between.trim().isEmpty()) {
                out.append(between);
            }
            byte[] bytes = matcher.group(2).equalsIgnoreCase("B")
                    ? Base64.decode(matcher.group(3), Base64.DEFAULT)
                    : decodeQuotedPrintable(matcher.group(3), true);
            try {
                out.append(new String(bytes, matcher.group(1)));
            } catch (UnsupportedEncodingException e) {
                out.append(new String(bytes, StandardCharsets.UTF_8));
            }
            last = matcher.end();
        }
        out.append(value.substring(last));
        return out.toString();
    }

    /** Decodes quoted-printable text; in headers "_" stands for a space. */
    static byte[] decodeQuotedPrintable(String text, boolean header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=' && i + 1 < text.length() && (text.charAt(i + 1) == '\n'
                    || text.charAt(i + 1) == '\r')) {
                i += text.startsWith("\r\n", i + 1) ? 2 : 1;
            } else if (c == '=' && i + 2 < text.length()) {
                try {
                    out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                } catch (NumberFormatException e) {
                    out.write(c);
                }
            } else {
                out.write(header && c == '_' ? ' ' : c);
            }
        }
        return out.toByteArray();
    }

    /**
     * Writes the message as RFC 822 text: Date, Subject, From, To, Cc (and Bcc when sendBcc), then
     * the body, alone or as the first part of a multipart/mixed with the given attachments in
     * base64. With useSmartSend the server adds the original message, so only the new body is
     * written either way.
     */
    public static void writeMessage(Context context, MessageValue message, OutputStream out, boolean useSmartSend,
            boolean sendBcc, List<MessageAttachmentValue> attachments, boolean usesSpecialSync) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        MimeWriter.writeMessageHeaders(message, writer, false, sendBcc);
        MessageBodyValue body = null;
        for (MessageBodyValue candidate : message.getBodies()) {
            if (body == null || candidate.isHtmlType()) {
                body = candidate;
            }
        }
        String bodyType = body != null && body.isHtmlType() ? "text/html" : "text/plain";
        byte[] bodyData = body == null ? new byte[0] : body.getDataAsString().getBytes(StandardCharsets.UTF_8);
        boolean multipart = attachments != null && !attachments.isEmpty();
        String boundary = MimeWriter.createBoundary();
        if (multipart) {
            writeHeader(writer, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            writer.write("\r\n--" + boundary + "\r\n");
        }
        writeHeader(writer, "Content-Type", bodyType + "; charset=utf-8");
        writeBase64(writer, bodyData);
        if (multipart) {
            for (MessageAttachmentValue attachment : attachments) {
                writer.write("\r\n--" + boundary + "\r\n");
                String name = HeaderEncoder.encodeValue(attachment.name == null ? "attachment" : attachment.name,
                        HeaderEncoder.TokenType.TEXT_TOKEN, 0);
                writeHeader(writer, "Content-Type", (attachment.mimeType == null ? "application/octet-stream" : attachment.mimeType)
                        + "; name=\"" + name + "\"");
                String contentId = AttachmentUtils.getContentId(attachment);
                if (!TextUtils.isEmpty(contentId)) {
                    writeHeader(writer, "Content-ID", "<" + contentId + ">");
                }
                writeHeader(writer, "Content-Disposition", (TextUtils.isEmpty(contentId) ? "attachment" : "inline")
                        + "; filename=\"" + name + "\"");
                writeBase64(writer, readAttachment(context, attachment));
            }
            writer.write("\r\n--" + boundary + "--\r\n");
        }
        writer.flush();
    }

    private static void writeHeader(Writer writer, String name, String value) throws IOException {
        if (!TextUtils.isEmpty(value)) {
            writer.write(name + ": " + value + "\r\n");
        }
    }

    /** Base64 body lines after the Content-Transfer-Encoding header and the blank line. */
    private static void writeBase64(Writer writer, byte[] data) throws IOException {
        writer.write("Content-Transfer-Encoding: base64\r\n\r\n");
        writer.write(Base64.encodeToString(data, Base64.CRLF));
    }

    /** The attachment's bytes: held in the row, else its cached file, else its content uri. */
    private static byte[] readAttachment(Context context, MessageAttachmentValue attachment) throws IOException {
        byte[] content = AttachmentUtils.getContentBytes(attachment);
        if (content != null) {
            return content;
        }
        String source = !TextUtils.isEmpty(attachment.cachedFile) ? attachment.cachedFile : attachment.uri;
        if (TextUtils.isEmpty(source)) {
            return new byte[0];
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(source))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (in != null && (count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }
}
