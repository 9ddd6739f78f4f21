/*
 * Holds the two style resource ids that ThemeHelper pairs with flavour names.
 */
package app.theme2;

public final class ThemeFlavourIds {
    public static final int flavourOneResId;
    public static final int flavourTwoResId;

    static {
        flavourOneResId = R.style.FlavourOne;
        flavourTwoResId = R.style.FlavourTwo;
    }
}
