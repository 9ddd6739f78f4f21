package com.garrobex.security.tp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import androidtp.AndroidTpLibrary;

/**
 * Binds the native certificate calls to the Java stand-in of the androidtp library. The class's own
 * static initializer is kept (Robolectric makes its loadLibrary a no-op), since it also sets the
 * subject key identifier's OID.
 */
@Implements(TpX509Certificate.class)
public class ShadowTpX509Certificate {
    private AndroidTpLibrary library;

    @Implementation
    protected void initializeNative(byte[] encoded) {
        library = new AndroidTpLibrary(encoded);
    }

    @Implementation
    protected void close() {
        library = null;
    }

    @Implementation
    protected byte[] getIssuerAndSerialNumber() {
        return library.getIssuerAndSerialNumber();
    }

    @Implementation
    protected byte[] getExtensionByOid(byte[] oidEncoded) {
        return library.getExtensionByOid(oidEncoded);
    }

    @Implementation
    protected String getEmailAddress() {
        return library.getEmailAddress();
    }
}
