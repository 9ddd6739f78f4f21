package com.garrobex.wbxml;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * In-memory byte sink of the serializer that can copy a range and be cut back to an earlier position.
 */
class OutputBuffer extends ByteArrayOutputStream {

  OutputBuffer() {
    super();
  }

  OutputBuffer(int maxObjectSize) {
    super(maxObjectSize);
  }

  synchronized long position() {
    return this.count;
  }

  synchronized byte[] copyRange(int start, int end) {
    return Arrays.copyOfRange(this.buf, start, end);
  }

  synchronized void truncate(long position) {
    this.count = (int) position;
  }
}
