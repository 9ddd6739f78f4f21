/*
 * Loads the certvalidator library and runs native initialization on construction; close and both
 * certificate queries run natively, and the queries return an SBUtilResult.
 */
package com.garrobex.security.sb.pkic;

public class SBUtil implements AutoCloseable {

    static { System.loadLibrary("certvalidator"); }

    public SBUtil() {
        initializeNative();
    }

    public native void close();
    public native SBUtilResult getCurveID(byte[] certArr);
    public native SBUtilResult getUPN(byte[] certArr);

    private native void initializeNative();

    private long mNativeHandle = 0;
}
