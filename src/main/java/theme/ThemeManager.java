package theme;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the registered theme flavours; the active flavour is kept in preferences under the key
 * given to the builder.
 */
public final class ThemeManager {
    private static final String LIGHT_FLAVOUR = "light";
    private static final String DARK_FLAVOUR = "dark";

    private static ThemeManager instance;

    private final SharedPreferences preferences;
    private final String flavourKey;
    private final Map<String, ThemeConfig> themes = new LinkedHashMap<>();

    private ThemeManager(SharedPreferences preferences, String flavourKey) {
        this.preferences = preferences;
        this.flavourKey = flavourKey;
    }

    /**
     * The manager last built, or one on the application's own "preferences.theme" file.
     */
    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new Builder((Application) context.getApplicationContext()).build();
        }
        return instance;
    }

    public String getLightFlavour() {
        return LIGHT_FLAVOUR;
    }

    public String getDarkFlavour() {
        return DARK_FLAVOUR;
    }

    /**
     * Adds the flavour's styles, replacing any registered under the same flavour.
     */
    public synchronized void registerTheme(Context context, ThemeConfig config) {
        themes.put(config.flavour, config);
    }

    /**
     * The colour that the context's theme gives the attribute, else the default colour resource.
     */
    public int resolveColor(Context context, int attr, int defaultColorRes) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getColor(defaultColorRes);
    }

    public static class Builder {
        private final Application application;
        private SharedPreferences preferences;
        private String flavourKey = "activeFlavour";

        public Builder(Application application) {
            this.application = application;
        }

        public Builder withPreferences(SharedPreferences preferences, String flavourKey) {
            this.preferences = preferences;
            this.flavourKey = flavourKey;
            return this;
        }

        public ThemeManager build() {
            SharedPreferences prefs = preferences != null ? preferences
                    : application.getSharedPreferences("preferences.theme", Context.MODE_PRIVATE);
            ThemeManager manager = new ThemeManager(prefs, flavourKey);
            synchronized (ThemeManager.class) {
                instance = manager;
            }
            return manager;
        }
    }
}
