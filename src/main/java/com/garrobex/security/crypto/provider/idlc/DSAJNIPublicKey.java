/*
 * Represents a DSA public key whose value bytes and domain parameters are held by the
 * IDLCPublicKey base, with the DSA interfaces added on top. Its X.509 encoding is built on demand
 * by DSAKeyFactorySpi and cached in the inherited encoded field.
 */
package com.garrobex.security.crypto.provider.idlc;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class DSAJNIPublicKey extends IDLCPublicKey implements DSAKey, DSAPublicKey {

    private static final long serialVersionUID = 442153559186906484L;

    @SuppressWarnings("unused")
    public DSAJNIPublicKey() {
        super();
    }

    public DSAJNIPublicKey(IDLCJNIParams liveParams, byte[] value) {
        super(liveParams, value);
    }

    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * The encoding is built lazily. The first call asks the key factory for an X509EncodedKeySpec
     * of this key (translateKey hands the key back unchanged) and stores the bytes. Every call
     * returns a copy, so callers cannot alter the cached encoding.
     */
    public byte[] getEncoded() {
        byte[] encoded = this.encoded;
        if (encoded == null) {
            DSAKeyFactorySpi keyFactory = new DSAKeyFactorySpi();
            try {
                encoded = keyFactory.engineGetKeySpec(this, X509EncodedKeySpec.class).getEncoded();
            } catch (InvalidKeySpecException ex) {
                // getEncoded declares no checked exceptions, so a key spec failure surfaces as an
                // unchecked exception.
                throw new IllegalStateException(ex.getMessage(), ex);
            }
            this.encoded = encoded;
        }
        return encoded.clone();
    }

    public DSAParams getParams() {
        return getKeyParams();
    }
}
