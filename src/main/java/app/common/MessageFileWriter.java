package app.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an outgoing message to its file and stops with an IOException once more bytes than the
 * limit are written; isOverLimit() then tells that the message was too large.
 */
public class MessageFileWriter extends FilterOutputStream {
    private final long limit;
    private long written;
    private boolean overLimit;

    public MessageFileWriter(OutputStream out, int limit) {
        super(out);
        this.limit = limit;
    }

    private void count(long bytes) throws IOException {
        written += bytes;
        if (written > limit) {
            overLimit = true;
            throw new IOException("Message exceeds " + limit + " bytes");
        }
    }

    @Override
    public void write(int b) throws IOException {
        count(1);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        count(len);
        out.write(b, off, len);
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    public boolean isOversize() {
        return overLimit;
    }
}
