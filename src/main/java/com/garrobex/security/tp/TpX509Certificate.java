/*
 * Exposes native certificate queries over encoded certificate bytes; AutoCloseable, so it fits
 * try-with-resources.
 */
package com.garrobex.security.tp;

public class TpX509Certificate implements AutoCloseable {
    private long mNativeHandle;

    private native void initializeNative(byte[] encoded);

    public native void close();

    public TpX509Certificate(byte[] encoded) {
        mNativeHandle = 0;
        initializeNative(encoded);
    }

    public static final byte TP_OID_PKIX_CE_SUBJECT_KEY_ID[] = {
        (byte)0x03, (byte)0x55, (byte)0x1D, (byte)0x0E,
    };

    public native byte[] getIssuerAndSerialNumber();

    public native byte[] getExtensionByOid(byte oidEncoded[]);

    public native String getEmailAddress();

    static {
        // Runs at class load, so the native methods are linked before any constructor call.
        System.loadLibrary("androidtp");
    }
}
