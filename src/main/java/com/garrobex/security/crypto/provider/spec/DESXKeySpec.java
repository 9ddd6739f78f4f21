package com.garrobex.security.crypto.provider.spec;

import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.cipher.Destroyable;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * Specify the key data for DESX.
 * Key data is all in a single byte array.
 * Key length is 24 bytes.
 * 
 */
public class DESXKeySpec implements Destroyable, KeySpec {
    /** Key size is 24 bytes */
    private final static int KEY_SIZE = 24;
    /**
     * Always exactly 24 bytes; destroy zeroes them in place.
     */
    private byte[] keyBytes;
    private boolean destroyed = false;

    /**
     * Create a key specification from the first 24 bytes of the key data.
     * @param keyBytes key data
     * @param offset ignored; the key is read from the start of the key data
     * @throws java.security.InvalidKeyException key data not specified or too short
     */
    public DESXKeySpec(byte[] keyBytes, int offset)
    throws  InvalidKeyException {
        // Longer input is accepted but only the first 24 bytes are kept. For example, a 32-byte
        // array loses its last 8 bytes.
        if ( keyBytes==null)
            throw new InvalidKeyException("Need key data");
        // Simple check for keysize
        if ( keyBytes.length < KEY_SIZE) {  
            throw new InvalidKeyException("DESX key too short");
        }
        this.keyBytes = new byte[KEY_SIZE];
        System.arraycopy(keyBytes, 0, this.keyBytes, 0, KEY_SIZE);
    }

    /**
     * Create a key specification from the passed-in byte array
     * @param keyBytes key data
     */
    public DESXKeySpec( byte[] keyBytes)
    throws  InvalidKeyException {
        this(keyBytes, 0);
    }
    
    /**
     * Get the key data.
     * @return complete key
     */
    public byte[] getKey() {
        // Each call returns a new copy, so changes made by the caller never reach the stored key.
        byte[] returnBytes = new byte[ KEY_SIZE];
        System.arraycopy(keyBytes, 0,
                         returnBytes, 0,
                         KEY_SIZE);
        return returnBytes;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
    @Override
    public boolean isSensitive() {
        return !destroyed;
    }
    @Override
    public boolean isExportable() {
        return false;
    }
    @Override
    public void destroy() {
        // The bytes are overwritten in place so the key material does not stay in memory; the flag
        // is set afterwards.
        Arrays.fill(keyBytes, (byte)0);
        destroyed = true;
    }    
    @Override
    protected void finalize() throws Throwable {
        // called from finalizer
        super.finalize();
        // Clears the key on collection if destroy was never called.
        if (!isDestroyed())
            destroy();
    }

    /**
     * Returns hex representation of key data.
     * @return hex representation.
     */
    @Override
    public String toString() {
        return BigIntegerBytes.toString(keyBytes);
    }

}
