/*
 * Mutable holder for the outcome of a native certificate query: return code, error message, curve
 * ID and UPN bytes. The UPN array is stored and returned by reference, so changing it changes the
 * result.
 */
package com.garrobex.security.sb.pkic;

public class SBUtilResult {

    public int getCurveID() {
        return mCurveID;
    }

    public String getErrMsg() {
        return mErrMsg;
    }

    public int getRetCode() {
        return mRetCode;
    }

    public byte[] getUPN() {
        return mUPN;
    }

    public void setCurveID(int mCurveID) {
        this.mCurveID = mCurveID;
    }

    public void setErrMsg(String errMsg) {
        this.mErrMsg = errMsg;
    }

    public void setRetCode(int retCode) {
        this.mRetCode = retCode;
    }

    public void setUPN(byte[] uPN) {
        mUPN = uPN;
    }

    private int mCurveID;
    private byte[] mUPN;
    private String mErrMsg;
    private int mRetCode;
}
