/*
 * Holds three layout resource ids, assigned as raw integers in a static initializer.
 */
package app.resources.ids;

public final class LayoutResourceIds {
    public static final int firstLayoutResId;
    public static final int secondLayoutResId;
    public static final int thirdLayoutResId;

    static {
        firstLayoutResId = 2131558477;
        secondLayoutResId = 2131558478;
        thirdLayoutResId = 2131558479;
    }
}
