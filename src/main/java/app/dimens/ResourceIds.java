/*
 * Holds two fixed integer resource ids as public constants.
 */
package app.dimens;

/**
 * Resource ids.
 */
public final class ResourceIds {

    public static final int firstId = 2131165326;
    public static final int secondId = 2131165327;
}
