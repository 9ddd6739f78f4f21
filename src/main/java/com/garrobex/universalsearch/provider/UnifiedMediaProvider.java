/*
 * Configures a unified provider for media, naming the platform media store authority as its source
 * and marking that source as external.
 */
package com.garrobex.universalsearch.provider;

import com.garrobex.unified.provider.UnifiedProvider;

/**
 * Unified Provider implementation for media.
 */
public class UnifiedMediaProvider extends UnifiedProvider {

    @Override
    public String getAuthority() {
        return "com.garrobex.unified.media.provider";
    }

    @Override
    public String getSourceAuthority() {
        return "media";
    }

    @Override
    public boolean isExternalSource() {
        return true;
    }
}
