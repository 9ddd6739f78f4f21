/*
 * Base type for SQL WHERE fragments. Each subclass must return bind arguments in the same order as
 * its "?" placeholders. The static helpers build single conditions, and and() chains them.
 */
package query2;

import java.util.List;

public abstract class Criteria {
    public abstract String toSql();

    public abstract List<Object> getArguments();

    public static Criteria equal(String column, Object value) {
        return new ComparisonCondition(column, "=", value);
    }

    public static Criteria equalIgnoreCase(String column, Object value) {
        return new ComparisonCondition(column, "=", value, true);
    }

    public static Criteria inList(String column, List<? extends Object> values) {
        // The column is passed as the prefix and " IN (" as the separator; InListCondition adds
        // the placeholders and the closing bracket.
        return new InListCondition(column, " IN (", values);
    }

    public static Criteria inArray(String column, Object[] values) {
        return new InListCondition(column, " IN (", values);
    }

    public static Criteria isNotNull(String column) {
        // The null value makes the constructor keep IS NOT NULL, with no placeholder or argument.
        return new ComparisonCondition(column, "IS NOT NULL", null);
    }

    public static Criteria notEqual(String column, Object value) {
        return new ComparisonCondition(column, "!=", value);
    }

    public CompoundCondition and(Criteria criteria) {
        // The receiver becomes the left side, so its arguments come before those of the criteria
        // passed in.
        return new CompoundCondition(this, " AND ", criteria);
    }
}
