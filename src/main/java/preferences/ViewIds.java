package preferences;

import com.garrobex.infrastructure.R;

/**
 * Views of the PIM settings widgets: the colour swatch and the hyperlink editor.
 */
public final class ViewIds {
    public static final int colorSwatch = R.id.pim_settings_color_swatch;
    public static final int noColorIndicator = R.id.pim_settings_no_color_indicator;
    public static final int editText = R.id.pim_settings_hyperlink_edit_text;
    public static final int linkButton = R.id.pim_settings_hyperlink_link_button;
    public static final int negativeButton = R.id.pim_settings_hyperlink_negative_button;
    public static final int positiveButton = R.id.pim_settings_hyperlink_positive_button;
    public static final int textField = R.id.pim_settings_hyperlink_text_field;
    public static final int urlField = R.id.pim_settings_hyperlink_url_field;

    private ViewIds() {
    }
}
