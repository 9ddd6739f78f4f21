package mail.message;

import android.util.Base64;

import com.garrobex.email.mail.Body;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;

import app.common.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A MIME entity read from a stream: its unfolded headers and its body, which is either the
 * decoded content or, for a multipart, the child entities.
 */
public class MimePart extends Message {

    /** Decoded content of a leaf part. */
    public static class DataBody implements Body {
        private final byte[] data;

        public DataBody(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }

    private final List<String[]> headers = new ArrayList<>();
    private final List<MimePart> children = new ArrayList<>();
    private Body body;

    public MimePart(InputStream in) throws MessagingException {
        this(read(in), true);
    }

    /**
     * @param readBody false reads the headers only; a stream that fails to read ends where it
     *                 failed
     */
    public MimePart(InputStream in, boolean readBody) {
        this(readAvailable(in), readBody);
    }

    private static byte[] read(InputStream in) throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } catch (IOException e) {
            throw new MessagingException("Message could not be read", e);
        }
        return out.toByteArray();
    }

    private static byte[] readAvailable(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } catch (IOException e) {
            Logger2.warn("MimePart", "Stopped reading: %s", e.getMessage());
        }
        return out.toByteArray();
    }

    private int size;

    /** An empty part, filled through setHeader and setBody (as from a server's body structure). */
    public MimePart() {
    }

    private MimePart(byte[] data, boolean readBody) {
        load(data, readBody);
    }

    /** Reads the headers, and the body when readBody, of the RFC 822 text on the stream into this part. */
    protected void parse(InputStream in, boolean readBody) {
        load(readAvailable(in), readBody);
    }

    private void load(byte[] data, boolean readBody) {
        int bodyStart = parseHeaders(data);
        if (!readBody) {
            return;
        }
        byte[] content = new byte[Math.max(0, data.length - bodyStart)];
        System.arraycopy(data, Math.min(bodyStart, data.length), content, 0, content.length);
        String boundary = MessageWriter.getDispositionParam(getFirstHeader("Content-Type"), "boundary");
        if (getMimeType().startsWith("multipart/") && boundary != null) {
            multipart = true;
            for (byte[] child : splitMultipart(content, boundary)) {
                children.add(new MimePart(child, true));
            }
        } else {
            body = new DataBody(decode(content, getFirstHeader("Content-Transfer-Encoding")));
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** Reads the header block; returns where the body starts. */
    private int parseHeaders(byte[] data) {
        int pos = 0;
        String current = null;
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            int lineEnd = end > pos && data[end - 1] == '\r' ? end - 1 : end;
            String line = new String(data, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
            pos = end + 1;
            if (line.isEmpty()) {
                break;
            }
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && current != null) {
                current = current + " " + line.trim();
            } else {
                addHeaderLine(current);
                current = line;
            }
        }
        addHeaderLine(current);
        return pos;
    }

    private void addHeaderLine(String line) {
        int colon = line == null ? -1 : line.indexOf(':');
        if (colon > 0) {
            headers.add(new String[] {line.substring(0, colon).trim(),
                    MessageWriter.decodeWords(line.substring(colon + 1).trim())});
        }
    }

    private static List<byte[]> splitMultipart(byte[] content, String boundary) {
        List<byte[]> parts = new ArrayList<>();
        String text = new String(content, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int partStart = text.indexOf('\n', start);
            if (partStart < 0 || text.startsWith(delimiter + "--", start)) {
                break;
            }
            int next = text.indexOf("\n" + delimiter, partStart);
            int partEnd = next < 0 ? text.length() : next;
            if (partEnd > partStart + 1 && text.charAt(partEnd - 1) == '\r') {
                partEnd--;
            }
            parts.add(text.substring(partStart + 1, Math.max(partStart + 1, partEnd))
                    .getBytes(StandardCharsets.ISO_8859_1));
            start = next < 0 ? -1 : next + 1;
        }
        return parts;
    }

    static byte[] decode(byte[] content, String transferEncoding) {
        String encoding = transferEncoding == null ? "" : transferEncoding.trim().toLowerCase(Locale.US);
        if (encoding.equals("base64")) {
            return Base64.decode(new String(content, StandardCharsets.ISO_8859_1), Base64.DEFAULT);
        }
        if (encoding.equals("quoted-printable")) {
            return MessageWriter.decodeQuotedPrintable(new String(content, StandardCharsets.ISO_8859_1), false);
        }
        return content;
    }

    /** The child entities of a multipart; empty for a leaf. */
    public List<MimePart> getChildren() {
        return children;
    }

    /** The text of a leaf part in its charset, or null. */
    public String getText() {
        if (!(body instanceof DataBody)) {
            return null;
        }
        String charset = MessageWriter.getDispositionParam(getFirstHeader("Content-Type"), "charset");
        try {
            return new String(((DataBody) body).getData(), charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            return new String(((DataBody) body).getData(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void setBody(Body body) {
        this.body = body;
        if (body instanceof mime.MimeMultipart) {
            multipart = true;
            children.clear();
            children.addAll(((mime.MimeMultipart) body).getParts());
        }
    }

    @Override
    public void setHeader(String name, String value) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
        headers.add(new String[] {name, value});
    }

    @Override
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public String[] getHeader(String name) {
        List<String> values = new ArrayList<>();
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                values.add(header[1]);
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[0]);
    }

    @Override
    public String getContentDisposition() {
        return getFirstHeader("Content-Disposition");
    }

    @Override
    public String getContentId() {
        String contentId = getFirstHeader("Content-ID");
        return contentId == null ? null : contentId.replaceAll("^\\s*<|>\\s*$", "");
    }

    @Override
    public String getMimeType() {
        String contentType = getFirstHeader("Content-Type");
        if (contentType == null) {
            return "text/plain";
        }
        int semicolon = contentType.indexOf(';');
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim()
                .toLowerCase(Locale.US);
    }
}
