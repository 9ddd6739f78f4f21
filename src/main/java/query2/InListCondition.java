/*
 * Renders a column's IN list, with one "?" for each non-null value and a literal NULL for each
 * null. An empty list renders "1=0".
 */
package query2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InListCondition extends Criteria {
    private String prefix;
    private List<?> values;
    private String separator;

    /**
     * The prefix is the column name, and sep is the text that opens the list, such as " IN (".
     */
    public InListCondition(String prefix, String sep, List<?> values) {
        setFields(prefix, sep, values);
    }

    private void setFields(String prefix, String sep, List<?> values) {
        this.prefix = prefix;
        this.separator = sep;
        this.values = values;
    }

    @Override
    public List<Object> getArguments() {
        List<Object> arguments = new ArrayList();
        if (this.values != null) {
            for (int i = 0; i < this.values.size(); i++) {
                // Null entries are skipped because toSql writes them as a literal NULL with no
                // placeholder.
                if (this.values.get(i) != null) {
                    arguments.add(this.values.get(i));
                }
            }
        }
        return arguments;
    }

    @Override
    public String toSql() {
        StringBuilder sb = new StringBuilder();
        if (this.prefix != null) {
            sb.append(this.prefix);
        }
        sb.append(this.separator);
        if (this.values != null) {
            // An empty list matches nothing
            if (this.values.size() <= 0) {
                return "1=0";
            }
            for (int i = 0; i < this.values.size(); i++) {
                if (this.values.get(i) != null) {
                    // For column "id" and values [3, null, 7], this builds "id IN (?, NULL, ?, "
                    // before trimming, with arguments [3, 7].
                    sb.append("?, ");
                } else {
                    sb.append("NULL, ");
                }
            }
        }
        // Drops the final ", " so the closing bracket follows the last item: "id IN (?, NULL, ?)".
        sb.setLength(sb.length() - 2);
        sb.append(")");
        return sb.toString();
    }

    public InListCondition(String prefix, String sep, Object[] values) {
        // Arrays.asList is backed by the array, so later changes to the array's elements show up
        // in both the SQL and the arguments.
        setFields(prefix, sep, Arrays.asList(values));
    }
}
