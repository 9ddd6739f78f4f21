/*
 * Holds a certificate status result as plain fields, set by the constructor or the setters.
 * getStatus maps the status string to a number: GOOD to 0, REVOKED to 1, UNKNOWN to 2 and
 * NOT_SUPPORTED to 3.
 */
package com.garrobex.security.cr.svc;

public class ProxyCRLCertStatus {

    public static final String PROXY_CRL_STATUS_GOOD = "GOOD";
    public static final String PROXY_CRL_STATUS_NOT_SUPPORTED = "NOT_SUPPORTED";
    public static final String PROXY_CRL_STATUS_REVOKED = "REVOKED";
    public static final String PROXY_CRL_STATUS_UNKNOWN = "UNKNOWN";

    private String _certId;
    private int _errorCode;
    private String _errorString;
    private String _serialNumber;
    private int _statusPeriod;
    private String _statusString;

    /**
     * Leaves every field at its default, with null strings and zero numbers, so getStatus returns
     * 65535 until a status string is set.
     */
    public ProxyCRLCertStatus() {

    }

    public ProxyCRLCertStatus(String certId, String serialNumber,
                              String statusString, int statusPeriod, int errorCode,
                              String errorString) {
        setCertId(certId);
        setSerialNumber(serialNumber);
        setStatusString(statusString);
        setStatusPeriod(statusPeriod);
        setErrorCode(errorCode);
        setErrorString(errorString);
    }

    public String getCertId() {
        return _certId;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorString() {
        return _errorString;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    /**
     * Computed on each call from the stored string; no numeric status is kept.
     */
    public int getStatus() {
        return mapStatusStringToInt(getStatusString());
    }

    public int getStatusPeriod() {
        return _statusPeriod;
    }

    public String getStatusString() {
        return _statusString;
    }

    public void setCertId(String certId) {
        _certId = certId;
    }

    public void setErrorCode(int errorCode) {
        _errorCode = errorCode;
    }

    public void setErrorString(String errorString) {
        _errorString = errorString;
    }

    public void setSerialNumber(String serialNum) {
        _serialNumber = serialNum;
    }

    public void setStatusPeriod(int statusPeriod) {
        _statusPeriod = statusPeriod;
    }

    public void setStatusString(String statusString) {
        _statusString = statusString;
    }

    /**
     * Matching ignores case, so "revoked" maps to 1. Any other string, including null, keeps
     * 65535; calling equalsIgnoreCase on the constant avoids a NullPointerException.
     */
    private int mapStatusStringToInt(String statusString) {
        int rv = 65535;

        if (PROXY_CRL_STATUS_GOOD.equalsIgnoreCase(statusString)) {
            rv = 0;
        } else if (PROXY_CRL_STATUS_REVOKED.equalsIgnoreCase(statusString)) {
            rv = 1;
        } else if (PROXY_CRL_STATUS_UNKNOWN.equalsIgnoreCase(statusString)) {
            rv = 2;
        } else if (PROXY_CRL_STATUS_NOT_SUPPORTED.equalsIgnoreCase(statusString)) {
            rv = 3;
        }
        return rv;
    }
}
