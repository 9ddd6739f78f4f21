/*
 * Holds the fields of one OCSP single response, as returned by the native ocspGetCertStatus call:
 * the produced, this-update, next-update and revocation times, the status, a return code and the
 * CertId. Callers read them through getters, and setters can replace the times and status later.
 */
package com.garrobex.security.cr.svc;

/**
 * CertStatus Encapsulates the data that is contained
 * in the SingleResponse of OCSP Response.
 */
public class CertStatus {
	public static String LOG_TAG = "certmgr:certRevSvc:CertStatus";
	private int mReturnCode;
	private long mProducedAt;
	private long mThisUpdate;
	private long mNextUpdate;
	private long mRevocationTime;
	private int mStatus;
    private CertId mCertId;

	/**
	 * A nonzero retCode stores only the return code; every other field keeps its default and
	 * getCertId returns null, so check getReturnCode first.
	 */
	public CertStatus(long producedAt, long thisUpdate, long nextUpdate, long revocationTime, int status, int retCode, CertId certId) {
    /* If the return code is not a success exit */
		if(retCode != 0)
		{
			mReturnCode = retCode;
			return;
		}
		mProducedAt = producedAt;
		mThisUpdate = thisUpdate;
		mNextUpdate = nextUpdate;
		mRevocationTime = revocationTime;
		mStatus = status;
		mReturnCode = retCode;
		mCertId = certId;
	}

    /**
     * Leaves every field at its default, so getReturnCode reports 0 and getCertId returns null.
     */
    public CertStatus() {

    }

    public CertId getCertId() { return mCertId; }

	public long getNextUpdate() {
		return mNextUpdate;
	}
	
	public long getProducedAt(){
		return mProducedAt;
	}

	public int getReturnCode()
	{
		return mReturnCode;
	}
	
	public long getRevocationTime() {
		return mRevocationTime;
	}
	
	public int getStatus() { 
		return mStatus;
	}
	
	public long getThisUpdate() {
		return mThisUpdate;
	}
	
	public void setNextUpdate(long time) {
		mNextUpdate = time;
	}
	
	public void setProducedAt(long time){
		mProducedAt = time;
	}
	
	public void setRevocationTime(long time) {
		mRevocationTime = time;
	}
	
	public void setStatus(int status) {
		mStatus = status;
	}

	public void setThisUpdate(long time) {
		mThisUpdate = time;
	}
}
