package db.schema;

import db.schema.SchemaManager.ColumnEntry;
import db.schema.SchemaManager.ConstraintEntry;
import db.schema.SchemaManager.IndexEntry;
import db.schema.SchemaManager.PrimaryKeyEntry;
import db.schema.SchemaManager.TableEntry;
import db.schema.SchemaManager.TokenizerEntry;
import db.schema.SchemaManager.TriggerEntry;
import db.schema.SchemaManager.ViewEntry;
import db.schema.SchemaManager.VirtualTableEntry;

public class SchemaBuilder {
    /**
     * Set to null by takeManager; registering through this builder afterwards throws
     * NullPointerException.
     */
    private SchemaManager manager;

    // hack: this lets us indirectly return our base builder type after a method
    protected final SchemaBuilder self;

    /**
     * Inherits the schema-level methods, so a chain can move straight on to the next table or
     * index on the same manager.
     */
    public class TableBuilder extends SchemaBuilder {
        protected final TableEntry table;

        protected TableBuilder(SchemaManager manager, TableEntry table, SchemaBuilder self) {
            super(manager, self);
            this.table = table;
        }

        /**
         * Add a constraint.
         * @param minVersion The schema version for which this constraint is added.
         * @param maxVersion The schema version from which this constraint is no longer used.
         * @param name The name of the constraint.
         * @param sql The constraint's SQL (excluding the CONSTRAINT name portion).
         */
        public TableBuilder addConstraint(int minVersion, int maxVersion, String name, String sql) {
            return addConstraintFull(minVersion, maxVersion, name, sql, false /*unnamed*/);
        }

        /**
         * unnamed leaves the CONSTRAINT name prefix out of the SQL.
         */
        public TableBuilder addConstraintFull(int minVersion, int maxVersion, String name, String sql, boolean unnamed) {
            table.addConstraint(new ConstraintEntry(name, sql, minVersion, maxVersion, unnamed));
            return this;
        }

        /**
         * Add a constraint. This can no longer be removed.
         * @param minVersion The schema version for which this constraint is added.
         * @param name The name of the constraint.
         * @param sql The constraint's SQL (excluding the CONSTRAINT name portion).
         */
        public TableBuilder addConstraintFrom(int minVersion, String name, String sql, boolean unnamed) {
            return addConstraintFull(minVersion, -1, name, sql, unnamed);
        }

        /**
         * Add a primary key.
         * @param minVersion The schema version for which this constraint is added.
         * @param maxVersion The schema version from which this constraint is no longer used.
         * @param sql The primary key's SQL (excluding the PRIMARY KEY name portion).
         */
        public TableBuilder addPrimaryKey(int minVersion, int maxVersion, String sql) {
            table.addPrimaryKey(new PrimaryKeyEntry(sql, minVersion, maxVersion));
            return this;
        }

        /**
         * Add a primary key. This can no longer be removed.
         * @param minVersion The schema version for which this constraint is added.
         * @param sql The primary key's SQL (excluding the PRIMARY KEY name portion).
         */
        public TableBuilder addPrimaryKeyFrom(int minVersion, String sql) {
            return addPrimaryKey(minVersion, -1, sql);
        }
    }

    /**
     * Only this type can add columns. Constraint and primary key calls return a plain
     * TableBuilder, so no column can follow them. This matches CREATE TABLE, where column
     * definitions come first.
     */
    public final class ColumnTableBuilder extends TableBuilder {
        private ColumnTableBuilder(SchemaManager manager, TableEntry table, SchemaBuilder self) {
            super(manager, table, self);
        }

        public ColumnTableBuilder addColumn(int minVersion, int maxVersion, String name, String sql) {
            table.addColumn(new ColumnEntry(name, sql, minVersion, maxVersion));
            return this;
        }

        public ColumnTableBuilder addColumnFrom(int minVersion, String name, String sql) {
            return addColumn(minVersion, -1, name, sql);
        }

        @Override
        public TableBuilder addConstraintFull(int minVersion, int maxVersion, String name, String sql, boolean unnamed) {
            super.addConstraintFull(minVersion, maxVersion, name, sql, unnamed);
            // Narrows the chain to TableBuilder; the constraint was still added to this table.
            return new TableBuilder(SchemaBuilder.this.manager, table, self);
        }
    }

    /**
     * Not a TableBuilder, so virtual tables take no constraints or primary keys.
     */
    public final class VirtualTableBuilder extends SchemaBuilder {
        protected final VirtualTableEntry table;

        private VirtualTableBuilder(SchemaManager manager, VirtualTableEntry table, SchemaBuilder self) {
            super(manager, self);
            this.table = table;
        }

        public VirtualTableBuilder addColumn(int minVersion, int maxVersion, String name, String sql) {
            table.addColumn(new ColumnEntry(name, sql, minVersion, maxVersion));
            return this;
        }

        public VirtualTableBuilder addColumnFrom(int minVersion, String name, String sql) {
            return addColumn(minVersion, -1, name, sql);
        }

        /**
         * Returns the outer builder, ending the table, so the tokenizer stays after all columns.
         */
        public SchemaBuilder addTokenizer(int minVersion, int maxVersion, String sql) {
            table.addTokenizer(new TokenizerEntry(sql, minVersion, maxVersion));
            return self;
        }

        public SchemaBuilder addTokenizerFrom(int minVersion, String tokenizer) {
            return addTokenizer(minVersion, -1, tokenizer);
        }
    }

    /**
     * self points at this root builder; nested builders return it to resume schema-level chaining.
     */
    public SchemaBuilder(int version) {
        manager = new SchemaManager(version);
        self = this;
    }

    /**
     * Call once the schema is complete; a second call returns null.
     */
    public SchemaManager takeManager() {
        SchemaManager ret = manager;
        manager = null;
        return ret;
    }

    public VirtualTableBuilder createVirtualTable(int minVersion, int maxVersion, String name) {
        VirtualTableEntry newTable = new VirtualTableEntry(name, minVersion, maxVersion);
        manager.addObject(newTable);
        return new VirtualTableBuilder(manager, newTable, self);
    }

    public VirtualTableBuilder createVirtualTable(int minVersion, String name) {
        return createVirtualTable(minVersion, -1, name);
    }

    public SchemaBuilder addIndex(int minVersion, int maxVersion, String name, String sql) {
        manager.addObject(new IndexEntry(name, sql, minVersion, maxVersion));
        return self;
    }

    public SchemaBuilder addIndex(int minVersion, String name, String sql) {
        return addIndex(minVersion, -1, name, sql);
    }

    public ColumnTableBuilder createTable(int minVersion, int maxVersion, String name) {
        TableEntry newTable = new TableEntry(name, minVersion, maxVersion);
        manager.addObject(newTable);
        return new ColumnTableBuilder(manager, newTable, self);
    }

    public ColumnTableBuilder createTable(int minVersion, String name) {
        return createTable(minVersion, -1, name);
    }

    public SchemaBuilder addTrigger(int minVersion, int maxVersion, String name, String sql) {
        manager.addObject(new TriggerEntry(name, sql, minVersion, maxVersion));
        return self;
    }

    public SchemaBuilder addTrigger(int minVersion, String name, String sql) {
        return addTrigger(minVersion, -1, name, sql);
    }

    /**
     * Registers a migration callback, not a table constraint; it runs around the step into
     * afterVersion.
     */
    public SchemaBuilder addConstraint(int afterVersion, MigrationCallback mcb) {
        manager.addCallback(afterVersion, mcb);
        return self;
    }

    public SchemaBuilder addView(int minVersion, int maxVersion, String name, String sql) {
        manager.addObject(new ViewEntry(name, sql, minVersion, maxVersion));
        return self;
    }

    public SchemaBuilder addView(int minVersion, String name, String sql) {
        return addView(minVersion, -1, name, sql);
    }

    protected SchemaBuilder(SchemaManager manager, SchemaBuilder self) {
        this.manager = manager;
        this.self = self;
    }
}
