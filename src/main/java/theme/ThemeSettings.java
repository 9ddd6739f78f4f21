package theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the mail screens kept in shared preferences: the account currently shown.
 */
public final class ThemeSettings {
    private static final String PREFS_NAME = "theme_settings";
    private static final String CURRENT_ACCOUNT_ID = "current_account_id";

    private static ThemeSettings instance;

    private final SharedPreferences preferences;

    private ThemeSettings(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ThemeSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeSettings(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The id of the account currently shown, or -1 when none was chosen. */
    public long getCurrentAccountId() {
        return preferences.getLong(CURRENT_ACCOUNT_ID, -1);
    }
}
