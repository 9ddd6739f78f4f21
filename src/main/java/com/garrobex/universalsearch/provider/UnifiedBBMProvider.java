/*
 * Configures AbstractUnifiedProvider with a fixed package name and provider authority, and reports
 * the provider as always enabled.
 */
package com.garrobex.universalsearch.provider;

import com.garrobex.unified.provider.AbstractUnifiedProvider;

public class UnifiedBBMProvider extends AbstractUnifiedProvider {

    @Override
    protected String getBbmPackage() {
        return "com.bbm";
    }

    @Override
    protected String getAuthority() {
        return "com.garrobex.unified.bbm.provider";
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

}
