/*
 * Renders a single "column operator ?" SQL predicate and its one bind value. A null value becomes
 * a NULL test with no placeholder, so toSql and getArguments always agree on the number of
 * arguments.
 */
package query2;

import java.util.ArrayList;
import java.util.List;

public class ComparisonCondition extends Criteria {
    private String column;
    private String operator;
    private Object value;
    private boolean collateNoCase;

    public ComparisonCondition(String column, String operator, Object value) {
        this.column = column;
        this.operator = operator;
        this.value = value;
        this.collateNoCase = false;
        // A null value turns the comparison into a NULL test
        if (value == null) {
            // Only "IS NULL", "=" and "LIKE" become IS NULL; any other operator, such as "!=",
            // becomes IS NOT NULL.
            if ("IS NULL".equals(operator) || "=".equals(operator) || "LIKE".equals(operator)) {
                this.operator = "IS NULL";
            } else {
                this.operator = "IS NOT NULL";
            }
        }
    }

    @Override
    public List<Object> getArguments() {
        List<Object> arguments = new ArrayList<>();
        // The list holds a value only when toSql writes a "?", which keeps placeholders and
        // arguments aligned.
        if (this.value != null) {
            arguments.add(this.value);
        }
        return arguments;
    }

    @Override
    public String toSql() {
        StringBuilder sb = new StringBuilder();
        if (this.column != null) {
            sb.append(this.column);
        }
        // equal("name", "bob") gives "name = ?" with arguments ["bob"]; equal("name", null) gives
        // "name IS NULL " with no arguments.
        sb.append(" ").append(this.operator).append(" ");
        if (this.value != null) {
            sb.append("?");
        }
        if (this.collateNoCase) {
            sb.append(" COLLATE NOCASE");
        }
        return sb.toString();
    }

    public ComparisonCondition(String column, String operator, Object value, boolean collateNoCase) {
        this(column, operator, value);
        // With the flag set, " COLLATE NOCASE" follows the placeholder: "name = ? COLLATE NOCASE".
        this.collateNoCase = collateNoCase;
    }
}
