/*
 * A native-backed DSA private key whose parameters and value are stored by IDLCPrivateKey. It
 * builds its PKCS#8 encoding lazily through DSAKeyFactorySpi and caches the result in the
 * inherited encoded field.
 */
package com.garrobex.security.crypto.provider.idlc;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * This class implements Private DSA Keys.
 */
class DSAJNIPrivateKey extends IDLCPrivateKey
        implements DSAKey, DSAPrivateKey {
    private static final long serialVersionUID = -7369379465209818604L;

    public DSAJNIPrivateKey() {
    }

    DSAJNIPrivateKey(IDLCJNIParams params, byte[] value)  {
        super(params, value);
    }

    @Override
    public String getAlgorithm() {
        return "DSA";
    }

    @Override
    public byte[] getEncoded() {
        // The first call computes and caches the encoding, and later calls return that same array.
        if (null == encoded) {
            try {
                encoded = (new DSAKeyFactorySpi())
                  .engineGetKeySpec(this, PKCS8EncodedKeySpec.class)
                  .getEncoded();
            } catch (InvalidKeySpecException e) {
                // An InvalidKeySpecException from the factory is reported as
                // IllegalStateException, because getEncoded declares no checked exceptions.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return encoded;
    }

    @Override
    public DSAParams getParams() {
        // The DSA view of the parameters comes from the inherited getDsaParams.
        return getDsaParams();
    }
}
