/*
 * Produces fresh DSA domain parameters (p, q, g) with the same native generator used for DH,
 * wrapped in an AlgorithmParameters object. Only the size-based init configures it, and both entry
 * points are synchronized on the instance, so size and the random source are read and written
 * under the same monitor.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.BlackBerryJCA;
import com.garrobex.security.crypto.provider.status.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGeneratorSpi extends AlgorithmParameterGeneratorSpi {
    private int size;
    private ExtendedSecureRandomSpi secureRandom;

    @Override
    protected synchronized AlgorithmParameters engineGenerateParameters() {
        // An uninitialized generator is recognized by a missing random source, and in that case
        // the size is also set to 1024.
        if (secureRandom == null) {
            secureRandom = RandomAdapter.from((SecureRandom) null);

            // default to 1024
            size = 1024;
        }

        // The RNG lock covers only the native generation, and finally releases it even if the
        // status check throws.
        secureRandom.acquireLock();
        DHParameterGeneratorSpi.Result out = new DHParameterGeneratorSpi.Result();
        try {
            final int code = DHParameterGeneratorSpi.generateGetDestroy(size, 160, out,
                secureRandom.rngCtx, GlobalContext.getContext());
            NativeStatus.check(code);
        } finally {
            secureRandom.releaseLock();
        }

        // The native outputs are treated as unsigned magnitudes so that a leading high bit cannot
        // yield a negative value.
        final DSAParameterSpec spec = new DSAParameterSpec(new BigInteger(1, out.p), new BigInteger(1, out.q),
            new BigInteger(1, out.g));

        // The empty braces create an anonymous subclass, needed because the AlgorithmParameters
        // constructor is protected. It binds the DSA parameters SPI and the provider instance
        // under the name DSA.
        AlgorithmParameters params = new AlgorithmParameters(new DSAAlgorithmParametersSpi(),
            BlackBerryJCA.getInstance(), "DSA") {
        };

        try {
            params.init(spec);
        } catch (InvalidParameterSpecException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }

        return params;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        // Spec-based initialization is always refused, so only a size can be configured.
        throw new InvalidAlgorithmParameterException("No parameters accepted");
    }

    @Override
    protected synchronized void engineInit(int size, SecureRandom random) {
        // Sizes below 512 are refused, and 512 itself is accepted.
        if (size < 512) {
            throw new IllegalArgumentException("Size must be > 512");
        }

        this.secureRandom = null;

        this.secureRandom = RandomAdapter.from(random);

        this.size = size;
    }

}
