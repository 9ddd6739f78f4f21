/*
 * Color resource ids: primaryColor is a fixed integer set in the static block, and the other two
 * come from another module's R.color.
 */
package app.picker;

public final class ColorResources
{
    public static final int primaryColor;
    public static final int noColor = com.garrobex.infrastructure.R.color.email_options_no_color;
    public static final int defaultPulseColor = com.garrobex.infrastructure.R.color.email_options_default_pulse_color;
    
    static {
        primaryColor = 2131100146;
    }
}
