package res;

import com.garrobex.infrastructure.R;

/**
 * Names of the social preferences (social.GenericPackageStore).
 */
public final class AppResources {
    public static final int social_preferences_name = R.string.social_preferences_name;
    public static final int pref_app_version = R.string.social_pref_app_version;
    public static final int pref_social_enabled = R.string.social_pref_social_enabled;

    private AppResources() {
    }
}
