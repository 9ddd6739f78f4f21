/*
 * Represents a Diffie-Hellman public key on top of IDLCPublicKey, built from IDLCJNIParams and raw
 * key bytes. It names its algorithm DH and reads its parameters from the inherited
 * getParameterSpec. It computes its X.509 encoding once through DHKeyFactorySpi and caches it in
 * the inherited encoded field.
 */
package com.garrobex.security.crypto.provider.idlc;

import java.io.Serializable;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

class DHJNIPublicKey extends IDLCPublicKey implements Serializable, DHPublicKey {
    private static final long serialVersionUID = -7076704720861167422L;

    public DHJNIPublicKey() {
    }

    public DHJNIPublicKey(IDLCJNIParams p, byte[] x) {
        super(p, x);
    }

    @Override
    public byte[] getEncoded() {
        if (this.encoded != null) {
            // Returns a clone of the cache so callers cannot modify it.
            return (byte[]) this.encoded.clone();
        }
        DHKeyFactorySpi kf = new DHKeyFactorySpi();
        try {
            this.encoded = kf.engineGetKeySpec(this, X509EncodedKeySpec.class).getEncoded();
            return (byte[]) this.encoded.clone();
        } catch (Exception e) {
            // Factory failures become an IllegalStateException carrying the original cause, and
            // nothing is cached.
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
