package app.sync;

import com.garrobex.infrastructure.R;

/**
 * Colours of the shared confirm and progress dialogs.
 */
public final class ThemeColorIds {
    public static final int dialogButton = R.color.core_dialog_button;

    private ThemeColorIds() {
    }
}
