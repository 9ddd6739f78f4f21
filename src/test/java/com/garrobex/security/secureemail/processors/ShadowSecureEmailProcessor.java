package com.garrobex.security.secureemail.processors;

import com.garrobex.security.secureemail.constants.ContentCipher;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.EntityIdentifierType;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.constants.KeyExchangeAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import secureemail.SecureEmailLibrary;

/** Binds the native S/MIME calls to the Java stand-in of the library. */
@Implements(SecureEmailProcessor.class)
public class ShadowSecureEmailProcessor {
    private SecureEmailLibrary library;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void initializeNative(EncodingType type, Object context) {
        library = new SecureEmailLibrary(context);
    }

    @Implementation
    protected int decodeMessage(ByteArrayInputStream in, ByteArrayOutputStream out) {
        return library.decodeMessage(in, out);
    }

    @Implementation
    protected SignatureStatus getSignatureStatus() {
        return library.getSignatureStatus();
    }

    @Implementation
    protected String getSignerEmailAddress() {
        return library.getSignerEmailAddress();
    }

    @Implementation
    protected void getSignerCertificate(ByteArrayOutputStream out) {
        library.getSignerCertificate(out);
    }

    @Implementation
    protected void getSignerCmsCertificate(ArrayList<byte[]> certificates) {
        library.getSignerCmsCertificate(certificates);
    }

    @Implementation
    protected SignatureAlgorithm getSignatureAlgorithmType() {
        return library.getSignatureAlgorithmType();
    }

    @Implementation
    protected HashAlgorithm getHashType() {
        return library.getHashType();
    }

    @Implementation
    protected ContentCipher getContentCipher() {
        return library.getContentCipher();
    }

    @Implementation
    protected KeyExchangeAlgorithm getKeyExchangeAlgorithm() {
        return library.getKeyExchangeAlgorithm();
    }

    @Implementation
    protected EncodingAction getEncoding() {
        return library.getEncoding();
    }

    @Implementation
    protected void getRecipientInfo(ArrayList<byte[]> issuers, ArrayList<byte[]> serials, ArrayList<byte[]> keys) {
        library.getRecipientInfo(issuers, serials, keys);
    }

    @Implementation
    protected void setEncoding(EncodingAction action) {
        library.setEncoding(action);
    }

    @Implementation
    protected void setHashAlgorithm(HashAlgorithm algorithm) {
        library.setHashAlgorithm(algorithm);
    }

    @Implementation
    protected void setIncludeCertificates(boolean include) {
        library.setIncludeCertificates(include);
    }

    @Implementation
    protected void setSenderSigningEntry(EntityIdentifierType type, ByteArrayInputStream identifier) {
        library.setSenderSigningEntry(type, identifier);
    }

    @Implementation
    protected void setSenderEncryptionEntry(EntityIdentifierType type, ByteArrayInputStream identifier) {
        library.setSenderEncryptionEntry(type, identifier);
    }

    @Implementation
    protected void addRecipientEntry(EntityIdentifierType type, ByteArrayInputStream identifier, String email) {
        library.addRecipientEntry(type, identifier, email);
    }

    @Implementation
    protected void setCipherPreferences(int preferences) {
        library.setCipherPreferences(preferences);
    }

    @Implementation
    protected void setClearSigned(boolean clearSigned, ByteArrayInputStream content) {
        library.setClearSigned(clearSigned, content);
    }

    @Implementation
    protected int encodeMessage(ByteArrayInputStream in, ByteArrayOutputStream out) {
        return library.encodeMessage(in, out);
    }
}
