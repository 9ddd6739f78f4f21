package logging;

import app.common.Logger2;

/**
 * Logging calls of the email settings screens; each member hands on to app.common.Logger2.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void logException(String tag, Throwable tr, String format, Object... args) { Logger2.logException(tag, tr, format, args); }
}
