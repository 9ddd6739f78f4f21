package com.garrobex.security.cr.svc;

import java.util.Arrays;

/**
 * The Class Cert encapsulates a certificate as a byte array
 * that is handed to the native OCSP library.
 */
public class Cert {
	private byte [] mCode;
	private int mLength;
	private String mRespUrl;

    /**
     * Only the bytes take part in equals and hashCode; the length is stored but never compared.
     */
    public Cert (byte[] cert, int length) {
    	mCode = cert;
    	mLength = length;
	}
   
	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		} else if(this == obj) {
			return true;
		} else if(getClass() != obj.getClass()) {
			return false;
		}
		Cert certid = (Cert)obj;
		// Only the certificate bytes are compared, so equals agrees with hashCode. Both null
		// arrays count as equal.
		return (Arrays.equals(this.mCode, certid.mCode));
	}
	/**
	 * getByteArray Returns the encoded certificate as a byte array.
	 */
	public byte [] getByteArray() {
		return mCode;
	}

    public String getResponderUrl()
    {
    	return mRespUrl;
    }
 
 	@Override
 	public int hashCode() {
 		int hash = 7;
		hash = 37 * hash + (this.mCode != null ? Arrays.hashCode(this.mCode) : 0);
		return hash;
	}   
}
