package mime;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a MIME entity from a stream and reports it to its listener: the header lines (unfolded),
 * the end of the header block, then the body. {@link #stop()} ends the parse after the current
 * event.
 */
public class StreamParser {
    private ContentListener listener;
    private volatile boolean stopped;

    public void setListener(ContentListener listener) {
        this.listener = listener;
    }

    public void stop() {
        stopped = true;
    }

    /** Parses the stream; a read error ends the parse as if the stream had ended. */
    public void parse(InputStream in) {
        stopped = false;
        InputStream input = new BufferedInputStream(in);
        PartDescriptor descriptor = new PartDescriptor();
        listener.onBegin();
        listener.onItemStart(descriptor);
        try {
            String pending = null;
            String line;
            while (!stopped && (line = readLine(input)) != null && !line.isEmpty()) {
                if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && pending != null) {
                    pending = pending + " " + line.trim();
                    continue;
                }
                report(pending, descriptor);
                pending = line;
            }
            if (!stopped) {
                report(pending, descriptor);
            }
            if (!stopped) {
                listener.onParseEnd();
            }
            if (!stopped) {
                listener.onItemData(descriptor, input);
                if (descriptor.getMimeType().toLowerCase().startsWith("text/")) {
                    listener.onTextData(input);
                } else {
                    listener.onBinaryData(input);
                }
            }
        } catch (IOException e) {
            listener.onRawData(input);
        }
        listener.onItemEnd();
        listener.onFinish();
    }

    private void report(String headerLine, PartDescriptor descriptor) {
        int colon = headerLine == null ? -1 : headerLine.indexOf(':');
        if (colon > 0) {
            descriptor.addHeader(headerLine.substring(0, colon).trim(),
                    headerLine.substring(colon + 1).trim());
            listener.onHeaderLine(headerLine);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.ISO_8859_1.name());
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
