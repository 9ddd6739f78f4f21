package com.garrobex.security.crypto.provider.spec;

import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

/**
 * Nonce specification for CCMSTAR.
 * Used to provide a nonce and any associated data.
 */
public class CCMSTARParameterSpec implements AuthALgorithmParameterSpec {
    /** Type of parameter. Nonce only or MAC and nonce. */
    public static final int EMPTY = 0;
    /**
     * The two-argument constructor sets NONCE. The four-argument one sets AUTH only when macLength
     * is positive.
     */
    public static final int NONCE = 1;
    public static final int AUTH = 2;
    
    private int type = EMPTY;
    private byte[] nonce;
    private byte[] associatedData;
    private int macLength;
    private int inputLength;
    
    /**
     * Create a parameter with nonce only.
     * @param nonce nonce for CCMSTAR. May be null.
     */
    public CCMSTARParameterSpec(byte[] nonce, int inputLength) {
        // nonce and associatedData are stored without copying. getNonce returns a copy, but
        // getAssociatedData returns the stored array.
        this.nonce = nonce;
        this.inputLength = inputLength;
        type = NONCE;
    }

    /**
     * Create a parameter with nonce and MAC data.
     * @param nonce nonce for CCMSTAR.
     * @param associatedData associated data. May be null.
     * @param macLength length of MAC required. 0 for nonce only.
     */
    public CCMSTARParameterSpec(byte[] nonce, byte[] associatedData, int macLength, int inputLength) {
        this.nonce = nonce;
        this.macLength = macLength;
        this.associatedData = associatedData;
        this.inputLength = inputLength;
        // A macLength of zero or below is treated as nonce only.
        if (macLength > 0)
            type = AUTH;
        else
            type = NONCE;
    }
    
    /**
     * Get the associated data.
     * @return associated data or null if not set.
     */
    public byte[] getAssociatedData() {
        return this.associatedData;
    }
    
    /**
     * Get type of parameter. Either nonce only or nonce plus associated data.
     * @return type of parameter.
     */
    public int getType() {
        return this.type;
    }

    /** Get the input length.
     * Zero for no input.
     * @return input length
     */
    @Override
    public int getInputLength() {
        return inputLength;
    }

    @Override
    public int getMacLength() {
        return this.macLength;
    }
    
    public byte[] getNonce() {
        // Null stays null; otherwise a new array of the same length is returned.
        byte[] copy;
        // Must copy to preserve immutability.
        if (this.nonce == null) {
            copy = null;
        } else {
            copy = new byte[ this.nonce.length ];
            System.arraycopy(this.nonce, 0, copy, 0, this.nonce.length );            
        }
        return copy;
    }
    
    @Override
    public String toString() {
        String result = new String();
        result += "Nonce ";
        if (nonce==null) result += "null ";
        else result +=  BigIntegerBytes.toString(nonce);
        result += "\n";
        if (associatedData==null) result += "null ";
        else result += "associated_data " + BigIntegerBytes.toString(associatedData);
        result += "\n";
        result+= "macLength = ";
        result+=macLength;
        result+="\n";
        result+="input length = ";
        result+=inputLength;
        return result;
    }
}
