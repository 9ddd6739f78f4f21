package util;

import app.common.Logger2;

/**
 * Another name of the logger: the members of pimutil.PimLog and a few more, each handing on to app.common.Logger2.
 */
public final class PimLog extends pimutil.PimLog {
    public static final String TAG = Logger2.TAG;

    private PimLog() {}

    public static String currentMethodName() { return Logger2.currentMethodName(); }
}
