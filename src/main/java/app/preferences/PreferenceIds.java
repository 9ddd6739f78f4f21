/*
 * Resource id constants for preference layouts: three fixed integers and three layouts taken from
 * the library's generated R class.
 */
package app.preferences;

public final class PreferenceIds {
    /**
     * firstId through thirdId are consecutive values.
     */
    public static final int firstId = 2131558621;
    public static final int secondId = 2131558622;
    public static final int thirdId = 2131558623;

    /**
     * Layouts of the PIM settings widgets.
     */
    public static final int colorWidgetLayout = com.garrobex.infrastructure.R.layout.pim_settings_color_widget;
    public static final int hyperlinkPreferenceLayout = com.garrobex.infrastructure.R.layout.pim_settings_hyperlink_preference;
    public static final int hyperlinkDialogLayout = com.garrobex.infrastructure.R.layout.pim_settings_hyperlink_dialog;
}
