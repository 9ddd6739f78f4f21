package com.garrobex.security.cr.svc;

/**
 * Native OCSP request bytes plus return code; callers check getRetCode against SUCCESS before
 * sending bytes.
 */
public class EncodedRequest {
	private byte []   mData;
	private int mLength;
	private int mRetCode;
	
	public EncodedRequest(byte[] data, int length, int retCode) {
		mData = data;
		mLength = length;
		mRetCode = retCode;
	}
	
	public byte[] getByteArray(){
		return mData;
	}
	
	public int getRetCode(){
		return mRetCode;
	}
}
