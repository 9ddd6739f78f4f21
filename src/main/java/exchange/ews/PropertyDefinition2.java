package exchange.ews;

/**
 * Folder field URIs that not every server version or request accepts.
 */
public class PropertyDefinition2 {
    public static final FieldUri newIn2010 = new FieldUri("folder:DistinguishedFolderId");
    public static final FieldUri firstNewIn2013 = new FieldUri("folder:PolicyTag");
    public static final FieldUri secondNewIn2013 = new FieldUri("folder:ArchiveTag");
    public static final FieldUri thirdNewIn2013 = new FieldUri("folder:ManagedFolderInformation");
    /** Not returned by SyncFolderHierarchy. */
    public static final FieldUri permissionSet = new FieldUri("folder:PermissionSet");
    public static final FieldUri effectiveRights = new FieldUri("folder:EffectiveRights");
    public static final FieldUri DISPLAY_NAME = new FieldUri("folder:DisplayName");

    /**
     * A new list of the folder properties above, asked for in addition to a base shape.
     */
    public static java.util.List<BaseRequestElement> additionalProperties() {
        java.util.List<BaseRequestElement> properties = new java.util.ArrayList<BaseRequestElement>();
        properties.add(newIn2010);
        properties.add(firstNewIn2013);
        properties.add(secondNewIn2013);
        properties.add(thirdNewIn2013);
        properties.add(permissionSet);
        properties.add(effectiveRights);
        return properties;
    }
}
