package exchange.ews;

/**
 * Which items an edit or delete permission covers (EWS PermissionActionType).
 */
public enum PermissionScope {
    NONE,
    OWNED,
    ALL;

    static PermissionScope fromXml(String value) {
        if ("All".equals(value)) {
            return ALL;
        }
        return "Owned".equals(value) ? OWNED : NONE;
    }
}
