package resources;

/**
 * Each constant is one greater than the one before it.
 */
public final class ResourceIds {
    public static final int resourceId1 = 2131887867;
    public static final int resourceId2 = 2131887868;
    public static final int resourceId3 = 2131887869;
}
