/*
 * Java side of a native keystore. Loading the class loads the secureemail library, and the
 * constructor passes the encoding type and store context to native setup. The certificate queries
 * run in native code: they fill the list the caller supplies and return an int code, which
 * errorCodeToString turns into text.
 */
package com.garrobex.security.secureemail.processors;

import android.util.Log;

import com.garrobex.security.secureemail.constants.Certificate;
import com.garrobex.security.secureemail.constants.EncodingType;

import java.util.ArrayList;

public class KeyStoreProcessor implements AutoCloseable {
    private static final String TAG = "KeyStoreProcessor";
    /**
     * finalize treats any non-zero value as a processor whose close was never called.
     */
    private long mNativeHandle;

    static {
        System.loadLibrary("secureemail");
    }

    /**
     * The JNI function for S/MIME, PGP and CMS keystore processing.
     */
    public KeyStoreProcessor(EncodingType encType, Object storeContext) {
        mNativeHandle = 0;
        initializeNative(encType, storeContext);
    }

    /**
     * Only logs a warning and releases nothing, so the caller must still call close.
     */
    protected void finalize() {
        if (mNativeHandle != 0) {
            Log.w(TAG, "dispose function is not called before on KeyStoreProcessor object.");
        }
    }

    // native methods
    private native void initializeNative(EncodingType enctype, Object storeContext);
    public native boolean isSecureEmailTypeSupported();
    public native String errorCodeToString(int errorCode);
    @Override
    public native void close();
    public native int certificateManagerInit();
    public native int getPersonalCertificates(ArrayList<Certificate> certs);
    public native int getRecipientCertificates(String emailAddress, ArrayList<Certificate> certs);

}
