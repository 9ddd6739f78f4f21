package resources;

import com.garrobex.infrastructure.R;

/**
 * Colours of the email settings screens.
 */
public final class ColorIds {
    // Dialog buttons of the account setup walk.
    public static final int dialogButton = R.color.dialog_button_text;
    public static final int dialogButtonColor = R.color.dialog_button_text;
    public static final int dialogButtonText = R.color.dialog_button_text;

    private ColorIds() {
    }
}
