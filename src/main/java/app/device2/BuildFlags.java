/*
 * Compile-time debug, logging and verbose switches, all false, plus the shared log tag taken from
 * the app name.
 */
package app.device2;

import app.common.UnifiedEmailConfig;

public class BuildFlags {
    public static final String TAG = UnifiedEmailConfig.getAppName();

    public static final boolean DEBUG_ENABLED = false;

    public static final boolean LOGGING_ENABLED = false;

    public static final boolean VERBOSE_ENABLED = false;
}
