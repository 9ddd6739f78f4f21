/*
 * Supplies MultiProfileProvider with the certificate provider's per-profile authority and the
 * unified authority it is served under.
 */
package com.garrobex.unified.provider;

public class UnifiedCertificateProvider extends MultiProfileProvider {
    @Override
    protected String getProfileAuthority() {
        return "com.garrobex.cert.provider";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.cert.provider";
    }
}
