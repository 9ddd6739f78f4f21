package app.resources2;

import com.garrobex.infrastructure.R;

// Raw resource ids.
public final class ResourceIdsI {
    /** The MSAL configuration; OAuthHelper fills in its "<broker>" placeholder. */
    public static final int irefs_msal_config = R.raw.irefs_msal_config;
}
