/*
 * Stores discrete-log domain parameters p, q and g as byte arrays, plus an exponent size used only
 * by Diffie-Hellman sets. The static factories convert JCA specs and parameter sources by turning
 * each BigInteger into bytes. DSA sources give p, q and g with exponent size -1, while DH sources
 * leave q null. Native state lives in LiveParams, a wrapper whose handle idlcParamsSet fills from
 * this object's fields and which idlcParamsDestroy frees through destroy or finalize.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.status.NativeStatus;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

import java.io.Serializable;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * Holds a set of DL parameters.  Instances of this class must call
 * {@link #getLiveParams()} and {@link LiveParams#destroy()} to enable actual use.
 */
class IDLCJNIParams implements Serializable
{
    private static final long serialVersionUID = 4750316547152487225L;

    static IDLCJNIParams fromDHParameterSpec(DHParameterSpec params)
    {
        // The spec's L is passed on and goes through the rounding in the three-argument DH
        // constructor.
        return new IDLCJNIParams(BigIntegerBytes.toBytes(params.getP()),
                                 BigIntegerBytes.toBytes(params.getG()),
                                 params.getL());
    }

    static IDLCJNIParams fromDSAParameterSpec(DSAParameterSpec params)
    {
        return new IDLCJNIParams(BigIntegerBytes.toBytes(params.getP()),
                                 BigIntegerBytes.toBytes(params.getQ()),
                                 BigIntegerBytes.toBytes(params.getG()));
    }

    static IDLCJNIParams fromDSAParams(DSAParams params)
    {
        return new IDLCJNIParams(BigIntegerBytes.toBytes(params.getP()),
                                 BigIntegerBytes.toBytes(params.getQ()),
                                 BigIntegerBytes.toBytes(params.getG()));
    }

    static IDLCJNIParams fromDSAPrivateKeySpec(DSAPrivateKeySpec params)
    {
        return new IDLCJNIParams(BigIntegerBytes.toBytes(params.getP()),
                                 BigIntegerBytes.toBytes(params.getQ()),
                                 BigIntegerBytes.toBytes(params.getG()));
    }

    public static IDLCJNIParams fromDSAPublicKeySpec(DSAPublicKeySpec params)
    {
        return new IDLCJNIParams(BigIntegerBytes.toBytes(params.getP()),
                                 BigIntegerBytes.toBytes(params.getQ()),
                                 BigIntegerBytes.toBytes(params.getG()));
    }

    public IDLCJNIParams()
    {
    }

    IDLCJNIParams(byte[] prime,
                  byte[] subprime,
                  byte[] generator)
    {
        p = prime;
        q = subprime;
        g = generator;
        exponentSize = -1;
    }

    /**
     * Sets up an incomplete set of dh parameters. A subprime is NOT included
     */
    IDLCJNIParams(byte[] prime,
                  byte[] generator,
                  int exponentSize)
    {
        p = prime;
        q = null;
        g = generator;
        // Worked values: 128 becomes 160, 0 stays 0 and 256 stays 256; negative values also pass
        // through unchanged.
        this.exponentSize = (exponentSize > 0 && exponentSize < 160) ? 160 : exponentSize;
    }

    /**
     * Generates new parameters natively; no subprime is included.
     */
    IDLCJNIParams(DHGenParameterSpec spec,
                  ExtendedSecureRandomSpi rng)
    {
        // The rng lock is held for the whole native generation, and the finally releases it even
        // if the status check fails.
        rng.acquireLock();
        try
        {
            NativeStatus.check(idlcParamsGenAndDestroy(spec.getPrimeSize(),
                                                       spec.getExponentSize(),
                                                       rng.rngCtx,
                                                       GlobalContext.getContext()));
            q = null;
            // Unlike the other DH constructor, this one stores the spec's exponent size as given,
            // with no rounding up to 160.
            exponentSize = spec.getExponentSize();
        }
        finally
        {
            rng.releaseLock();
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret = this == obj;
        if (!ret && obj instanceof IDLCJNIParams)
        {
            IDLCJNIParams rhs = (IDLCJNIParams)obj;
            // When this object has no subprime, the other set must have none either. A DH set then
            // matches a set with the same p and g; the exponent size is no domain parameter, and
            // a peer key from a DHPublicKeySpec carries 0 for it.
            if (q == null)
            {
                ret = rhs.q == null
                    && Arrays.equals(p, rhs.p)
                    && Arrays.equals(g, rhs.g);
            }
            else
            {
                // With a subprime, exponentSize is likewise ignored, so sets that differ only in
                // it compare equal.
                ret = Arrays.equals(p, rhs.p)
                    && Arrays.equals(q, rhs.q)
                    && Arrays.equals(g, rhs.g);
            }
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        // Uses only p, q and g, matching equals; a null array hashes to 0, so DH sets without q
        // still get a stable value.
        int h = Arrays.hashCode(p);
        h = 31 * h + Arrays.hashCode(q);
        return 31 * h + Arrays.hashCode(g);
    }

    @Override
    protected void finalize()
    {
    }

    /**
     * The getters return the stored arrays themselves, not copies, so a change made by a caller
     * shows up in this object.
     */
    public byte[] getGenerator()
    {
        return g;
    }

    /**
     * @return The L value for Diffie-Hellman parameters.
     */
    public int getL()
    {
        return exponentSize;
    }

    public LiveParams getLiveParams()
    {
        // Each call gives a new wrapper with no native handle yet; the caller owns it and must
        // destroy it.
        return new LiveParams();
    }

    public byte[] getPrime()
    {
        return p;
    }

    public byte[] getSubprime()
    {
        return q;
    }

    byte[] p;
    byte[] q;
    byte[] g;
    /**
     * exponentSize == -1    For DSA parameters.
     * exponentSize in range [1, 160) is raised to 160.
     * exponentSize >= 160   exponentSize is the value.
     */
    int exponentSize;

    native int idlcParamsDestroy(long dlPtr, long contextPtr);

    native int idlcParamsGenAndDestroy(int size,
                                       int exponentSize,
                                       long rngPtr,
                                       long contextPtr);

    native int idlcParamsSet(LiveParams params,
                             int exponentSize,
                             byte[] prime,
                             byte[] subprime,
                             byte[] generator,
                             long rngPtr,
                             long contextPtr);

    class LiveParams
    {
        /**
         * Native handle, 0 when none exists; idlcParamsSet receives this wrapper, and createParams
         * reads the handle back from this field afterwards.
         */
        protected long dhParams;

        void destroy()
        {
            if (dhParams != 0)
            {
                // The field is zeroed before the native call, so a second destroy, from finalize
                // for example, finds 0 and does nothing.
                long ptr = dhParams;
                dhParams = 0;
                NativeStatus.check(idlcParamsDestroy(ptr,
                                                     GlobalContext.getContext()));
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        long getOrCreateHandle()
        {
            if (dhParams == 0)
            {
                // A zero random context is passed, so this path sets up parameters without any
                // rng.
                dhParams = createParams(0);
            }
            return dhParams;
        }

        long createParams(long rng)
        {
            // Refuses to overwrite a live handle, which would otherwise leave the old one without
            // a destroy.
            if (dhParams != 0)
            {
                throw new IllegalStateException("Params already created");
            }
            NativeStatus.check(idlcParamsSet(this,
                                             exponentSize,
                                             p,
                                             q,
                                             g,
                                             rng,
                                             GlobalContext.getContext()));
            return dhParams;
        }
    }
}
