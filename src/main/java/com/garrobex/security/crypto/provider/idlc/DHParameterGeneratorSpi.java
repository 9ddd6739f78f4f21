/*
 * Generates Diffie-Hellman domain parameters with a single native call and returns them as an
 * AlgorithmParameters backed by DHAlgorithmParametersSpi. Both engineInit forms go through
 * configure, which validates the prime and exponent sizes and only then stores them along with the
 * wrapped random source. Without any init, generation uses 1024 and 512. The random source's lock
 * is held for the whole native call.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.BlackBerryJCA;
import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements <code>AlgorithmParameterGeneratorSpi</code> and is used internally
 * to implement <code>DiffieHellman</code>
 */
public class DHParameterGeneratorSpi extends AlgorithmParameterGeneratorSpi {
    /**
     * These three fields are set together, either by configure or by the default branch of
     * engineGenerateParameters.
     */
    private ExtendedSecureRandomSpi random;
    private int                     primeSize;
    private int                     exponentSize;

    static class Result {
        byte[] q;
        byte[] p;
        byte[] g;
    }

    /**
     * Receives the prime size and the value taken from exponentSize, fills Result with the
     * generated values as byte arrays, and returns a status for NativeStatus.check.
     */
    static native int generateGetDestroy(
        int pSize, int qSize, Result out, long secureRandomCtx, long ctx);

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        // When no init ran, defaults of a 1024-bit prime and a 512-bit exponent are used, with the
        // random source wrapped from a null SecureRandom.
        if (null == random) {
            random = RandomAdapter.wrap((SecureRandom) null);

            primeSize = 1024;
            exponentSize = 512;
        }

        try 
        {
            random.acquireLock();
            Result result = new Result();
            NativeStatus.check(generateGetDestroy(
                primeSize, exponentSize, result, random.rngCtx, GlobalContext.getContext()));
            // The native bytes are read as unsigned big-endian magnitudes, so a leading high bit
            // never gives a negative p or g; L is set to exponentSize.
            DHParameterSpec spec = new DHParameterSpec(
                   new BigInteger(1, result.p),
                   new BigInteger(1, result.g),
                   exponentSize);

            // AlgorithmParameters has a protected constructor, so an empty anonymous subclass
            // builds one directly around DHAlgorithmParametersSpi under this provider with the
            // algorithm name DH.
            AlgorithmParameters params = new AlgorithmParameters(new DHAlgorithmParametersSpi(),
                    BlackBerryJCA.getInstance(),
                    "DH") { };
            params.init(spec);
            return params;
        } catch (InvalidParameterSpecException e) {
            // A rejected spec from init is reported as IllegalStateException, because this method
            // declares no checked exceptions.
            throw new IllegalStateException(e);
        } finally {
            // The lock is released on both success and failure.
            random.releaseLock();
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom sr) {
        if (spec instanceof DHGenParameterSpec) {
            DHGenParameterSpec strict = (DHGenParameterSpec)spec;
            try {
                configure(strict.getPrimeSize(), strict.getExponentSize(), sr);
            } catch (IllegalArgumentException e) {
                // Size errors from configure are reported as the
                // InvalidAlgorithmParameterException expected from this init form.
                throw sneakyThrow(new InvalidAlgorithmParameterException(e.getMessage(), e));
            }
        } else {
            throw sneakyThrow(new InvalidAlgorithmParameterException("Not supported: "
                    + (spec == null ? "null" : spec.getClass())));
        }
    }

    @Override
    protected void engineInit(int primeSize, SecureRandom sr) {
        // An exponent size of 0 tells configure to derive one from the prime size.
        configure(primeSize, 0, sr);
    }

    private void configure(int primeSize, int exponentSize, SecureRandom sr) {
        if (primeSize < 512) {
            throw new IllegalArgumentException("prime size must be >= 512");
        }

        if (exponentSize < 0) {
            throw new IllegalArgumentException("exponent size must be positive");
        }
        
        if (0 == exponentSize) {
            // The derived size grows by one bit per 128 prime bits above 512: 512 gives 384, 1024
            // gives 388, 2048 gives 396, and 600 gives 384 through integer division.
            exponentSize = 384 + (primeSize-512)/128;
        }
        else if (exponentSize < 160) {
            throw new IllegalArgumentException("exponent size must be >= 160");
        }
        
        // An explicit exponent larger than the prime, such as 600 with a 512-bit prime, is
        // rejected.
        if (exponentSize > primeSize) {
            throw new IllegalArgumentException("exponentSize > primeSize");
        }
        
        // The fields are written only after every check passes, so a rejected call leaves any
        // earlier configuration intact.
        random = RandomAdapter.wrap(sr);
        this.primeSize    = primeSize;
        this.exponentSize = exponentSize;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
