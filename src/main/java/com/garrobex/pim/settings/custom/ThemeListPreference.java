/*
 * List preference of themes that builds its entries from the names returned by l1(). It keeps only
 * the names that the ThemeManager reports as available and has a config for, and labels each with
 * its config's display name. The first kept name goes to w0 and the two arrays go to o1 and p1.
 * When V runs, the value is switched to the manager's selected theme if that theme is available,
 * and each setValue also passes k1() to M0.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import themes.ThemeConfig;
import themes.ThemeManager;

import app.preferences.StringIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class ThemeListPreference extends ListPreference {
    private final ThemeManager themeManager;
    /**
     * Fixed in the constructor, and its order sets the order of the entries.
     */
    private final List<CharSequence> themeNames;

    public ThemeListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    private void updateEntries() {
        Context context = p();
        Set<String> availableThemes = themeManager.getAvailableThemes();
        // With a null set, this returns at once and replaces nothing.
        if (availableThemes == null) {
            return;
        }

        // preference entries shown to the users
        List<CharSequence> entryNames = new ArrayList<>();

        List<CharSequence> entryValues = new ArrayList<>();

        for (CharSequence theme : themeNames) {
            // If the theme is in the list of available ones then display it.
            if (availableThemes.remove(theme.toString())) {
                ThemeConfig config = themeManager.getThemeConfig(theme.toString());
                if (config != null) {
                    entryValues.add(theme.toString());
                    entryNames.add(config.getDisplayName(context));
                }
            }
        }

        // When no theme matches, none of the three calls is made.
        if (entryValues.size() > 0) {
            w0(entryValues.get(0));
            o1(entryNames.toArray(new String[]{}));
            p1(entryValues.toArray(new String[]{}));
        }
    }

    @Override
    public void V() {
        Set<String> availableThemes = themeManager.getAvailableThemes();
        if (availableThemes != null && availableThemes.contains(themeManager.getSelectedTheme())) {
            setValue(themeManager.getSelectedTheme());
        }
        super.V();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        M0(k1());
    }

    public ThemeListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ThemeListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The manager and the name list must be set before updateEntries, which reads both.
        themeManager = ThemeManager.getInstance(context);
        themeNames = Arrays.asList(l1());
        N0(StringIds.dialogTitle);
        g1(StringIds.dialogMessage);
        updateEntries();
    }

}
