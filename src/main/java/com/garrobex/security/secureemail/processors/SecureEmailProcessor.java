/*
 * Java side of the native message engine. Loading the class loads the secureemail library, and the
 * constructor passes the encoding type and store context to native setup. Setters put sender and
 * recipient identifiers, addresses, cipher and signing options into native state. encodeMessage
 * and decodeMessage read a whole message from an in-memory input stream and write the result to an
 * output stream. Getters report algorithms and signer or recipient details, several of them by
 * filling a stream or list the caller passes in. The instance must be closed, because finalize
 * only warns.
 */
package com.garrobex.security.secureemail.processors;

import android.util.Log;

import com.garrobex.security.secureemail.constants.ContentCipher;
import com.garrobex.security.secureemail.constants.EncodingAction;
import com.garrobex.security.secureemail.constants.EncodingType;
import com.garrobex.security.secureemail.constants.EntityIdentifierType;
import com.garrobex.security.secureemail.constants.HashAlgorithm;
import com.garrobex.security.secureemail.constants.KeyExchangeAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureAlgorithm;
import com.garrobex.security.secureemail.constants.SignatureStatus;
import com.garrobex.security.secureemail.constants.SigningType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SecureEmailProcessor implements AutoCloseable {
    private static final String TAG = "SecureEmailProcessor";
    /**
     * A non-zero value at finalization is reported as a missing close.
     */
    private long mNativeHandle;

    static {
        System.loadLibrary("secureemail");
    }

    /**
     * The JNI function for S/MIME and PGP message processing.
     */
    public SecureEmailProcessor(EncodingType encType, Object storeContext) {
        mNativeHandle = 0;
        initializeNative(encType, storeContext);
    }

    /**
     * Only logs a warning and releases nothing.
     */
    protected void finalize() {
       if (mNativeHandle != 0) {
           Log.w(TAG, "dispose function is not called before on SecureEmailProcessor object.");
       }
    }

    private native void initializeNative(EncodingType enctype, Object storeContext);
    public native boolean isSecureEmailTypeSupported();
    public native HashAlgorithm getHashType();
    public native void setHashAlgorithm(HashAlgorithm algorithm);
    /**
     * Returns an int code, and errorCodeToString gives the text for that code.
     */
    public native int decodeMessage(ByteArrayInputStream is, ByteArrayOutputStream os);
    public native void setSenderSigningEntry(EntityIdentifierType type, ByteArrayInputStream identifer);
    public native void setSenderEncryptionEntry(EntityIdentifierType type, ByteArrayInputStream identifer);
    public native void addRecipientEntry(EntityIdentifierType type, ByteArrayInputStream identifer, String unused);
    public native void setCacheFilename(String filename);
    public native void setEmailAddress(String email);
    public native void setEnterpriseMode(boolean enable);
    public native void setIncludeCertificates(boolean include);
    public native void setCipherPreferences(int cipherpref);
    /**
     * The stream is supplied in the same call as the clear-signed flag.
     */
    public native void setClearSigned(boolean clearSigned, ByteArrayInputStream is);
    public native void setEncoding(EncodingAction mode);
    public native KeyExchangeAlgorithm getKeyExchangeAlgorithm();
    public native EncodingAction getEncoding();
    public native int encodeMessage(ByteArrayInputStream is, ByteArrayOutputStream os);
    public native SigningType getSigningType();
    public native SignatureStatus getSignatureStatus();
    /**
     * Writes the identifier bytes into the given stream and returns what kind of identifier they
     * are.
     */
    public native EntityIdentifierType getSignerId(ByteArrayOutputStream identifer);
    public native void getSignerCertificate(ByteArrayOutputStream certDERBytes);
    public native void getSignerCmsCertificate(ArrayList<byte[]> subjectList);
    public native String getSignerEmailAddress();
    public native ContentCipher getContentCipher();
    /**
     * All three lists are output parameters that native code fills with byte arrays.
     */
    public native void getRecipientInfo(ArrayList<byte[]> recipientIssuerAndSerial,
                                   ArrayList<byte[]> recipientSka,
                                   ArrayList<byte[]> originatorSkI);
    public native SignatureAlgorithm getSignatureAlgorithmType();
    public native String errorCodeToString(int errorCode);
    @Override
    public native void close();

}
