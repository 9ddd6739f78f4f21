/*
 * Holds one int id, set in a static initializer rather than inline.
 */
package app.ids4;

public final class ResourceIdsK {

    public static final int firstId;

    static {
        firstId = 2132082694;
    }
}
