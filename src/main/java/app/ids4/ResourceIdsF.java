/*
 * Holds two int ids set once in a static initializer.
 */
package app.ids4;

public final class ResourceIdsF {

    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131296256;
        secondId = 2131296257;
    }
}
