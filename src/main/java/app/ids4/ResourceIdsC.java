/*
 * Holds three int ids, set in a static block, so not compile-time constants.
 */
package app.ids4;

public final class ResourceIdsC {

    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2130968696;
        secondId = 2130968703;
        thirdId = 2130968820;
    }
}
