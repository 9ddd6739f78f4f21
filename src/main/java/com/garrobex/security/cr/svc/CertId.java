package com.garrobex.security.cr.svc;

import java.util.Arrays;

/**
 * CertId represents the CertID Object that is contained
 * in the OCSP Request/Response. It is uniquely identified
 * by the Hash Type, The Hash of the subject's name,
 * The Hash of the public key, and the certificate's serial
 * number.
 */
public class CertId {
	private byte[] mHashAlgOid;
	private byte[] mNameHash;
	private byte[] mKeyHash;
	private byte[] mSerial;
    private int mRetCode;

    public CertId(byte[] oid, byte[] nameHash, byte[] keyHash, byte[] serial, int RetCode) {
        mHashAlgOid = oid;
        mNameHash = nameHash;
        mKeyHash = keyHash;
        mSerial = serial;
        mRetCode = RetCode;
    }

	public byte[] getHashAlgOid() {
		return mHashAlgOid;
	}

	public byte[] getKeyHash() {
		return mKeyHash;
	}

	public byte[] getNameHash() {
		return mNameHash;
	}

	public int getReturnCode()
	{
		return mRetCode;
	}

	public byte[] getSerial() {
		return mSerial;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		} else if(this == obj) {
			return true;
		} else if((obj instanceof CertId) == false){
			return false;
		} else {
			CertId certid = (CertId)obj;
			// mRetCode is left out of equality, so two ids that differ only in return code are
			// equal.
			return Arrays.equals(this.mHashAlgOid, certid.mHashAlgOid)
					&& Arrays.equals(this.mNameHash, certid.mNameHash)
					&& Arrays.equals(this.mKeyHash, certid.mKeyHash)
					&& Arrays.equals(this.mSerial, certid.mSerial);
		}
	}

	@Override
	public int hashCode() {
		// The hash uses the same four arrays as equals, so equal ids hash alike. A null array adds
		// 0.
		int hash = 7;
		hash = 37 * hash + (this.mHashAlgOid != null ? Arrays.hashCode(this.mHashAlgOid) : 0);
		hash = 37 * hash + (this.mNameHash != null ? Arrays.hashCode(this.mNameHash) : 0);
		hash = 37 * hash + (this.mKeyHash != null ? Arrays.hashCode(this.mKeyHash) : 0);
		hash = 37 * hash + (this.mSerial != null ? Arrays.hashCode(this.mSerial) : 0);
		return hash;
	}
}
