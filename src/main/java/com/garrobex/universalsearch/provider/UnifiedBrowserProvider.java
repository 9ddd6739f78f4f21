/*
 * Supplies three unified provider overrides for browser results: the authority it answers on, its
 * source authority and a flag marking the source as external.
 */
package com.garrobex.universalsearch.provider;

import com.garrobex.unified.provider.UnifiedProvider;

/**
 * Unified Provider implementation for the browser.
 */
public class UnifiedBrowserProvider extends UnifiedProvider {

    @Override
    public String getAuthority() {
        return "com.garrobex.unified.browser.provider";
    }

    @Override
    public String getSourceAuthority() {
        return "";
    }

    @Override
    public boolean isExternalSource() {
        return true;
    }
}
