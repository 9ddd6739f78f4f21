/*
 * Builds the text of an ORDER BY term from a column and a direction.
 */
package sql.ordering;

public class SortClause {

    private String column;
    private String direction;

    public SortClause(String column, String direction) {
        this.column = column;
        this.direction = direction;
    }

    public static SortClause descending(String column) {
        // Example: descending("date").toSql() gives "date DESC ".
        return new SortClause(column, " DESC ");
    }

    public String toSql() {
        // Returns null when there is no column, so callers must handle that.
        String result = null;
        if (column != null) {
            result = column + direction;
        }
        return result;
    }
}
