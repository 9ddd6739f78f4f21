/*
 * Generates secret keys by filling a byte array from a SecureRandom, with the byte count derived
 * from a key size in bits. Nested subclasses for RC2, RC4 and RC5 fix a default size of 128 bits
 * and the algorithm name, and add their own key-size limits. The constructor tries to set a
 * default random source; if that fails, every key request fails until an init call supplies one.
 */
package com.garrobex.security.crypto.provider.kg;

import com.garrobex.security.crypto.provider.cipher.RawSecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;

public class SecretKeyGenSpi
    extends KeyGeneratorSpi
{
    public static class RC2KeyGenSpi
        extends SecretKeyGenSpi
    {
        public RC2KeyGenSpi()
        {
            super(128, "RC2");
        }

        @Override
        protected void engineInit(int keysize,
                                  SecureRandom random)
        {
            // RC2 sizes must lie between 1 and 1024 bits.
            if (keysize < 1 || keysize > 1024)
            {
                throw new InvalidParameterException("Invalid key spec RC2");
            }
            super.engineInit(keysize, random);
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params,
                                  SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            if (params == null)
            {
                throw new InvalidAlgorithmParameterException("params is null");
            }
            if (!(params instanceof RC2ParameterSpec))
            {
                throw new InvalidAlgorithmParameterException("Invalid Algorithm parameter for RC2");
            }
            RC2ParameterSpec spec = (RC2ParameterSpec)params;
            // The spec's effective key bits become the key size.
            super.engineInit(spec.getEffectiveKeyBits(), random);
        }
    }

    public static class RC4KeyGenSpi
        extends SecretKeyGenSpi
    {
        public RC4KeyGenSpi()
        {
            super(128, "RC4");
        }

        @Override
        protected void engineInit(int keysize,
                                  SecureRandom random)
        {
            // Only an upper limit of 2048 bits is checked here.
            if (keysize > 2048)
            {
                throw new InvalidParameterException("Invalid key spec RC4");
            }
            super.engineInit(keysize, random);
        }
    }

    public static class RC5KeyGenSpi
        extends SecretKeyGenSpi
    {
        public RC5KeyGenSpi()
        {
            super(128, "RC5");
        }

        @Override
        protected void engineInit(int keysize,
                                  SecureRandom random)
        {
            // RC5 sizes above 128 bits are refused.
            if (keysize > 128)
            {
                throw new InvalidParameterException("Invalid key spec RC5");
            }
            super.engineInit(keysize, random);
        }
    }

    private SecureRandom random;

    private int keySize = 0;

    /**
     * The size restored by the init calls that take no size; it is set only in the constructor.
     */
    private int defaultKeySize = 0;

    private String algorithmName;

    /**
     * This is a generic class for creating Secret Keys.
     */
    public SecretKeyGenSpi(int size,
                           String algoName)
    {
        super();
        keySize = size;
        defaultKeySize = size;
        algorithmName = algoName;
        try
        {
            // engineInit is virtual, so a subclass's range check already runs here; the default of
            // 128 passes all three checks.
            engineInit(keySize, SecureRandom.getInstance("PRNG"));
        }
        catch (NoSuchAlgorithmException e)
        {
            // stays uninitialized; engineGenerateKey reports it
        }
    }

    private SecureRandom getRandom()
    {
        return random;
    }

    @Override
    protected SecretKey engineGenerateKey()
    {
        if (random == null)
        {
            // Reached when no random source was ever set, or when an init call passed null.
            throw new IllegalStateException(algorithmName + "-" + keySize + " key generator not initialized");
        }
        // Bits round up to bytes: 40 bits give 5 bytes, 1 bit gives 1 and 128 bits give 16.
        byte key[] = new byte[(keySize + 7) >> 3];
        random.nextBytes(key);
        return new RawSecretKey(key, algorithmName);
    }

    @Override
    protected void engineInit(int keysize,
                              SecureRandom random)
    {
        this.random = random;
        keySize = keysize;
    }

    @Override
    protected void engineInit(SecureRandom random)
    {

        // Goes through the sized init, which a subclass may override, so subclass limits apply to
        // the default size too.
        engineInit(defaultKeySize, random);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params,
                              SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // Only a null spec is accepted, and it resets the size to the default.
        if (params != null)
        {
            throw new InvalidAlgorithmParameterException("no parameters required for this algorithm");
        }
        engineInit(defaultKeySize, random);
    }
}
