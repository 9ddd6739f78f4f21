package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Alpha fractions of the DAV account setup buttons (enabled, disabled).
 */
public final class FractionRes {
    public static final int enabledAlpha = R.fraction.dav_enabled_alpha;
    public static final int disabledAlpha = R.fraction.dav_disabled_alpha;
}
