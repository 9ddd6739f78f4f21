/*
 * Path-string helpers that find the last separator and the extension dot, treating both '/' and
 * '\\' as separators on any platform; getName returns the text after that dot.
 */
package io.util;

import java.io.File;

public class FileNameUtils {

  public static final String EXTENSION_SEPARATOR = new Character('.').toString();

  private static final char    SYSTEM_SEPARATOR = File.separatorChar;
  private static       char    normalizedSeparator;

  static {
    // normalizedSeparator is set to the separator the platform does not use.
    if (isWindows()) {
      normalizedSeparator = '/';
    } else {
      normalizedSeparator = '\\';
    }
  }

  static boolean isWindows() {
    return SYSTEM_SEPARATOR == '\\';
  }

  public static String getName(String filename) {
    if (filename == null) {
      return null;
    }
    // For example "dir/a.txt" gives index 5 and returns "txt", while "dir/a" returns an empty
    // string.
    final int index = indexOfExtension(filename);
    if (index == -1) {
      return "";
    }
    return filename.substring(index + 1);
  }

  public static int indexOfExtension(String filename) {
    if (filename == null) {
      return -1;
    }
    final int extensionPos = filename.lastIndexOf(46);
    final int lastSeparator = indexOfLastSeparator(filename);
    // A dot before the last separator belongs to a directory: "a.b/c" has its dot at 1 and its
    // separator at 3, so -1.
    return lastSeparator > extensionPos ? -1 : extensionPos;
  }

  public static int indexOfLastSeparator(String filename) {
    if (filename == null) {
      return -1;
    }
    final int lastUnixPos = filename.lastIndexOf(47);
    final int lastWindowsPos = filename.lastIndexOf(92);
    return Math.max(lastUnixPos, lastWindowsPos);
  }

}
