package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Mail display settings kept in shared preferences ("UnifiedEmail"): swipe action, reply
 * behaviour and sender images.
 */
public class AccountSettingsRegistry {
    private static final String PREFS_NAME = "UnifiedEmail";

    private static AccountSettingsRegistry instance;

    private final SharedPreferences preferences;

    private AccountSettingsRegistry(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AccountSettingsRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new AccountSettingsRegistry(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * The swipe action: 0 archive or delete, 1 delete, 2 none.
     *
     * @param allowArchive whether archive is offered; without it archive turns into delete
     */
    public int getSwipe(boolean allowArchive) {
        int swipe = preferences.getInt("swipe", 1);
        return swipe == 0 && !allowArchive ? 1 : swipe;
    }

    public boolean isReplyAll() {
        return preferences.getBoolean("default-reply-all", false);
    }

    public boolean showsSenderImages() {
        return preferences.getBoolean("conversation-list-sender-image", true);
    }
}
