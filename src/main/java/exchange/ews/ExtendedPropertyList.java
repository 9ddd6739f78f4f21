package exchange.ews;

import java.util.ArrayList;

/**
 * The extended properties read from or written with a folder or item.
 */
public class ExtendedPropertyList extends ArrayList<ExtendedProperty> {
    private static final long serialVersionUID = 1L;

    /**
     * The property read or set for the given definition, or null. Definitions match when they
     * name the same property set, name and type.
     */
    public ExtendedProperty find(BaseRequestElement property) {
        String wanted = String.valueOf(property);
        for (ExtendedProperty candidate : this) {
            if (wanted.equals(String.valueOf(candidate.getPropertyPath()))) {
                return candidate;
            }
        }
        return null;
    }
}
