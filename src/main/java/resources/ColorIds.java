package resources;

import com.garrobex.infrastructure.R;

/**
 * Colours of the email settings screens.
 */
public final class ColorIds {
    public static final int dialogButtonText = R.color.dialog_button_text;

    private ColorIds() {
    }
}
