/*
 * Implements DSA signing and verifying as a JCA SignatureSpi on top of native calls. Data from
 * engineUpdate either feeds a fixed hash function chosen by a nested subclass or, with the public
 * no-argument constructor, is buffered and passed unchanged to the native code as the digest. Each
 * init call first releases any earlier native key and params. It then builds a native params
 * handle and a key handle from the translated key, and sign and verify work on those handles. The
 * native sign call leaves its output in r and s, and the verify call leaves its outcome in result.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.md.HashFunction;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;
import com.garrobex.security.crypto.provider.status.NativeStatus;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.util.SignatureCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class DSASignatureSpi extends SignatureSpi
{
    /**
     * Each nested class binds one hash class; its constructor instantiates that class and turns
     * buffering off.
     */
    public static class SHA1withDSA extends DSASignatureSpi
    {
        public SHA1withDSA()
        {
            super(HashFunction.SHA1.class);
        }
    }

    public static class SHA224withDSA extends DSASignatureSpi
    {
        public SHA224withDSA()
        {
            super(HashFunction.SHA224.class);
        }
    }

    public static class SHA256withDSA extends DSASignatureSpi
    {
        public SHA256withDSA()
        {
            super(HashFunction.SHA256.class);
        }
    }

    public static class SHA384withDSA extends DSASignatureSpi
    {
        public SHA384withDSA()
        {
            super(HashFunction.SHA384.class);
        }
    }

    public static class SHA512withDSA extends DSASignatureSpi
    {
        public SHA512withDSA()
        {
            super(HashFunction.SHA512.class);
        }
    }

    /**
     * Adapted from the SecureRandom given to engineInitSign; it stays null after engineInitVerify,
     * so only signing locks it.
     */
    private ExtendedSecureRandomSpi rng;
    private DSAJNIPublicKey publicKey;
    private DSAJNIPrivateKey privateKey;
    /**
     * Decides whether buffer or hashFunction holds the data. The public constructor sets only
     * buffer, the hash constructor sets only hashFunction, and every use checks this flag first.
     */
    private boolean useBuffer;
    private ByteArrayOutputStream buffer;
    private HashFunction hashFunction;
    /**
     * Native key and params with their handles; the handles are usable only while key and params
     * are live, and cleanUp destroys both.
     */
    private IDLCJNIKey.LiveKey key;
    private long keyHandle;
    private IDLCJNIParams.LiveParams params;
    private long paramsHandle;
    // r, s and result are filled in by the native code
    private byte[] r;
    private byte[] s;
    private int result;

    public DSASignatureSpi()
    {
        buffer = new ByteArrayOutputStream();
        useBuffer = true;
    }

    DSASignatureSpi(Class<? extends HashFunction> hashClass)
    {
        try
        {
            // newInstance needs an accessible no-argument constructor; any failure, including one
            // thrown by that constructor, becomes an IllegalStateException.
            hashFunction = hashClass.newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        useBuffer = false;
    }

    private void checkInit() throws SignatureException
    {
        // Either key counts as initialised, so update is allowed after sign or verify init alike;
        // sign and verify then each check for their own key.
        if (privateKey == null
            && publicKey == null)
        {
            throw new SignatureException("Not initialised");
        }
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param)
    {
        return null;
    }

    @Override
    protected synchronized void engineInitSign(PrivateKey pk)
    {
        engineInitSign(pk, null);
    }

    @Override
    protected synchronized void engineInitSign(PrivateKey pk,
                                               SecureRandom sr)
    {
        // cleanUp runs before anything else, so a re-init drops pending data and frees the
        // previous native key and params.
        cleanUp();
        this.rng = RandomAdapter.adapt(sr);
        privateKey = (DSAJNIPrivateKey)DSAKeyFactorySpi.translateKey(pk);
        // getLiveParams gives a fresh wrapper with no handle, so createParams does not hit its
        // already-created check; here the rng context goes to the native setup, while the verify
        // path passes none.
        params = privateKey.getParams().getLiveParams();
        paramsHandle = params.createParams(rng.rngCtx);
        // The key is built on the params handle, so the params must exist first.
        key = privateKey.createKey(paramsHandle);
        keyHandle = key.getHandle();
    }

    @Override
    protected synchronized void engineInitVerify(PublicKey pk)
    {
        cleanUp();
        publicKey = (DSAJNIPublicKey)DSAKeyFactorySpi.translateKey(pk);
        params = publicKey.getParams().getLiveParams();
        // getOrCreateHandle creates the handle with a zero random context.
        paramsHandle = params.getOrCreateHandle();
        key = publicKey.createKey(paramsHandle);
        keyHandle = key.getHandle();
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value)
    {
        throw new InvalidParameterException("this method is not supported.");
    }

    @Override
    protected synchronized byte[] engineSign() throws SignatureException
    {
        try
        {
            if (privateKey == null)
            {
                throw new SignatureException("Not initialised for sign");
            }
            // Consumes the pending data: the buffer is reset or the hash is finished, so the next
            // signature starts from nothing.
            byte[] digest = getDigest();
            byte[] signature;
            // The rng lock is held across the native call and the encoding, and the finally
            // releases it even if the status check or encoding fails.
            rng.acquireLock();
            try
            {
                NativeStatus.check(idlcNoHashSign(paramsHandle,
                                                  keyHandle,
                                                  digest,
                                                  GlobalContext.getContext()));
                signature = SignatureCodec.encode(r, s);
            }
            finally
            {
                rng.releaseLock();
            }
            return signature;
        }
        finally
        {
            // Clears the native outputs on every exit, success or failure, so no r or s outlives
            // the call.
            s = r = null;
        }
    }

    @Override
    protected synchronized void engineUpdate(byte b) throws SignatureException
    {
        checkInit();
        if (useBuffer)
        {
            buffer.write(b);
        }
        else
        {
            hashFunction.engineUpdate(b);
        }
    }

    @Override
    protected synchronized void engineUpdate(byte[] b,
                                             int off,
                                             int len)
        throws SignatureException
    {
        checkInit();
        // The range is checked before anything is written to the buffer or the hash.
        ArrayChecks.checkRange(b, off, len);
        if (useBuffer)
        {
            buffer.write(b, off, len);
        }
        else
        {
            hashFunction.engineUpdate(b, off, len);
        }
    }

    @Override
    protected synchronized boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {
        if (publicKey == null)
        {
            throw new SignatureException("Not initialized for verify");
        }
        // Both halves are sized to the subprime length; for example, a 20-byte q gives two 20-byte
        // arrays for decode to fill.
        byte[] signatureR = new byte[publicKey.params.getSubprime().length];
        byte[] signatureS = new byte[signatureR.length];
        try
        {
            SignatureCodec.decode(sigBytes, signatureR, signatureS);
        }
        catch (IOException e)
        {
            // Decode errors surface as a SignatureException that keeps the IOException as its
            // cause.
            throw new SignatureException(e.getMessage(), e);
        }
        byte[] digest = getDigest();
        NativeStatus.check(idlcNoHashVerify(paramsHandle,
                                            keyHandle,
                                            digest,
                                            signatureR,
                                            signatureS,
                                            GlobalContext.getContext()));
        // Only a native result of 1 counts as a valid signature; any other value returns false.
        return result == 1;
    }

    private byte[] getDigest()
    {
        byte[] digest;
        // In buffer mode the raw accumulated bytes serve as the digest; in hash mode the hash is
        // finished instead.
        if (useBuffer)
        {
            digest = buffer.toByteArray();
            buffer.reset();
        }
        else
        {
            digest = hashFunction.engineDigest();
        }
        return digest;
    }

    private void cleanUp()
    {
        // Taking a digest discards any data left from an earlier use.
        getDigest();
        // The key is destroyed before the params whose handle it was built on, the reverse of the
        // order of creation.
        if (key != null)
        {
            key.destroy();
            key = null;
        }
        if (params != null)
        {
            params.destroy();
            params = null;
        }
        // Clearing both keys makes checkInit fail until the next init call.
        privateKey = null;
        publicKey = null;
        rng = null;
        s = r = null;
        result = 0;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Frees native key and params when the object is collected without another init.
        cleanUp();
        super.finalize();
    }

    /**
     * Signs the given bytes as they are, without hashing them again; the returned status goes to
     * NativeStatus.check.
     */
    private native int idlcNoHashSign(long params,
                                      long key,
                                      byte[] hash,
                                      long ctx);

    private native int idlcNoHashVerify(long params,
                                        long key,
                                        byte[] hash,
                                        byte[] signatureR,
                                        byte[] signatureS,
                                        long ctx);
}
