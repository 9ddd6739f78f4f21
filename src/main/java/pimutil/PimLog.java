package pimutil;

import app.common.Logger2;

/**
 * Another name of the logger: each member hands on to app.common.Logger2. util.PimLog extends it.
 */
public class PimLog {
    protected PimLog() {}

    public static void debug(String tag, String format, Object... args) { Logger2.debug(tag, format, args); }
    public static void info(String tag, String format, Object... args) { Logger2.info(tag, format, args); }
    public static void warn(String tag, String format, Object... args) { Logger2.warn(tag, format, args); }
    public static void error(String tag, String format, Object... args) { Logger2.error(tag, format, args); }
    public static void exception(String tag, Throwable tr, String format, Object... args) { Logger2.exception(tag, tr, format, args); }
}
