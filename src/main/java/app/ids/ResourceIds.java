package app.ids;

/**
 * Holds a resource identifier as an int constant.
 */
public final class ResourceIds {

    /**
     * Being a compile-time constant, this value is inlined into every class that reads it.
     */
    public static final int resourceId = 2131888229;
}
