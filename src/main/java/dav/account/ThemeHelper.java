package dav.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;

import app.ids4.DialogStringIds;
import app.ids4.ResourceIdsC;
import app.ids4.ThemeStyleIds;

import theming.ThemeConfig;
import theming.ThemeManager;

/**
 * Helper class to handle common theme functionality.
 */
public final class ThemeHelper {

    /**
     * Returns the attribute's raw data; if the theme does not define the attribute, the fresh
     * TypedValue keeps data 0.
     */
    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(ResourceIdsC.thirdId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Determine caldav_ vs draterix_ theme depending on account type.
     * @param act The activity to check.
     * @return Theme prefix (caldav/draterix).
     */
    private static String getThemePrefix(Activity act) {
        // Anything but an AccountTypeProvider reporting the CalDAV type, including a null type,
        // gets the DrateRix prefix.
        if ((act instanceof AccountTypeProvider) &&
                "com.garrobex.dav.caldav".equals(
                        ((AccountTypeProvider) act).getAccountType())) {
            return "caldav_";
        } else {
            return "draterix_";
        }
    }

    /**
     * Get a color value for the current theme.
     * @param act Activity to access resources.
     * @param cK Theme key, or null to use the current theme with the activity's prefix.
     * @return Color value.
     */
    public static int getThemeColor(Activity act, String cK) {
        ThemeManager tm = ThemeManager.getInstance(act);
        if (cK == null) {
            // The key is prefix plus theme name, e.g. "caldav_" followed by the current name, so
            // it must match a key registered in applyThemeColors.
            return tm.getThemeResId(act, getThemePrefix(act) + tm.getCurrentFlavour());
        } else {
            return tm.getThemeResId(act, cK);
        }
    }

    /**
     * Register the DrateRix and CalDAV themes with the ThemeManager.
     * @param act Activity to access resources.
     */
    public static void applyThemeColors(Activity act) {
        ThemeManager tm = ThemeManager.getInstance(act);
        // Each prefix gets three themes: the first, the second, and the custom one that combines
        // both styles. Their names must match what getThemePrefix and getThemeFlavour build.
        tm.addFlavour(act,
                new ThemeConfig.ThemeConfigBuilder(
                        "draterix_" + tm.getDefaultFlavour(),
                        ThemeStyleIds.firstColorId)
                        .build());
        tm.addFlavour(act,
                new ThemeConfig.ThemeConfigBuilder(
                        "draterix_" + tm.getAlternateFlavour(),
                        ThemeStyleIds.secondColorId)
                        .build());
        tm.addFlavour(act,
                new ThemeConfig.ThemeConfigBuilder(
                        "draterix_" + act.getResources().getString(DialogStringIds.customThemeName),
                        ThemeStyleIds.firstColorId)
                        .setAlternateResId(ThemeStyleIds.secondColorId)
                        .build());

        tm.addFlavour(act,
                new ThemeConfig.ThemeConfigBuilder(
                        "caldav_" + tm.getDefaultFlavour(),
                        ThemeStyleIds.firstColorId_caldav)
                        .build());
        tm.addFlavour(act,
                new ThemeConfig.ThemeConfigBuilder(
                        "caldav_" + tm.getAlternateFlavour(),
                        ThemeStyleIds.secondColorId_caldav)
                        .build());
        tm.addFlavour(act,
                new ThemeConfig.ThemeConfigBuilder(
                        "caldav_" + act.getResources().getString(DialogStringIds.customThemeName),
                        ThemeStyleIds.firstColorId_caldav)
                        .setAlternateResId(ThemeStyleIds.secondColorId_caldav)
                        .build());
        // Applied only after all six themes are added.
        tm.applyFlavours(act);
    }

    /**
     * Get the theme flavour for the given activity.
     * @param act Activity to get the theme flavour for.
     * @param icicle Activity saved instance state.
     * @return Theme flavour.
     */
    public static String getThemeFlavour(Activity act, Bundle icicle) {
        String cT;
        ThemeManager tm = ThemeManager.getInstance(act);
        // A fresh start derives the flavour from the activity; a restored one takes the saved
        // value, which is null if the bundle lacks that key.
        if (icicle == null) {
            cT = getThemePrefix(act) + tm.getCurrentFlavour();
        } else {
            cT = icicle.getString("com.garrobex.theming.extra.THEME_FLAVOUR");
            act.setTheme(getThemeColor(act, cT));
        }
        return cT;
    }
}
