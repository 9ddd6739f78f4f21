/*
 * Gives a unified provider its own authority, names the BBM Enterprise provider as its source, and
 * marks that source as external.
 */
package com.garrobex.universalsearch.provider;

import com.garrobex.unified.provider.UnifiedProvider;

/**
 * Unified Provider implementation for BBM Enterprise.
 */
public class UnifiedBBMEProvider extends UnifiedProvider {

    @Override
    public String getAuthority() {
        return "com.garrobex.unified.bbme.provider";
    }

    @Override
    public String getSourceAuthority() {
        return "com.bbm.enterprise";
    }

    @Override
    public boolean isExternalSource() {
        return true;
    }
}
