package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.UnifiedEmailConfig;

import java.util.Map;

/**
 * Base class for versioned preferences. Constructing it migrates the stored data from the stored
 * version number to the current one and writes the current version number.
 */
public abstract class VersionedPreferences {
    protected static final String logTag = UnifiedEmailConfig.getAppName();

    private static final String VERSION_KEY = "prefs-version-number";
    private static final int CURRENT_PREFS_VERSION = 3;

    private final String prefsName;
    private final Context appContext;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;

    /**
     * Creates a VersionedPreferences object such that constructing it will initiate storage
     * migration if necessary.
     *
     * @param context the context used to access the preferences
     * @param sharedPrefsName the name of the SharedPreferences file to access for reading and writing
     */
    protected VersionedPreferences(Context context, String sharedPrefsName) {
        this.appContext = context.getApplicationContext();
        this.prefsName = sharedPrefsName;

        this.prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        // A single editor is shared. Writes made through getEditor are applied only from
        // setPrefsVersion.
        this.prefsEditor = prefs.edit();

        // A missing version reads as 0, so a new file migrates from 0 to 3.
        int version = getPrefsVersion();

        // Migration runs before the new version is recorded. If migrate throws, the version stays
        // unchanged.
        migrate(version, CURRENT_PREFS_VERSION);
        setPrefsVersion(CURRENT_PREFS_VERSION);

        // The theme provider is invoked only when the account settings registry reports no pending
        // migration.
        if (!needsMigration()) {
            ThemeProviderHolder.getProvidedTheme();
        }
    }

    protected abstract boolean shouldMigrateKey(String key);
    protected abstract void migrate(int oldVersion, int newVersion);

    private int getPrefsVersion() {
        return prefs.getInt(VERSION_KEY, 0);
    }

    private void setPrefsVersion(int version) {
        getEditor().putInt(VERSION_KEY, version);

        // Pending edits, including the version, are applied together.
        getEditor().apply();
    }

    protected SharedPreferences.Editor getEditor() {
        return prefsEditor;
    }

    protected SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Stops at the first stored key that shouldMigrateKey accepts. Empty storage gives false.
     */
    public boolean hasMatchingKeys() {
        Map<String, ?> prefsMap = getPrefs().getAll();

        for (String key : prefsMap.keySet()) {
            if (shouldMigrateKey(key)) {
                return true;
            }
        }

        return false;
    }

    protected boolean needsMigration() {
        AccountSettingsRegistry registry = AccountSettingsRegistry.getInstance(appContext);
        return registry.isMigrationNeeded();
    }

}
