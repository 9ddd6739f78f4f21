/*
 * Holds one fixed integer resource id as a public constant.
 */
package app.ids2;

/**
 * Resource id.
 */
public final class ResourceId {

    public static final int valueId = 2131362522;
}
