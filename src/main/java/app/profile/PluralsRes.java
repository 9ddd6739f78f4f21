package app.profile;

import com.garrobex.infrastructure.R;

/**
 * Plural ids of the runtime permission rationale dialog.
 */
public final class PluralsRes {
    public static final int rationaleEnabledDangerous = R.plurals.runtime_permissions_rationale_enabled_dangerous;
    public static final int rationaleEnabledNormal = R.plurals.runtime_permissions_rationale_enabled_normal;
    public static final int forceRationaleShownDangerous = R.plurals.runtime_permissions_force_rationale_shown_dangerous;
    public static final int forceRationaleShownNormal = R.plurals.runtime_permissions_force_rationale_shown_normal;
    public static final int rationaleShownDangerous = R.plurals.runtime_permissions_rationale_shown_dangerous;
    public static final int rationaleShownNormal = R.plurals.runtime_permissions_rationale_shown_normal;
}
