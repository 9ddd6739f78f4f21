package theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Per-app display state kept with the theme settings: the account the screens last showed.
 */
public final class ThemeHelper {
    private static final String KEY_ACCOUNT_ID = "theme_account_id";

    private final SharedPreferences preferences;

    private ThemeHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static ThemeHelper get(Context context) {
        return new ThemeHelper(context);
    }

    /** The account last shown, or -1 when none was. */
    public long getAccountId() {
        return preferences.getLong(KEY_ACCOUNT_ID, -1L);
    }
}
