package mail.message;

import android.util.Base64;

import com.garrobex.email.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
}
