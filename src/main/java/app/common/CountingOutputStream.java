/*
 * Discards every written byte and counts it; bulk writes reach write(int) byte by byte through
 * OutputStream's defaults.
 */
package app.common;

import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
  private long count = 0;

  public CountingOutputStream() {}

  @Override
  public void write(int b) {
    this.count++;
  }

  public long getCount() {
    return this.count;
  }
}
