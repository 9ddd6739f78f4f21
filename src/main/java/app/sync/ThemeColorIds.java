package app.sync;

import com.garrobex.infrastructure.R;

/**
 * Colours of the shared confirm and progress dialogs.
 */
public final class ThemeColorIds {
    public static final int dialogButton = R.color.core_dialog_button;
    public static final int buttonIconEnabled = R.color.belnono_button_icon_enabled;
    public static final int buttonIconDisabled = R.color.belnono_button_icon_disabled;
    public static final int accountIconTint = R.color.belnono_account_icon_tint;

    private ThemeColorIds() {
    }
}
