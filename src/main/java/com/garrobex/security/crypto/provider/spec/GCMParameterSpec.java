package com.garrobex.security.crypto.provider.spec;

import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

/**
 * Parameter specification for GCM.
 * Used to provide an IV and any associated data.
 */
public class GCMParameterSpec implements AuthALgorithmParameterSpec {
    /**
     * Both arrays are copied on construction and on every get, so the spec cannot change after it
     * is created. Null stays null.
     */
    private byte[] iv;
    private byte[] associatedData;
    private int macLength;
    private int inputLength;

    /**
     * Save IV, associated data and MAC length
     * @param iv initialisation vector
     * @param associatedData data that is used in GMAC but not returned in the ciphertext
     * @param macLength length of MAC
     * @param inputLength length of input
     */
    public GCMParameterSpec(byte[] iv, byte[] associatedData, int macLength, int inputLength) {
        if (iv!=null) {
            this.iv = new byte[ iv.length];
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
        }
        if (associatedData!=null) {
            this.associatedData = new byte[ associatedData.length];
            System.arraycopy(associatedData, 0, this.associatedData, 0, associatedData.length);
        }
        // macLength and inputLength are stored as given, without a range check.
        this.macLength = macLength;
        this.inputLength = inputLength;
    }

    /**
     * Get the associated data.
     * @return associated data
     */
    public byte[] getAssociatedData() {
        // Field is assigned on construction. No public setter method provided.
        // Therefore, no need to synchronize
        byte[] result;
        // Must copy array to keep class immutable.
        if ( this.associatedData==null) {
            result = null;
        } else {
            result = new byte[ this.associatedData.length ];
            System.arraycopy(this.associatedData, 0, result, 0, this.associatedData.length);            
        }
        return result;
    
    }

    @Override
    public int getInputLength() {
        return inputLength;
    }

    /**
     * Get the IV.
     * @return IV.
     */
    public byte[] getIV() {
        byte[] result;
        if ( this.iv==null) {
            result = null;
        }
        else {
            // Return a copy rather than the original so as to maintain immutability.
            result = new byte[ this.iv.length];
            System.arraycopy(this.iv, 0, result, 0, this.iv.length);
        }
        return result;
    }

    /**
     * Get the MAC length.
     * @return MAC length
     */
    @Override
    public int getMacLength() {
        return macLength;
    }
    
    /**
     * The boxed form of getMacLength, for callers that need an Object.
     */
    public Integer getMacLengthInteger() {
        return new Integer(macLength);
    }
    
    /** Return a string representation of the object.
     *
     * @return string representation of parameter spec.
     */
    @Override
    public String toString() {
        // Prints the IV, AAD and tag length; inputLength is not included.
        return "IV: " + BigIntegerBytes.toString(this.iv) +
            "\nAAD: " + (this.associatedData==null?"null":BigIntegerBytes.toString(this.associatedData)) +
            "\ntag length: " + this.macLength;
    }
}
