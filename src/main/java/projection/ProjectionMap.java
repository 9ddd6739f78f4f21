package projection;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each column a provider offers to the SQL that selects it: the column itself, or
 * "expression AS column". It is built once and read only afterwards.
 */
public final class ProjectionMap extends HashMap<String, String> {

    private ProjectionMap() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a builder that starts with the columns of this map
     */
    public Builder toBuilder() {
        final Builder builder = new Builder();
        builder.map.putAllColumns(this);
        return builder;
    }

    private void putAllColumns(Map<? extends String, ? extends String> columns) {
        super.putAll(columns);
    }

    @Override
    public String put(String key, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        throw new UnsupportedOperationException();
    }

    public static final class Builder {
        private final ProjectionMap map = new ProjectionMap();

        /**
         * Selects the column under its own name.
         */
        public Builder add(String column) {
            map.putColumn(column, column);
            return this;
        }

        /**
         * Selects the expression under the column name.
         */
        public Builder add(String column, String expression) {
            map.putColumn(column, expression + " AS " + column);
            return this;
        }

        public ProjectionMap build() {
            final ProjectionMap built = new ProjectionMap();
            built.putAllColumns(map);
            return built;
        }
    }

    private void putColumn(String column, String sql) {
        super.put(column, sql);
    }
}
