/*
 * Supplies MultiProfileProvider with the analytics per-profile authority and the unified authority
 * it is served under.
 */
package com.garrobex.unified.provider;

public class UnifiedAnalyticsProvider extends MultiProfileProvider {

    @Override
    protected String getProfileAuthority() {
        return "com.garrobex.analytics";
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.analytics.provider";
    }

}
