/*
 * Output stream that keeps written bytes in a list of separate arrays instead of one growing
 * array, so growth never copies earlier data. count is the total number of bytes written and
 * bufferStart is the total offset at which currentBuffer begins; their difference is the write
 * position inside currentBuffer. Writes and toByteArray synchronize on the instance, and
 * toByteArray joins the chunks into one new array.
 */
package codec;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChunkedByteArrayOutputStream extends OutputStream {
  private static final byte[] EMPTY = new byte[0];
  private List<byte[]> buffers = new ArrayList<>();
  private int bufferStart;
  private int currentBufferIndex;
  private int count;
  private byte[] currentBuffer;

  public ChunkedByteArrayOutputStream() {
    this(1024);
  }

  private byte[] getBuffer(final int index) {
    return buffers.get(index);
  }

  /**
   * A buffer already in the list after the current one is reused; otherwise a new one is sized
   * from the old length and the write in progress.
   */
  private void addBuffer(int newCount) {
    final byte[] newBuffer;
    if (currentBufferIndex < buffers.size() - 1) {
      bufferStart += currentBuffer.length;
      currentBufferIndex++;
      currentBuffer = getBuffer(currentBufferIndex);
    } else {
      int size;
      if (currentBuffer == null) {
        size = newCount;
        bufferStart = 0;
      } else {
        final int newSize = Math.min(currentBuffer.length << 1, 1 << 23);
        // Each new chunk doubles the previous one, capped at 1 << 23 bytes, but is never smaller
        // than the whole write in progress. With a 1024-byte chunk, count 1000 and a 5000-byte
        // write, the first 24 bytes fill the chunk and the new one gets max(2048, 5000) = 5000
        // bytes.
        size = Math.max(newSize, newCount - count);
        bufferStart += currentBuffer.length;
      }
      currentBufferIndex++;
      currentBuffer = newBuffer = new byte[size];
      buffers.add(newBuffer);
    }
  }

  public synchronized byte[] toByteArray() {
    if (count == 0) {
      return EMPTY;
    }
    final byte[] newBuffer = new byte[count];
    int offset = 0;
    int remaining = count;
    for (int i = 0; i < buffers.size(); i++) {
      final byte[] buffer = getBuffer(i);
      // The last chunk is usually only partly filled, so each copy is limited to the bytes still
      // owed.
      final int c = Math.min(buffer.length, remaining);
      System.arraycopy(buffer, 0, newBuffer, offset, c);
      offset += c;
      remaining -= c;
      if (remaining == 0)
        break;
    }
    return newBuffer;
  }

  @Override
  public String toString() {
    return new String(toByteArray());
  }

  @Override
  public void write(final byte[] buffer, int offset, int len) {
    // The last test catches offset + len overflowing int.
    if ((offset < 0) || (offset > buffer.length) || (len < 0) ||
        ((offset + len) > buffer.length) || ((offset + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    synchronized (this) {
      int newCount = count + len;
      int remaining = len;
      int inBufferPos = count - bufferStart;
      while (remaining > 0) {
        final int part = Math.min(remaining, currentBuffer.length - inBufferPos);
        System.arraycopy(buffer, offset + len - remaining, currentBuffer, inBufferPos, part);
        remaining -= part;
        if (remaining > 0) {
          addBuffer(newCount);
          inBufferPos = 0;
        }
      }
      // count keeps its old value until the loop ends, because addBuffer sizes new chunks from
      // newCount - count.
      count = newCount;
    }
  }

  public ChunkedByteArrayOutputStream(int initialSize) {
    if (initialSize < 0) {
      throw new IllegalArgumentException("Negative initial size: "
          + initialSize);
    }
    addBuffer(initialSize);
  }

  @Override
  public synchronized void write(int oneByte) {
    int inBufferPos = count - bufferStart;
    if (inBufferPos == currentBuffer.length) {
      addBuffer(count + 1);
      inBufferPos = 0;
    }
    currentBuffer[inBufferPos] = (byte) oneByte;
    count++;
  }

  @Override
  public void close() {
  }

}
