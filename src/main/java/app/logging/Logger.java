package app.logging;

import app.common.Logger2;

/**
 * Another name of the logger; its callers log through Logger2 with this tag.
 */
public final class Logger {
    public static final String LOG_TAG = Logger2.TAG;

    private Logger() {}
}
