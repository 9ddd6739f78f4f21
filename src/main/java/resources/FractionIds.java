package resources;

import com.garrobex.infrastructure.R;

/**
 * Fractions of the account setup screens: the alpha of an enabled and of a disabled Next button.
 */
public final class FractionIds {
    public static final int enabledAlpha = R.fraction.email_setup_enabled_alpha;
    public static final int disabledAlpha = R.fraction.email_setup_disabled_alpha;

    private FractionIds() {
    }
}
