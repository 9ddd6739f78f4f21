package sync;

import app.theme2.ThemeFlavourIds;

/**
 * Themes of the subscribed-calendar setup: the app's two flavour styles.
 */
public final class StyleIds {
    public static final int primaryTheme = ThemeFlavourIds.flavourTwoResId;
    public static final int secondaryTheme = ThemeFlavourIds.flavourOneResId;

    private StyleIds() {
    }
}
