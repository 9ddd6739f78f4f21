package app.resources;

import com.garrobex.infrastructure.R;

/**
 * Indices of the package attributes of a social provider declaration.
 */
public final class ProviderAttrs {
    public static final int packages = R.styleable.SocialProvider_packages;
    public static final int packageValues = R.styleable.SocialProvider_packageValues;
    public static final int minSdkVersions = R.styleable.SocialProvider_minSdkVersions;

    private ProviderAttrs() {
    }
}
