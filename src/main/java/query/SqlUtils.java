/*
 * Helpers for positional "?" SQL parameters: one writes argument values into the SQL text, the
 * other turns an argument list into a String array.
 */
package query;

import java.util.List;

public final class SqlUtils {
    
    public static String bindArgs(String sql, Object[] arguments) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Object property : arguments) {
            // Each argument fills the next "?". If the placeholders run out, the remaining
            // arguments are dropped; leftover "?" marks stay in the text.
            int newIndex = sql.indexOf("?", index);
            if (newIndex == -1) {
                break;
            }

            sb.append(sql.substring(index, newIndex));
            // For example, "a=? AND b=?" with {1, null} gives "a=1 AND b=NULL".
            if (property == null) {
                sb.append("NULL");
            } else {
                sb.append(property.toString());
            }
            index = newIndex + 1;
        }
        // Appends the text after the last replaced placeholder.
        if (index != sql.length()) {
            sb.append(sql.substring(index));
        }
        return sb.toString();
    }

    public static String[] toStringArray(List<Object> values) {
        String[] stringArgs = null;
        // A null or empty list yields null rather than an empty array; null elements stay null.
        if (values != null && !values.isEmpty()) {
            stringArgs = new String[values.size()];
            for (int i = 0; i < values.size(); i ++) {
                if (values.get(i) != null) {
                    stringArgs[i] = values.get(i).toString();
                }
            }
            if (stringArgs[0] == null) {
                stringArgs = null;
            }
        }

        return stringArgs;
    }
}
