/*
 * Holds EC curve parameters together with a private copy of the raw key bytes, and rejects null
 * for either. getKeyBytes returns a new copy on each call, so callers can't change the stored key,
 * while getParams returns the stored parameters object itself.
 */
package com.garrobex.security.crypto.provider.spec;

import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

public abstract class RawECKeySpec implements KeySpec {
    private byte[] keyBytes;
    private ECParameterSpec params;
    
    /**
     * Package-private, so only code in this package can create instances.
     */
    RawECKeySpec(ECParameterSpec params, byte[] keyBytes) {
        if (params==null) {
            throw new NullPointerException( "params == null" );
        }
        if (keyBytes==null) {
            throw new NullPointerException( "Key == null" );
        }
        this.params = params;
        this.keyBytes =  keyBytes.clone();
    }

    public byte[] getKeyBytes() {
        // return defensive clone to maintain protection of key.
        return this.keyBytes.clone();
    }
    
    public ECParameterSpec getParams() {
        return params;
    }    
}
