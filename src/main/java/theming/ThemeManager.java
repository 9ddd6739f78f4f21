package theming;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the theme flavours the screens register and the flavour currently chosen, one instance
 * for the process.
 */
public final class ThemeManager {

    private static ThemeManager instance;

    private final Map<String, ThemeConfig> flavours = new HashMap<>();
    private String currentFlavour;

    private ThemeManager() {
    }

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public String getDefaultFlavour() {
        return "default";
    }

    /** The flavour of the wellness (dark) mode. */
    public String getAlternateFlavour() {
        return "alternate";
    }

    /** The flavour last chosen, or the default one while none has been. */
    public synchronized String getCurrentFlavour() {
        return currentFlavour != null ? currentFlavour : getDefaultFlavour();
    }

    public synchronized void setCurrentFlavour(String flavour) {
        currentFlavour = flavour;
    }

    /** Registers a flavour; a later one of the same name replaces it. */
    public synchronized void addFlavour(Context context, ThemeConfig config) {
        flavours.put(config.getFlavour(), config);
    }

    /** Sets the theme of the current flavour on the activity, if that flavour is registered. */
    public void applyFlavours(Activity activity) {
        final int resId = getThemeResId(activity, getCurrentFlavour());
        // Called from attachBaseContext too, before the activity has a window to theme.
        if (resId != 0 && activity.getWindow() != null) {
            activity.setTheme(resId);
        }
    }

    /**
     * Whether the current flavour shows dark: it is the alternate flavour, or its alternate style
     * applies in night mode.
     */
    public synchronized boolean isDarkTheme(Context context) {
        final String flavour = getCurrentFlavour();
        if (getAlternateFlavour().equals(flavour)) {
            return true;
        }
        final ThemeConfig config = flavours.get(flavour);
        return config != null && config.getAlternateResId() != 0
                && getThemeResId(context, flavour) == config.getAlternateResId();
    }

    /**
     * @return The theme style of the flavour (its alternate style in night mode, where it has one);
     * an unknown flavour gives the default flavour's style, and 0 when that is unknown too.
     */
    public synchronized int getThemeResId(Context context, String flavour) {
        ThemeConfig config = flavours.get(flavour);
        if (config == null) {
            config = flavours.get(getDefaultFlavour());
        }
        if (config == null) {
            return 0;
        }
        final int night = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES && config.getAlternateResId() != 0
                ? config.getAlternateResId() : config.getThemeResId();
    }

    /** The colour the context's theme gives the attribute, or the colour resource where it gives none. */
    public int resolveColor(Context context, int attrId, int defaultColorResId) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getColor(defaultColorResId);
    }
}
