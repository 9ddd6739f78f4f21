/*
 * ByteArrayOutputStream that hands out its internal array without copying and can grow it ahead of
 * writes; only the first size() bytes of getBuffer are valid.
 */
package codec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

  public void ensureMoreCapacity(final int growth) {
    final int targetBufLen = this.buf.length;
    final int newSize = size() + growth;
    // A negative sum means size() + growth overflowed int.
    if (newSize < 0) {
      throw new OutOfMemoryError();
    }
    if (newSize < targetBufLen) {
      return;
    }
    this.buf = Arrays.copyOf(this.buf, newSize);
  }

  public byte[] getBuffer() {
    return this.buf;
  }

  @Override
  public synchronized String toString() {
    return "NoCopyByteArrayOutputStream: " + size() + " bytes";
  }

}
