/*
 * Mutable holder for a certificate validation outcome: return code, error message, the chain as
 * encoded certificates, a combined warnings bitmask and a bitmask per certificate. Arrays are kept
 * by reference, so edits to a returned array show in the result.
 */
package com.garrobex.security.sb.pkic;

public class TpCertValidatorResult {

    public byte[][] getCertChain() {
        return certChain;
    }

    public int getCertChainLen() {
        return certChainLen;
    }

    public long getCollectiveWarnings() {
        return collectiveWarnings;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getRetCode() {
        return retCode;
    }

    public long[] getWarningsPerCert() {
        return warningsPerCert;
    }

    public void setCertChain(byte[][] certChain) {
        this.certChain = certChain;
    }

    public void setCertChainLen(int certChainLen) {
        this.certChainLen = certChainLen;
    }

    public void setCollectiveWarnings(long collectiveWarnings) {
        this.collectiveWarnings = collectiveWarnings;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public void setWarningsPerCert(long[] warningsPerCert) {
        this.warningsPerCert = warningsPerCert;
    }

    private byte[][] certChain;
    /**
     * Set independently of certChain, so it holds whatever value was last given rather than one
     * derived from the array length.
     */
    private int certChainLen;
    private long collectiveWarnings;
    private String errMsg;
    private int retCode;
    private long[] warningsPerCert;
}
