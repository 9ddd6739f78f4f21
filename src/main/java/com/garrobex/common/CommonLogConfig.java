package com.garrobex.common;

import android.util.Log;

/**
 * The log tag of the shared PIM code, and whether its debug lines are written.
 */
public final class CommonLogConfig {
    public static final String LOG_TAG = "PimCommon";

    public static final boolean DEBUG_ENABLED = Log.isLoggable(LOG_TAG, Log.DEBUG);

    private CommonLogConfig() {
    }
}
