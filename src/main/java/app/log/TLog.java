/*
 * Android logging helpers that prefix a category with "TRuntime." to form the tag and log only
 * when that tag is enabled at the given level.
 */
package app.log;

import android.util.Log;

public final class TLog {
  private static String tagFor(String what) {
    return "TRuntime." + what;
  }

  public static void debug(String what, String message, Object arg) {
    final String tag = tagFor(what);
    // Checking isLoggable first means String.format is skipped entirely when this level is
    // disabled for the tag.
    if (Log.isLoggable(tag, Log.DEBUG)) {
      Log.d(tag, String.format(message, arg));
    }
  }

  public static void debugArgs(String what, String message, Object... args) {
    final String tag = tagFor(what);
    if (Log.isLoggable(tag, Log.DEBUG)) {
      Log.d(tag, String.format(message, args));
    }
  }

  public static void info(String what, String message, Object arg) {
    final String tag = tagFor(what);
    if (Log.isLoggable(tag, Log.INFO)) {
      Log.i(tag, String.format(message, arg));
    }
  }

  public static void warn(String what, String message, Object arg) {
    final String tag = tagFor(what);
    if (Log.isLoggable(tag, Log.WARN)) {
      Log.w(tag, String.format(message, arg));
    }
  }

  /**
   * Unlike the others, the message is logged as is, without formatting, with the throwable's stack
   * trace attached.
   */
  public static void error(String string, String s, Throwable runtime) {
    final String tag = tagFor(string);
    if (Log.isLoggable(tag, Log.ERROR)) {
      Log.e(tag, s, runtime);
    }
  }

}
