package app.ids4;

import com.garrobex.infrastructure.R;

/**
 * Colours of the DAV account setup screens.
 */
public final class ColorRes {
    public static final int defaultThemeColor = R.color.dav_default_theme_color;
}
