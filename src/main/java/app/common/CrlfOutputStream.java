/*
 * Output filter that turns each bare line feed into CR LF before passing bytes on. It remembers
 * the last byte written across calls, so a CR ending one write and an LF starting the next are not
 * doubled. IOExceptions from the wrapped stream are rethrown unchecked.
 */
package app.common;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class CrlfOutputStream extends FilterOutputStream {

  private String logTag;
  private int lastByte;

  public CrlfOutputStream(OutputStream stream, String logTag) {
    super(stream);
    this.logTag = logTag;
  }

  @Override
  public void flush() {
    try {
      // A CR left dangling at flush gets its LF now, so flushed output never ends partway through
      // a line ending.
      if (this.lastByte == '\r') {
        this.out.write('\n');
        this.lastByte = '\n';
      }
      super.flush();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  @Override
  public void write(int b) {
    try {
      if (b == '\n' && this.lastByte != '\r') {
        this.out.write('\r');
      }
      this.out.write(b);
      this.lastByte = b;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) {
    try{
      if (len <= 0) {
        return;
      }

      if (b[off] == '\n' && this.lastByte != '\r') {
        this.out.write('\r');
      }
      int end = off + len;
      // Example: "a\nb" after a non-CR byte: at i=1 it writes "a", then CR, and the final write
      // sends "\nb", giving "a\r\nb".
      for (int i = off + 1; i < end; ++i) {
        if (b[i] == '\n' && b[i - 1] != '\r') {
          if (this.logTag != null)
            Logger2.verbose(this.logTag, "EOL: Saw a naked newline, writing out %d bytes", (i - off));
          this.out.write(b, off, (i - off));
          this.out.write('\r');
          len -= (i - off);
          off = i;
        }
      }
      if (len > 0) {
        this.out.write(b, off, len);
      }
      this.lastByte = b[end - 1];
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  // Rethrows any exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
