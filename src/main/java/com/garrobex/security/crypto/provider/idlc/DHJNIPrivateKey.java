/*
 * Represents a Diffie-Hellman private key on top of IDLCPrivateKey, built from IDLCJNIParams and
 * raw x bytes. It names its algorithm DH and takes its parameters from the inherited
 * getParameterSpec. On first request it builds its PKCS#8 encoding through DHKeyFactorySpi and
 * caches the result in the inherited encoded field.
 */
package com.garrobex.security.crypto.provider.idlc;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

class DHJNIPrivateKey extends IDLCPrivateKey implements Serializable, DHPrivateKey {
    private static final long serialVersionUID = -8496896442288678177L;
    private byte[] unusedBytes;
    private transient BigInteger unusedInteger;

    public DHJNIPrivateKey() {
    }

    DHJNIPrivateKey(IDLCJNIParams p, byte[] x) {
        super(p, x);
    }

    @Override
    public byte[] getEncoded() {
        if (this.encoded != null) {
            // Hands out a copy so callers cannot alter the cached encoding.
            return (byte[]) this.encoded.clone();
        }
        DHKeyFactorySpi kf = new DHKeyFactorySpi();
        try {
            this.encoded = kf.engineGetKeySpec(this, PKCS8EncodedKeySpec.class).getEncoded();
            return (byte[]) this.encoded.clone();
        } catch (Exception e) {
            // Any key-factory failure is rethrown unchecked with its cause kept, and nothing is
            // cached, so the next call tries again.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public DHParameterSpec getParams() {
        return getParameterSpec();
    }

    @Override
    public String getAlgorithm() {
        return "DH";
    }
}
