package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Colours of the email setup dialogs.
 */
public final class ResourceIdsB {
    public static final int buttonTextColor = R.color.dialog_button_text;

    private ResourceIdsB() {
    }
}
