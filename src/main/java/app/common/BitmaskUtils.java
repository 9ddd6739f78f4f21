/*
 * Writes a pair of bit masks as text after a prefix and reads them back. formatMask stores the
 * remove mask inverted after '&', and parseMask inverts it again, so the two round-trip.
 */
package app.common;

import android.text.TextUtils;

public class BitmaskUtils {
  public static String formatMask(String prefix, long addMask, long removeMask) {
    StringBuilder sb = new StringBuilder(prefix);
    if (addMask != 0) {
      // Example: prefix "f", add 4, remove 2 gives "f | 4 & -3"; a zero mask leaves its part out.
      sb.append(" | ");
      sb.append(addMask);
    }
    if (removeMask != 0) {
      sb.append(" & ");
      sb.append(~removeMask);
    }
    return sb.toString();
  }

  public static class MaskPair {
    public long addMask = 0;
    public long removeMask = 0;
  }

  public static MaskPair parseMask(String prefix, String value) {
    MaskPair ret = new MaskPair();
    // A value not starting with prefix, or a missing or unparsable number, leaves that mask at 0.
    if (value.startsWith(prefix)) {
      int an = value.lastIndexOf('|');
      int rn = value.lastIndexOf('&');

      String addMaskStr = null;
      String removeMaskStr = null;

      if (an >= 0) {
        int end = rn < 0 ? value.length() : rn;
        addMaskStr = value.substring(an + 1, end).trim();
      }

      if (!TextUtils.isEmpty(addMaskStr)) {
        try {
          ret.addMask = Long.parseLong(addMaskStr);
        } catch (NumberFormatException ignored) {}
      }

      if (rn >= 0) {
        removeMaskStr = value.substring(rn + 1).trim();
      }

      if (!TextUtils.isEmpty(removeMaskStr)) {
        try {
          ret.removeMask = ~Long.parseLong(removeMaskStr);
        } catch (NumberFormatException ignored) {}
      }

    }
    return ret;
  }

}
