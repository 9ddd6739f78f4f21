package com.garrobex.security.crypto.provider.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Additional information for a parameter spec.
 */
public class AdditionalInfoParameterSpec implements AlgorithmParameterSpec {
    /**
     * Null means that no additional info was given.
     */
    private byte[] additionalInfo = null;
    
    /**
     * Additional info not specified.
     */
    public AdditionalInfoParameterSpec() {
        
    }
    
    /**
     * Additional information included.
     * @param additionalInfo additional information bytes. May be null.
     */
    public AdditionalInfoParameterSpec(byte[] additionalInfo) {
        if (additionalInfo != null) {
            // The bytes are copied here and again in the getter, so no caller can change the
            // stored bytes.
            this.additionalInfo = additionalInfo.clone();            
        }
    }
    
    /**
     * Get the additional info included..
     * @return additional info or null if not specified.
     */
    public byte[] getAdditionalInfo() {
        byte[] result = null;
        if (this.additionalInfo != null) {
            result = this.additionalInfo.clone();
        }
        return result;
    }
}
