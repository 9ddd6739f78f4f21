package exchange.ews;

import xml.XmlReader;

/**
 * A permission entry of a folder's PermissionSet.
 */
public class ItemPermission extends Permission {
    ItemPermission(XmlReader reader, String elementName) {
        super(reader, elementName);
    }
}
