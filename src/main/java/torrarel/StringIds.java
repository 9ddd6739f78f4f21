package torrarel;

import com.garrobex.infrastructure.R;

/**
 * String resource ids of the Exchange ActiveSync service.
 */
public final class StringIds {
    public static final int easSettingsFooter = R.string.eas_settings_footer;

    private StringIds() {
    }
}
