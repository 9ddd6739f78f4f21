package app.preferences;

import com.garrobex.infrastructure.R;

public final class StringIds {
    public static final int browserNotFound = R.string.browser_not_found;
    public static final int addLink = R.string.pim_settings_add_link;
    public static final int removeLink = R.string.pim_settings_remove_link;
}
