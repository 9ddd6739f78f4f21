/*
 * HTTP entity over the first len bytes of a caller's array, kept by reference rather than copied,
 * so later changes to that array show in the entity. getContent returns a fresh stream over those
 * bytes on each call, which is why the entity reports itself repeatable. close drops the
 * reference, so later reads see zero bytes.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class ByteArrayEntity2 extends AbstractHttpEntity implements AutoCloseable {

  protected byte[] content;
  protected int contentLength;

  public ByteArrayEntity2(final byte[] b, final int len) {
    if (b == null) {
      throw new IllegalArgumentException("Byte array must not be null");
    }
    // A length of zero is accepted; a negative length or one beyond the array is rejected.
    if (len > b.length || len < 0) {
      throw new IllegalArgumentException("Invalid size: " + len + "/" + b.length);
    }
    this.content = b;
    this.contentLength = len;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public void close() {
    this.content = new byte[0];
    this.contentLength = 0;
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(this.content, 0, this.contentLength);
  }

  @Override
  public long getContentLength() {
    return this.contentLength;
  }

  @Override
  public boolean isRepeatable() {
    return true;
  }

  public boolean isStreaming() {
    return false;
  }

  @Override
  public void writeTo(final OutputStream output) throws IOException {
    if (output == null) {
      throw new IllegalArgumentException("Output stream must not be null");
    }
    int written = 0;
    while (written < this.contentLength) {
      int remaining = this.contentLength - written;
      // Writes go out in pieces of at most 0x40000 bytes; for example, 600000 bytes go out as
      // 262144, 262144 and then 75712.
      int chunk = remaining > 0x40000 ? 0x40000 : remaining;
      output.write(this.content, written, chunk);
      written = written + chunk;
    }
    output.flush();
  }
}
