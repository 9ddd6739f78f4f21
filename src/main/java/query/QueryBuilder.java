/*
 * Builds a ContentQuery step by step through chained setters that return this, then renders the
 * collected state when build() is called. The selection string is the where criteria's SQL
 * followed by optional GROUP BY and HAVING clauses. The argument list puts the where arguments
 * before the having arguments, so they match the order of the placeholders in the selection. Sort
 * clauses become a comma-separated ORDER BY string. Because build() only reads the fields, the
 * builder can be changed and built again.
 */
package query;

import android.net.Uri;

import com.garrobex.common.content.query.ContentQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import query2.Criteria;
import sql.ordering.SortClause;

public class QueryBuilder {

    private Uri uri;
    private String[] projection;
    private Criteria where;
    private Criteria having;
    private List<SortClause> orderBy = new ArrayList<>();
    private List<String> groupBy = new ArrayList<>();

    /**
     * The order is where first, then having, because buildSelection writes the where SQL before
     * the HAVING SQL; swapping them would bind values to the wrong placeholders.
     */
    private List<Object> collectArgs() {
        List<Object> args = new ArrayList<>();

        if (where != null) {
            args.addAll(where.getArguments());
        }

        if (having != null) {
            args.addAll(having.getArguments());
        }

        return args;
    }

    private void appendGroupByHaving(StringBuilder sb) {
        if (groupBy.size() > 0) {
            sb.append(" GROUP BY ");
            for (String column : groupBy) {
                sb.append(column).append(", ");
            }
            // Removes the trailing ", ". For example, groupBy("a", "b") gives " GROUP BY a, b".
            sb.setLength(sb.length() - 2);
        }

        if (having != null) {
            sb.append(" HAVING ");
            sb.append(having.toSql());
        }
    }

    /**
     * The WHERE keyword is not added. With no where criteria but with grouping, the selection
     * starts with " GROUP BY"; with nothing set, it is empty.
     */
    private String buildSelection() {
        StringBuilder sb = new StringBuilder();
        appendWhere(sb);
        appendGroupByHaving(sb);
        return sb.toString();
    }

    private String buildOrderBy() {
        StringBuilder sb = new StringBuilder();

        // add order by clause
        if (orderBy.size() > 0) {
            for (SortClause clause : orderBy) {
                sb.append(clause.toSql()).append(", ");
            }
            // Same trailing-separator trim: two clauses "x DESC" and "y DESC" give "x DESC, y
            // DESC", assuming SortClause renders them that way.
            sb.setLength(sb.length() - 2);
        }

        return sb.toString();
    }

    private void appendWhere(StringBuilder sb) {
        if (where != null) {
            sb.append(where.toSql());
        }
    }

    public ContentQuery build() {
        return new ContentQuery(uri, projection, buildSelection(), collectArgs(), buildOrderBy());
    }

    public QueryBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public QueryBuilder setUriString(String str) {
        this.uri = Uri.parse(str);
        return this;
    }

    public QueryBuilder groupBy(String... columns) {
        if (columns != null) {
            Collections.addAll(groupBy, columns);
        }
        return this;
    }

    public QueryBuilder orderBy(String... columns) {
        if (columns != null) {
            for (String column : columns) {
                // Every column passed here becomes a descending sort clause; calls add to earlier
                // ones instead of replacing them.
                orderBy.add(SortClause.descending(column));
            }
        }
        return this;
    }

    public QueryBuilder setProjection(String[] projection) {
        // A null projection keeps the one set earlier instead of clearing it.
        if (projection != null) {
            this.projection = projection;
        }
        return this;
    }

    public QueryBuilder addWhere(Criteria criteria) {
        if (criteria != null) {
            // The first criteria is stored as it is; later ones are combined with and, so repeated
            // calls narrow the filter.
            if (where == null) {
                where = criteria;
            } else {
                where = where.and(criteria);
            }
        }
        return this;
    }
}
