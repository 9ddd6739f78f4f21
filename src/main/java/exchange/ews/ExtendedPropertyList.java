package exchange.ews;

import java.util.ArrayList;

/**
 * The extended properties read from or written with a folder or item.
 */
public class ExtendedPropertyList extends ArrayList<ExtendedProperty> {
    private static final long serialVersionUID = 1L;
}
