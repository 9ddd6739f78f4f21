package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * A calendar folder; its permission entries are read as calendar permissions.
 */
public class CalendarFolder extends Folder {
    CalendarFolder(XmlReader reader) {
        super(reader);
    }

    public CalendarPermissionSet getCalendarPermissionSet() {
        return new CalendarPermissionSet(permissionSet);
    }

    public static class CalendarPermissionSet {
        private final List<CalendarPermission> permissions = new ArrayList<CalendarPermission>();

        CalendarPermissionSet(PermissionSet set) {
            if (set != null) {
                for (Permission permission : set.getPermissions()) {
                    permissions.add(new CalendarPermission(permission));
                }
            }
        }

        public List<CalendarPermission> getPermissions() {
            return permissions;
        }
    }
}
