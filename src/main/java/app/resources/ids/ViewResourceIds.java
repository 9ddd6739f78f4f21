/*
 * Holds four view resource ids, assigned as raw integer literals in a static initializer; the
 * fields are final, so the values are fixed at class load.
 */
package app.resources.ids;

public final class ViewResourceIds {
    public static final int firstViewResId;
    public static final int secondViewResId;
    public static final int thirdViewResId;
    public static final int fourthViewResId;

    static {
        firstViewResId = 2131362038;
        secondViewResId = 2131362039;
        thirdViewResId = 2131362239;
        fourthViewResId = 2131362470;
    }
}
