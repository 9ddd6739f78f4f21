package ids;

import com.garrobex.infrastructure.R;

/**
 * Styles of the DAV account settings screens.
 */
public final class StyleIds {
    public static final int title_style = R.style.Dav_SettingsTitle;

    private StyleIds() {
    }
}
