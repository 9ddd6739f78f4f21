package codec;

import android.util.Base64;

/**
 * Streaming base64 decoder: white space is skipped, a group split across calls is carried over,
 * and the last partial group is written when finish is set. process returns false on bad input.
 */
class Base64Decoder extends Base64Buffer {
  private final boolean urlSafe;
  private int bits;
  private int count;
  private boolean padded;

  Base64Decoder(final int flags, final byte[] output) {
    urlSafe = (flags & Base64.URL_SAFE) != 0;
    bytes = output;
  }

  int maxOutputSize(final int len) {
    return len * 3 / 4 + 10;
  }

  private int valueOf(final int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == (urlSafe ? '-' : '+')) return 62;
    if (c == (urlSafe ? '_' : '/')) return 63;
    return -1;
  }

  boolean process(final byte[] input, final int offset, final int len, final boolean finish) {
    int op = 0;
    for (int i = offset; i < offset + len; i++) {
      final int c = input[i] & 0xFF;
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
      if (c == '=') {
        padded = true;
        continue;
      }
      final int value = valueOf(c);
      if (value < 0 || padded) return false;
      bits = (bits << 6) | value;
      if (++count == 4) {
        bytes[op++] = (byte) (bits >> 16);
        bytes[op++] = (byte) (bits >> 8);
        bytes[op++] = (byte) bits;
        bits = 0;
        count = 0;
      }
    }
    if (finish) {
      if (count == 1) return false;
      if (count == 2) {
        bytes[op++] = (byte) (bits >> 4);
      } else if (count == 3) {
        bytes[op++] = (byte) (bits >> 10);
        bytes[op++] = (byte) (bits >> 2);
      }
      bits = 0;
      count = 0;
      padded = false;
    }
    length = op;
    return true;
  }
}
