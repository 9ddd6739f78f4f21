package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Notification settings of one email account, kept in shared preferences by its address.
 */
public class NotificationPrefs {
    private static final String PREFS_NAME = "notification_prefs";

    private final SharedPreferences preferences;
    private final String emailAddress;

    public NotificationPrefs(Context context, String emailAddress) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.emailAddress = emailAddress;
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean(emailAddress + ".notifications_enabled", enabled).apply();
    }

    /** An account without a setting yet gets the setup's default: notifications on. */
    public void ensureNotificationsSetting() {
        if (!preferences.contains(emailAddress + ".notifications_enabled")) {
            setNotificationsEnabled(true);
        }
    }
}
