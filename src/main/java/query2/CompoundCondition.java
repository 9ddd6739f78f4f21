/*
 * Joins two criteria with operator text between them. Arguments are gathered left first, then
 * right, matching the order of placeholders in the SQL.
 */
package query2;

import java.util.ArrayList;
import java.util.List;

public class CompoundCondition extends Criteria {
    private Criteria left;
    private String op;
    private Criteria right;

    public CompoundCondition(Criteria left, String op, Criteria right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    @Override
    public List<Object> getArguments() {
        List<Object> arguments = new ArrayList<>();
        if (this.left != null) {
            arguments.addAll(this.left.getArguments());
        }
        if (this.right != null) {
            arguments.addAll(this.right.getArguments());
        }
        return arguments;
    }

    @Override
    public String toSql() {
        // equal("a", 1).and(equal("b", 2)) gives "a = ? AND b = ?" with arguments [1, 2]. A null
        // side is simply left out.
        String sql = this.op;
        if (this.left != null) {
            sql = this.left.toSql() + sql;
        }
        return this.right != null ? sql + this.right.toSql() : sql;
    }
}
