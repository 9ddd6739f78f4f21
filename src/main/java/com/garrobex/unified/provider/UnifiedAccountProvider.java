/*
 * Supplies MultiProfileProvider with the account provider's per-profile authority and the unified
 * authority it is served under.
 */
package com.garrobex.unified.provider;

public class UnifiedAccountProvider extends MultiProfileProvider {
    @Override
    protected String getProfileAuthority() {
        return "com.garrobex.account.provider";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.account.provider";
    }
}
