/*
 * Converts milliseconds to whole seconds, truncating (1999 gives 1), and keeps -1 unchanged.
 */
package util;

public final class TimeUtil {
  public static int toSeconds(int millis) {
    return millis == -1 ? -1 : millis / 1000;
  }
}
