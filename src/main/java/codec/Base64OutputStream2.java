/*
 * Filter stream that runs every written byte through a Base64Decoder and writes whatever it
 * produces to the wrapped stream. Single-byte writes gather in a 1024-byte pending buffer, which
 * is pushed through before any array write and at close, so byte order is kept. close sends the
 * pending bytes, then an empty input with flush set so the decoder can emit its final output, and
 * then closes the wrapped stream or, with Base64.NO_CLOSE, only flushes it.
 */
package codec;

import android.util.Base64;
import android.util.Base64DataException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream2 extends FilterOutputStream {
  private final Base64Decoder encoder;
  private final int flags;
  private byte[] buffer = null;
  private int pendingCount = 0;
  private static byte[] EMPTY = new byte[0];

  public Base64OutputStream2(final OutputStream out, final int flags) {
    super(out);
    this.flags = flags;
    encoder = new Base64Decoder(flags, null);
  }

  private byte[] ensureCapacity(final byte[] buffer, final int len) {
    return buffer == null || buffer.length < len ? new byte[len] : buffer;
  }

  private void flushPending() throws IOException {
    if (pendingCount > 0) {
      encodeAndWrite(buffer, 0, pendingCount, false);
      pendingCount = 0;
    }
  }

  private void encodeAndWrite(final byte[] buffer, final int offset, int count,
      final boolean flush) throws IOException {
    // The decoder's output array is reused across calls and replaced only when it is shorter than
    // maxOutputSize(count).
    encoder.bytes = ensureCapacity(encoder.bytes, encoder.maxOutputSize(count));

    // A false result from process is reported as Base64DataException, which is an IOException.
    if (!encoder.process(buffer, offset, count, flush)) {
      throw new Base64DataException("bad base-64");
    }
    out.write(encoder.bytes, 0, encoder.length);
  }

  @Override
  public void close() throws IOException {
    IOException ex = null;
    try {
      flushPending();
      encodeAndWrite(EMPTY, 0, 0, true);
    } catch (final IOException ioe) {
      ex = ioe;
    }

    try {
      if ((flags & Base64.NO_CLOSE) == 0) {
        out.close();
      } else {
        out.flush();
      }
    } catch (final IOException ioe) {
      // The first failure is kept, so an error while finishing the output takes precedence over
      // one from closing.
      if (ex == null)
        ex = ioe;
    }

    if (ex != null)
      throw ex;
  }

  @Override
  public void write(final int oneByte) throws IOException {
    if (buffer == null) {
      buffer = new byte[1024];
    }

    // A full pending buffer is sent before the new byte is stored; for example, the 1025th
    // single-byte write pushes the first 1024 bytes through.
    if (pendingCount >= buffer.length) {
      encodeAndWrite(buffer, 0, pendingCount, false);
      pendingCount = 0;
    }
    buffer[pendingCount++] = (byte) oneByte;

  }

  @Override
  public void write(final byte[] buffer, final int offset, final int count) throws IOException {
    if (count <= 0)
      return;
    flushPending();
    encodeAndWrite(buffer, offset, count, false);
  }

}
