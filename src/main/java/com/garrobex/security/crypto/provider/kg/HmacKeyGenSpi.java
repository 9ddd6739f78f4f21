/*
 * Generates HMAC secret keys by asking the native keyGen call for random blocks of a fixed length
 * and joining them up to the requested size. Each nested subclass fixes a digest name, giving key
 * names such as HmacSHA256, and a numeric algorithm id that picks the block length. The random
 * source is adapted from the caller's SecureRandom at init, or from null on first use, and its
 * lock is held while blocks are drawn.
 */
package com.garrobex.security.crypto.provider.kg;

import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.headers.HmacAlgID;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;
import com.garrobex.security.crypto.provider.status.NativeStatus;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class HmacKeyGenSpi
    extends KeyGeneratorSpi
    implements HmacAlgID
{
    public static class HmacMD5KeyGenSpi extends HmacKeyGenSpi
    {
        public HmacMD5KeyGenSpi()
        {
            super("MD5", 3);
        }
    }

    public static class HmacSHA1KeyGenSpi extends HmacKeyGenSpi
    {
        public HmacSHA1KeyGenSpi()
        {
            super("SHA1", 4);
        }
    }

    public static class HmacSHA224KeyGenSpi extends HmacKeyGenSpi
    {
        public HmacSHA224KeyGenSpi()
        {
            super("SHA224", 5);
        }
    }

    public static class HmacSHA256KeyGenSpi extends HmacKeyGenSpi
    {
        public HmacSHA256KeyGenSpi()
        {
            super("SHA256", 6);
        }
    }

    public static class HmacSHA384KeyGenSpi extends HmacKeyGenSpi
    {
        public HmacSHA384KeyGenSpi()
        {
            super("SHA384", 7);
        }
    }

    public static class HmacSHA512KeyGenSpi extends HmacKeyGenSpi
    {
        public HmacSHA512KeyGenSpi()
        {
            super("SHA512", 8);
        }
    }

    public class HmacSecretKey extends SecretKeySpec
    {
        public HmacSecretKey(byte[] key, String algName)
        {
            super(key, algName);
        }
    }

    private ExtendedSecureRandomSpi rng = null;
    private byte[] keyBytes = null;
    /**
     * Requested key size in bits; 0 means the block length is used, so id 6 with 32-byte blocks
     * gives 256 bits.
     */
    private int keySize = 0;
    private int algorithmId;
    private String name;
    long hCtx = 0;

    HmacKeyGenSpi(String digestName,
                  int algorithmId)
    {
        name = "Hmac" + digestName;
        this.algorithmId = algorithmId;
    }

    @Override
    protected synchronized SecretKey engineGenerateKey()
    {
        if (keySize == 0)
        {
            // The first use without an explicit size fixes keySize to the block length in bits.
            keySize = (getKeyLength()) * 8;
        }
        // Bits round up to whole bytes: 100 bits give 13 bytes, and 256 give 32.
        int length = (keySize + 7) / 8;
        byte[] key = new byte[length];
        if (rng == null)
        {
            // Without an init call, the rng comes from adapting a null SecureRandom.
            engineInit((SecureRandom)null);
        }
        rng.acquireLock();
        try
        {
            int off = 0;
            while (length > 0)
            {
                // Each round draws a fresh full block, and only the bytes still needed are copied.
                byte[] result = new byte[getKeyLength()];
                NativeStatus.check(keyGen(algorithmId,
                                          rng.rngCtx,
                                          result,
                                          GlobalContext.getContext()));
                // Example with id 4 (20-byte blocks) and 600 bits: 75 bytes are filled as 20, 20,
                // 20 and 15 over four native calls.
                int count = result.length < length ? result.length : length;
                System.arraycopy(result, 0, key, off, count);
                length -= count;
                off += count;
            }
        }
        finally
        {
            rng.releaseLock();
        }
        return new HmacSecretKey(key, name);
    }

    @Override
    protected synchronized void engineInit(AlgorithmParameterSpec params,
                                           SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // Parameter specs are always refused, whatever they hold.
        throw new InvalidAlgorithmParameterException(name + " key generation does not take any parameters");
    }

    @Override
    protected synchronized void engineInit(int keySize,
                                           SecureRandom random)
    {
        // The size is in bits and is kept as given; the random source is then set through the
        // one-argument init.
        this.keySize = keySize;
        engineInit(random);
    }

    @Override
    protected synchronized void engineInit(SecureRandom random)
    {
        rng = RandomAdapter.adapt(random);
    }

    private int getKeyLength()
    {
        // Maps the algorithm id to a block length in bytes: ids 3 to 8, the ones the nested
        // subclasses pass, give 16, 20, 28, 32, 48 and 64, and unlisted ids give 0.
        switch (algorithmId)
        {
        case 3:
        case 260:
        case 516:
            return 16;
        case 4:
            return 20;
        case 5:
            return 28;
        case 6:
            return 32;
        case 7:
            return 48;
        case 8:
            return 64;
        case 521:
            return 24;
        case 522:
            return 32;
        default:
            return 0;
        }
    }

    private static native int keyGen(int algId,
                                     long contextAddr,
                                     byte[] result,
                                     long threadContext);
}
