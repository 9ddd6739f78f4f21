/*
 * Carries one HTTP exchange's outcome: error code, and body bytes only on success.
 */
package com.garrobex.security.cr.svc;

public class HttpResponseData {
	
	private int mErrCode;
	private byte[] mRespData;
	public int getErrCode() {
		return mErrCode;
	}
	public byte[] getRespData() {
		return mRespData;
	}
	public void setErrCode(int iErrCode) {
		mErrCode = iErrCode;
	}
	public void setRespData(byte[] data) {
		mRespData = data;
	}
	
	
}
