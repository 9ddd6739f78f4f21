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
    public static final FieldUri g = new FieldUri("folder:PermissionSet");
    public static final FieldUri e = new FieldUri("folder:EffectiveRights");
}
