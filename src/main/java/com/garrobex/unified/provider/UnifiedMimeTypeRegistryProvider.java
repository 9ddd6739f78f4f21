/*
 * Configures MultiProfileProvider with RegistryContract's authority for profile reads and with a
 * unified registry authority for serving.
 */
package com.garrobex.unified.provider;

import com.garrobex.account.registry.RegistryContract;

public class UnifiedMimeTypeRegistryProvider extends MultiProfileProvider {
    @Override
    protected String getProfileAuthority() {
        return RegistryContract.authority;
    }

    @Override
    protected String getLocalAuthority() {
        return "com.garrobex.unified.account.registry";
    }
}
