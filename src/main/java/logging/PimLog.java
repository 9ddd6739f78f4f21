package logging;

import android.content.Context;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2.
 */
public final class PimLog {
    private PimLog() {}

    public static void initialize(Context context) { Logger2.initialize(context); }

    public static void verbose(String tag, String format, Object... args) { Logger2.verbose(tag, format, args); }
    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void warning(String tag, String format, Object... args) { Logger2.warning(tag, format, args); }
    public static void warningWithThrowable(String tag, Throwable tr, String format, Object... args) { Logger2.warningWithThrowable(tag, tr, format, args); }
    public static void error(String tag, String format, Object... args) { Logger2.error(tag, format, args); }
    public static void errorWithThrowable(String tag, Throwable tr, String format, Object... args) { Logger2.errorWithThrowable(tag, tr, format, args); }
}
