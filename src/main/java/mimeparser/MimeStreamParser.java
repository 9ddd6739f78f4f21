package mimeparser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Parses a MIME message and reports its header fields, multiparts and bodies to a content handler.
 * In raw mode each body part is handed over whole, header included, as its bytes stand. A multipart
 * without its closing delimiter, or a header without its end, marks the stream incomplete.
 */
public class MimeStreamParser {
    private MimeContentHandler handler;
    private boolean rawMode;
    private boolean stopped;
    private boolean incomplete;

    public void setContentHandler(final MimeContentHandler handler) {
        this.handler = handler;
    }

    public void setRawMode(final boolean raw) {
        rawMode = raw;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public void parse(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        final byte[] data = out.toByteArray();
        stopped = false;
        incomplete = false;
        handler.onMessageStart();
        parseEntity(data, 0, data.length);
        handler.onMessageEnd();
    }

    private void parseEntity(final byte[] data, final int start, final int end) {
        final BodyDescriptor descriptor = new BodyDescriptor();
        handler.onHeaderStart();
        int pos = start;
        String field = null;
        boolean headerEnded = false;
        while (pos < end && !stopped) {
            final int lineEnd = lineEnd(data, pos, end);
            final String line = new String(data, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
            pos = nextLine(data, lineEnd, end);
            if (line.isEmpty()) {
                headerEnded = true;
                break;
            }
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && field != null) {
                field = field + line;
                continue;
            }
            reportField(descriptor, field);
            field = line;
        }
        reportField(descriptor, field);
        handler.onHeaderEnd();
        // A part's last line break before its delimiter belongs to the delimiter.
        final boolean breakBeforeDelimiter = pos == end && end > start && end < data.length
                && (data[end - 1] == '\r' || data[end - 1] == '\n') && (data[end] == '\r' || data[end] == '\n');
        if (!headerEnded && !breakBeforeDelimiter) {
            incomplete = true;
        }
        if (stopped) {
            return;
        }
        if (descriptor.isMultipart()) {
            parseMultipart(descriptor, data, pos, end);
        } else {
            handler.onBody(descriptor, new ByteArrayInputStream(data, pos, end - pos));
        }
    }

    private void reportField(final BodyDescriptor descriptor, final String field) {
        if (field == null) {
            return;
        }
        handler.onField(field);
        final int colon = field.indexOf(':');
        if (colon > 0) {
            descriptor.addField(field.substring(0, colon).trim(), field.substring(colon + 1).trim());
        }
    }

    private void parseMultipart(final BodyDescriptor descriptor, final byte[] data, final int start, final int end) {
        handler.onMultipartStart(descriptor);
        final byte[] delimiter = ("--" + descriptor.getBoundary()).getBytes(StandardCharsets.ISO_8859_1);
        int partStart = -1;
        int pos = start;
        boolean closed = false;
        while (pos < end && !stopped) {
            final int lineEnd = lineEnd(data, pos, end);
            if (startsWith(data, pos, lineEnd, delimiter)) {
                // The line break before a delimiter belongs to the delimiter.
                final int contentEnd = pos > start ? previousLineEnd(data, start, pos) : start;
                if (partStart < 0) {
                    handler.onPreamble(new ByteArrayInputStream(data, start, contentEnd - start));
                } else {
                    bodyPart(data, partStart, Math.max(partStart, contentEnd));
                }
                final int after = pos + delimiter.length;
                if (after + 2 <= lineEnd && data[after] == '-' && data[after + 1] == '-') {
                    closed = true;
                    pos = nextLine(data, lineEnd, end);
                    break;
                }
                partStart = nextLine(data, lineEnd, end);
            }
            pos = nextLine(data, lineEnd, end);
        }
        if (stopped) {
            return;
        }
        if (!closed) {
            incomplete = true;
            if (partStart >= 0 && partStart < end) {
                bodyPart(data, partStart, end);
            }
        } else {
            handler.onEpilogue(new ByteArrayInputStream(data, pos, Math.max(0, end - pos)));
        }
        handler.onMultipartEnd();
    }

    private void bodyPart(final byte[] data, final int start, final int end) {
        if (stopped) {
            return;
        }
        handler.onPartStart();
        if (rawMode) {
            handler.onRawStream(new ByteArrayInputStream(data, start, end - start));
        } else {
            parseEntity(data, start, end);
        }
        handler.onPartEnd();
    }

    private static boolean startsWith(final byte[] data, final int pos, final int lineEnd, final byte[] prefix) {
        if (lineEnd - pos < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[pos + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** The index of the CR or LF that ends the line starting at pos, or end. */
    private static int lineEnd(final byte[] data, final int pos, final int end) {
        int i = pos;
        while (i < end && data[i] != '\r' && data[i] != '\n') {
            i++;
        }
        return i;
    }

    private static int nextLine(final byte[] data, final int lineEnd, final int end) {
        int i = lineEnd;
        if (i < end && data[i] == '\r') {
            i++;
        }
        if (i < end && data[i] == '\n') {
            i++;
        }
        return i;
    }

    /** Where the line break before the line starting at pos begins. */
    private static int previousLineEnd(final byte[] data, final int start, final int pos) {
        int i = pos;
        if (i > start && data[i - 1] == '\n') {
            i--;
        }
        if (i > start && data[i - 1] == '\r') {
            i--;
        }
        return i;
    }
}
