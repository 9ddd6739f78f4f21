/*
 * Holds two int ids set once in a static initializer.
 */
package app.ids4;

public final class ResourceIdsD {

    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131100062;
        secondId = 2131100070;
    }
}
