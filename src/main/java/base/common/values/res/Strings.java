package base.common.values.res;

import com.garrobex.infrastructure.R;

/**
 * Strings of the settings widgets.
 */
public final class Strings {
    /**
     * Shown when no value is chosen.
     */
    public static final int settings_none_text = R.string.libsettingsui_none;

    private Strings() {
    }
}
