package com.garrobex.security.secureemail.processors;

import com.garrobex.security.secureemail.constants.Certificate;
import com.garrobex.security.secureemail.constants.EncodingType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

import secureemail.SecureEmailLibrary;

/** Binds the native key-store calls to the Java stand-in of the S/MIME library. */
@Implements(KeyStoreProcessor.class)
public class ShadowKeyStoreProcessor {
    private SecureEmailLibrary library;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void initializeNative(EncodingType type, Object context) {
        library = new SecureEmailLibrary(context);
    }

    @Implementation
    protected int getPersonalCertificates(ArrayList<Certificate> certificates) {
        return library.getPersonalCertificates(certificates);
    }

    @Implementation
    protected int getRecipientCertificates(String email, ArrayList<Certificate> certificates) {
        return library.getRecipientCertificates(email, certificates);
    }
}
