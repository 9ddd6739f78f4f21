package resources;

import com.garrobex.infrastructure.R;

/**
 * Preference screens of the DAV account settings.
 */
public final class XmlIds {
    public static final int accountPreferences = R.xml.dav_account_preferences;

    private XmlIds() {
    }
}
