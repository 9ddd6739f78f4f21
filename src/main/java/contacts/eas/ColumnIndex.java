package contacts.eas;

import java.util.HashMap;

/**
 * Creates a map of column names to column index.
 *
 * Used to simplify updating a value array by name rather than positional index.
 */
public class ColumnIndex {
    final HashMap<String, Integer> columnIndex;
    int columnCount = 0;

    public ColumnIndex(String[] projection) {
        columnIndex = new HashMap<>();
        // A null projection gives zero columns and an empty map.
        if (projection != null) {
            columnCount = projection.length;
            for (int i = 0; i < projection.length; i++) {
                // With a repeated name the last position wins, and the map then has fewer entries
                // than columnCount.
                columnIndex.put(projection[i], i);
            }
        }
    }
}
