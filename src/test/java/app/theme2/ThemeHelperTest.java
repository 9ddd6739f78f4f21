package app.theme2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import theming.ThemeManager;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    @Test
    public void flavourExtraWinsThenWellnessExtraThenSavedState() {
        Intent intent = new Intent().putExtra("dark_theme_settings", true);
        Activity activity = Robolectric.buildActivity(Activity.class, intent).get();
        ThemeHelper.setupFlavourOptions(activity);
        ThemeManager tm = ThemeManager.getInstance(activity);

        String flavour = ThemeHelper.resolveThemeFlavour(activity, new Bundle(), "dark_theme_settings");
        assertEquals(tm.getAlternateFlavour(), flavour);
        assertEquals(ThemeFlavourIds.flavourOneResId, ThemeHelper.resolveThemeResId(activity, null));
        assertEquals(ThemeFlavourIds.flavourTwoResId, ThemeHelper.resolveThemeResId(activity, tm.getDefaultFlavour()));

        intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR", "applied_theme_flavour");
        assertEquals("applied_theme_flavour", ThemeHelper.resolveThemeFlavour(activity, null, "dark_theme_settings"));

        Activity plain = Robolectric.buildActivity(Activity.class).get();
        assertEquals(tm.getDefaultFlavour(), ThemeHelper.resolveThemeFlavour(plain, new Bundle(), null));
    }
}
