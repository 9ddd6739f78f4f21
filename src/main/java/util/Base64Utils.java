/*
 * Null-tolerant Base64 encoding: null gives null. Otherwise it uses the DEFAULT flags, or the
 * URL-safe alphabet without line breaks.
 */
package util;

import android.util.Base64;

public final class Base64Utils {
  public static String encodeToBase64(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  public static String encodeToUrlSafeBase64(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
  }
}
