package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The number of the last one-time initialization step the email broadcast processor has done,
 * kept in shared preferences; 0 before the first.
 */
public final class OnetimeInitStore {
    private final SharedPreferences preferences;

    private OnetimeInitStore(Context context) {
        preferences = context.getSharedPreferences("email_onetime_init", Context.MODE_PRIVATE);
    }

    public static OnetimeInitStore getInstance(Context context) {
        return new OnetimeInitStore(context);
    }

    public int getVersion() {
        return preferences.getInt("version", 0);
    }

    public void setVersion(int version) {
        preferences.edit().putInt("version", version).commit();
    }
}
