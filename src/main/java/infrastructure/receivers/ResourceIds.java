/*
 * Holds one fixed integer resource id, iconResId, as a constant.
 */
package infrastructure.receivers;

public final class ResourceIds {

    public static final int iconResId = 2131755026;
}
