package exchange.ews;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder properties read when a caller names none.
 */
public class PropertyDefinition {
    public static List<BaseRequestElement> getDefaultProperties() {
        List<BaseRequestElement> properties = new ArrayList<BaseRequestElement>();
        properties.add(new FieldUri("folder:FolderId"));
        properties.add(new FieldUri("folder:ParentFolderId"));
        properties.add(new FieldUri("folder:DisplayName"));
        properties.add(new FieldUri("folder:FolderClass"));
        properties.add(new FieldUri("folder:TotalCount"));
        properties.add(new FieldUri("folder:ChildFolderCount"));
        properties.add(PropertyDefinition2.newIn2010);
        properties.add(PropertyDefinition2.effectiveRights);
        properties.add(PropertyDefinition2.permissionSet);
        properties.add(PropertyDefinition2.firstNewIn2013);
        properties.add(PropertyDefinition2.secondNewIn2013);
        properties.add(PropertyDefinition2.thirdNewIn2013);
        properties.add(CodeTable.UNREAD_COUNT);
        return properties;
    }
}
