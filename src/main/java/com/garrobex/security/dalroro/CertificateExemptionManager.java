package com.garrobex.security.dalroro;

import com.garrobex.security.trustmgr.ValidationResult;

/**
 * Defines a service utilized to register and manage certificate exemptions (or certificate scopes) that apply
 * to application processes, in which case certificate validation issues will be ignored if the certificate matches
 * the certificate scope that exists at the time the validation is performed.
 */
public interface CertificateExemptionManager {

    /**
     * Adds a certificate exemption.
     *
     * @param scope      The certificate scope to exempt the certificate from.
     * @param result The validation result that holds the certificate information for exemption.
     */
    void add(CertificateScope scope, ValidationResult result) throws CertificateExemptionManagerException;

    /**
     * The connection state can be followed through getConnectionStatus.
     */
    void connect();

    void disconnect();

    /**
     * Tells whether an exemption matching this result is registered under the scope.
     */
    boolean exists(CertificateScope scope, ValidationResult validationResult) throws CertificateExemptionManagerException;

    CertificateExemptionManagerConnectionStatus getConnectionStatus();

    void remove(CertificateScope scope, ValidationResult result) throws CertificateExemptionManagerException;

    /**
     * Drops every exemption registered under the scope.
     */
    void removeAll(CertificateScope scope) throws CertificateExemptionManagerException;
}
