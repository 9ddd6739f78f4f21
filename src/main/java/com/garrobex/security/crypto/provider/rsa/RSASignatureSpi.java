/*
 * Signs and verifies with RSA keys through two native calls, in one of two input modes. The public
 * no-argument constructor stores caller bytes in a buffer as a ready-made digest, and the length
 * of those bytes picks the digest type. The nested subclasses instead feed input through a
 * HashFunction and use a fixed type code. An init call translates the key through
 * RSAKeyFactorySpi, clears the other key and drops old input; update calls then add input, and
 * engineSign or engineVerify turns it into a digest and calls native code on copies of the key and
 * its params. Each native call returns a status code and passes its result back through the
 * signature or verified field.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.status.NativeStatus;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.md.HashFunction;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class RSASignatureSpi extends SignatureSpi {
    /**
     * Upper bound on buffered input in buffer mode; 64 is also the longest length getDigest
     * accepts.
     */
    protected static final int MAX_DIGEST_LENGTH = 64;
    /**
     * After an init call exactly one of these two keys is set; with both null, checkInit rejects
     * every update, sign and verify call.
     */
    protected RSAJNIPrivateKey privateKey;
    protected RSAJNIPublicKey publicKey;
    
    // ~ internal data -----------------------------------
    // Set by the native sign and verify calls.
    private volatile byte[] signature;
    /**
     * Only the value 1 counts as a match in engineVerify.
     */
    private volatile int verified;
    
    /**
     * True only for the no-argument constructor, which leaves hashFunction null; the subclass
     * constructor leaves buffer null, so each mode touches only its own field.
     */
    protected boolean usesBuffer;
    /** Buffer for storing the message digest. */
    protected ByteArrayOutputStream buffer;
    
    /** Hash function to update the digest */
    protected HashFunction hashFunction;
    
    /** Hash function type */
    protected int digestType;
    
    public RSASignatureSpi() {
        this.usesBuffer = true;
        this.buffer = new ByteArrayOutputStream();
    }
    
    /**
     * The hash is built through its no-argument constructor, and any failure becomes an
     * IllegalStateException, so a subclass whose hash can't be built can't be constructed.
     */
    protected RSASignatureSpi(Class<? extends HashFunction> hashFunction, int digestType) {
        try {
            this.hashFunction = hashFunction.newInstance();
            this.digestType = digestType;
            this.usesBuffer = false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    
    protected void checkInit() throws SignatureException {
        if (this.privateKey == null && this.publicKey == null) {
            throw new SignatureException("Not initialised");
        }
    }
    
    @Override
    @Deprecated
    protected synchronized Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameters accepted");
    }
    
    @Override
    protected synchronized void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // Clearing publicKey makes the instance sign-only until the next init; the cast needs the
        // translated key to be an RSAJNIPrivateKey.
        this.privateKey = (RSAJNIPrivateKey)RSAKeyFactorySpi.INSTANCE.engineTranslateKey(key);
        this.publicKey = null;
        // Input fed under the previous key must not become part of the next signature or check.
        discardInput();
    }
    
    @Override
    protected synchronized void engineInitVerify(PublicKey key) throws InvalidKeyException {
        this.publicKey = (RSAJNIPublicKey)RSAKeyFactorySpi.INSTANCE.engineTranslateKey(key);
        this.privateKey = null;
        discardInput();
    }

    /**
     * Drops data left from an earlier use, so a new init starts with empty input.
     */
    private void discardInput() {
        if (this.usesBuffer) {
            this.buffer.reset();
        } else {
            this.hashFunction.engineDigest();
        }
    }
    
    @Override
    @Deprecated
    protected synchronized void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("No parameters accepted");
    }

    @Override
    protected synchronized byte[] engineSign() throws SignatureException {
        try {
            // checkInit also accepts an instance set up for verifying, which is why privateKey is
            // tested separately.
            checkInit();
            if (this.privateKey == null) {
                throw new SignatureException("Not initialised for sign");
            }
            // In buffer mode getDigest empties the buffer, so the input is used up even if the
            // native call then fails.
            byte[] digest = getDigest();
            RSAParams myParams = this.privateKey.getKeyParams();
            try {
                // The native call works on a copy made with myParams; the two finally blocks
                // destroy the copy and then the params on every path.
                RSAJNIPrivateKey myKey = RSAJNIKey.copy(this.privateKey, myParams);
                try {
                    // Cleared before the call so that a value left from an earlier call can't be
                    // returned.
                    this.signature = null;
                    int status = rsaPKCS1v15NoHashSign(myParams.getRSAParams(), myKey.privateKey,
                        this.digestType, digest, GlobalContext.getContext()
                    );
                    // native status for a key too small for the digest
                    if (status == 57635) {
                        throw new SignatureException("RSA operation not possible due to size");
                    }
                    
                    // NativeStatus.check handles every status other than the one tested above;
                    // once it returns, the field set by the native call is the result.
                    NativeStatus.check(status);
                    return this.signature;
                } finally {
                    // The return value has already been read, so this clear only stops the
                    // instance from holding on to the signature.
                    this.signature = null;
                    myKey.destroy();
                }
            } finally {
                myParams.destroy();
            }
        } catch (RuntimeException e) {
            // Runtime failures from key copying or status checks reach the caller as the
            // SignatureException that the Signature API declares.
            throw new SignatureException(e);
        }
    }

    @Override
    protected synchronized void engineUpdate(byte b) throws SignatureException {
        checkInit();
        if (this.usesBuffer) {
            this.buffer.write(b);
        } else {
            this.hashFunction.engineUpdate(b);
        }
    }

    @Override
    protected synchronized void engineUpdate(byte[] array, int offset, int length) throws SignatureException {
        checkInit();
        // Bounds are checked before any byte is stored, so a bad range adds no input.
        ArrayChecks.checkBounds(array, offset, length);
        if (this.usesBuffer) {
            this.buffer.write(array, offset, length);
        } else {
            this.hashFunction.engineUpdate(array, offset, length);
        }
    }
    
    @Override
    protected synchronized boolean engineVerify(byte[] sig) throws SignatureException {
        try {
            checkInit();
            if (this.publicKey == null) {
                throw new SignatureException("Not initialised for verify");
            }
            // Rejected before getDigest runs, so in buffer mode the input stays buffered.
            if (sig == null) {
                throw new SignatureException("No passed-in signature");
            }
            byte[] digest = getDigest();
            RSAParams myParams = this.publicKey.getKeyParams();
            try {
                RSAJNIPublicKey myKey = RSAJNIKey.copy(this.publicKey, myParams);
                try {
                    // Reset so a result from an earlier verify can't carry over.
                    this.verified = 0;
                    int status = rsaPKCS1v15NoHashVerify(myParams.getRSAParams(), myKey.publicKey,
                        this.digestType, digest, sig, GlobalContext.getContext()
                    );
                    // these native statuses mean the signature does not verify
                    switch (status) {
                        // For these three statuses the method returns false instead of throwing;
                        // verified is set back to 0 in case the native call changed it.
                        case 58115:
                        case 58123:
                        case 63233:
                            this.verified = 0;
                            break;
                        default:
                            NativeStatus.check(status);
                    }
                    
                    return this.verified == 1;
                } finally {
                    myKey.destroy();
                }
            } finally {
                myParams.destroy();
            }
        } catch (RuntimeException e) {
            throw new SignatureException(e);
        }
    }
    
    /**
     * In buffer mode the buffered bytes are the digest and their length sets digestType; for
     * example 32 bytes gives 4, the code SHA256withRSA passes. Lengths 16, 20, 28, 32, 48 and 64
     * are accepted, and any other length throws.
     */
    private byte[] getDigest() throws SignatureException {
        byte[] digest;
        if (this.usesBuffer) {
            digest = this.buffer.toByteArray();
            int length = digest.length;
            // Tested first, so input longer than 64 bytes is reported as too long rather than as
            // unsupported.
            if (length > MAX_DIGEST_LENGTH)
                throw new SignatureException("Message digest is too long");
            
            if (length == 20)
                this.digestType = 0;
            else if (length == 28)
                this.digestType = 3;
            else if (length == 32)
                this.digestType = 4;
            else if (length == 48)
                this.digestType = 5;
            else if (length == 64)
                this.digestType = 6;
            else if (length == 16)
                this.digestType = 1;
            else {
                throw new SignatureException("Message digest length is not supported");
            }
            // Reached only after a supported length, so input that fails the checks stays buffered
            // until the next init.
            this.buffer.reset();
        } else {
            digest = this.hashFunction.engineDigest();
        }
        return digest;
    }
    
    /**
     * Both take native handles for the params, the key and the context, and return a status code
     * rather than the result.
     */
    private native int rsaPKCS1v15NoHashSign(long rsaParams, long key, int digestType, byte[] digest, long context);
    private native int rsaPKCS1v15NoHashVerify(long rsaParams, long key, int digestType, byte[] digest, byte[] signature, long context);

    /**
     * Each subclass pairs a hash class with the type code that getDigest gives to a digest of that
     * length; for example SHA-512 output is 64 bytes, and both paths use 6.
     */
    public static class SHA512withRSA extends RSASignatureSpi {
        public SHA512withRSA() {
            super(HashFunction.SHA512.class, 6);
        }
    }
    public static class SHA384withRSA extends RSASignatureSpi {
        public SHA384withRSA() {
            super(HashFunction.SHA384.class, 5);
        }
    }
    public static class SHA256withRSA extends RSASignatureSpi {
        public SHA256withRSA() {
            super(HashFunction.SHA256.class, 4);
        }
    }
    public static class SHA224withRSA extends RSASignatureSpi {
        public SHA224withRSA() {
            super(HashFunction.SHA224.class, 3);
        }
    }
    public static class SHA1withRSA extends RSASignatureSpi {
        public SHA1withRSA() {
            super(HashFunction.SHA1.class, 0);
        }
    }
    public static class MD5withRSA extends RSASignatureSpi {
        public MD5withRSA() {
            super(HashFunction.MD5.class, 1);
        }
    }
}
