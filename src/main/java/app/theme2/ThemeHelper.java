/*
 * Picks the theme flavour for an activity and registers the available flavours with the
 * ThemeManager instance obtained from that activity. resolveThemeFlavour checks sources in a fixed
 * order: an explicit flavour extra, then a caller-named boolean extra, then saved instance state,
 * then the manager's current flavour. It stores any flavour found in the first three sources back
 * as current. resolveThemeResId turns a flavour, or the current one when null, into a style id.
 * setupFlavourOptions builds three configs and hands them to applyFlavourOptions, which adds each
 * one and then applies them.
 */
package app.theme2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import theming.ThemeConfig;
import theming.ThemeManager;

/**
 * Helpers to register theme flavours and to resolve the flavour of an activity.
 */
public final class ThemeHelper {
    public static int resolveThemeResId(Activity activity, String theme) {
        ThemeManager tm = ThemeManager.getInstance(activity);
        // With a null theme the current flavour is used, so the result follows whatever
        // resolveThemeFlavour last stored.
        return theme != null ? tm.getThemeResId(activity, theme) : tm.getThemeResId(activity, tm.getCurrentFlavour());
    }

    public static String resolveThemeFlavour(
            Activity activity, Bundle savedInstanceState, String extraWellnessModeId
    ) {
        ThemeManager tm = ThemeManager.getInstance(activity);
        Intent intent = activity.getIntent();

        if (intent.hasExtra("com.garrobex.theming.extra.THEME_FLAVOUR")) {
            String flavour = intent.getStringExtra("com.garrobex.theming.extra.THEME_FLAVOUR");
            tm.setCurrentFlavour(flavour);
            return flavour;
        }

        // This source is used only when the caller supplies an extra name. A true value picks the
        // alternate flavour, and false picks the default.
        if (extraWellnessModeId != null && intent.hasExtra(extraWellnessModeId)) {
            String flavour = intent.getBooleanExtra(extraWellnessModeId, false) ?
                    tm.getAlternateFlavour() : tm.getDefaultFlavour();
            tm.setCurrentFlavour(flavour);
            return flavour;
        }

        // Restored state is read only when neither intent source is present. A bundle without the
        // key gives the default flavour.
        if (savedInstanceState != null) {
            String flavour = savedInstanceState.getString(
                    "com.garrobex.theming.extra.THEME_FLAVOUR",
                    tm.getDefaultFlavour()
            );
            tm.setCurrentFlavour(flavour);
            return flavour;
        }

        // When no source supplies a flavour, the stored current flavour is returned unchanged.
        return tm.getCurrentFlavour();
    }

    public static void setupFlavourOptions(Activity activity) {
        ThemeManager tm = ThemeManager.getInstance(activity);

        // The default flavour maps to flavourTwoResId and the alternate to flavourOneResId. The
        // third config is named by a string resource and uses flavourTwoResId as its main style
        // and flavourOneResId as its alternate.
        applyFlavourOptions(activity,
                new ThemeConfig.ThemeConfigBuilder(
                        tm.getDefaultFlavour(), ThemeFlavourIds.flavourTwoResId
                ).build(),
                new ThemeConfig.ThemeConfigBuilder(
                        tm.getAlternateFlavour(), ThemeFlavourIds.flavourOneResId
                ).build(),
                new ThemeConfig.ThemeConfigBuilder(
                        activity.getResources().getString(ThemeStringIds.stringResId),
                        ThemeFlavourIds.flavourTwoResId
                )
                        .setAlternateResId(ThemeFlavourIds.flavourOneResId)
                        .build()
        );
    }

    public static void applyFlavourOptions(Activity activity, ThemeConfig... options) {
        ThemeManager tm = ThemeManager.getInstance(activity);
        for (ThemeConfig option : options) {
            tm.addFlavour(activity, option);
        }
        // applyFlavours runs once, after every option in this call has been added.
        tm.applyFlavours(activity);
    }
}
