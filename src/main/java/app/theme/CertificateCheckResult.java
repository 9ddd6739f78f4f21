package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The email app's general preferences (shared preferences "AndroidMail.Main"): confirmations,
 * auto advance, message text size, and the marker that tells a backup of the accounts is due.
 */
public class CertificateCheckResult {
    private static final String PREFS_NAME = "AndroidMail.Main";
    private static final String BACKUP_MARKER = "backup_marker";

    private static CertificateCheckResult instance;

    private final SharedPreferences preferences;

    private CertificateCheckResult(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CertificateCheckResult getInstance(Context context) {
        if (instance == null) {
            instance = new CertificateCheckResult(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public boolean getConfirmDelete() {
        return preferences.getBoolean("confirm_delete", false);
    }

    public boolean getConfirmSend() {
        return preferences.getBoolean("confirm_send", false);
    }

    /** 0 newer, 1 older, 2 list. */
    public int getAutoAdvance() {
        return preferences.getInt("auto_advance", 2);
    }

    /** 0 tiny to 4 huge; 2 is normal. */
    public int getMessageTextSize() {
        return preferences.getInt("message_text_size", 2);
    }

    /** The backup marker: set while the accounts still have to be backed up, else empty. */
    public static String getBackupMarker(Context context) {
        return getInstance(context).preferences.getString(BACKUP_MARKER, "");
    }

    /** Records that the backup was made. */
    public static void markBackupCreated(Context context) {
        getInstance(context).preferences.edit().remove(BACKUP_MARKER).apply();
    }
}
