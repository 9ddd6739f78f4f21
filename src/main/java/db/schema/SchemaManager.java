package db.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/*
 * Maintains a versioned database schema.
 *
 * Tables, views, triggers and indices are registered through addObject, each with a minimum
 * version and an optional maximum version (-1 meaning it never expires). Migration callbacks
 * can be registered per version through addCallback.
 *
 * createForVersion, upgrade, validateSchema and dropAll then create, migrate, check or drop
 * the structure of the database accordingly.
 */
public final class SchemaManager {
    /**
     * Tables come first, in registration order, followed by every other object, so creation never
     * runs an index, trigger or view before its table exists.
     */
    private final ArrayList<SchemaObject> objects = new ArrayList<>();
    private final ArrayList<TableEntry> tables = new ArrayList<>();
    /**
     * Keyed by target version; each list holds the callbacks for the step into that version.
     */
    private final SparseArray<ArrayList<MigrationCallback>> callbacks = new SparseArray<>();

    /**
     * Insertion point in objects for the next table; everything at or after it is a non-table
     * object.
     */
    private int nextTableIndex = 0;
    /**
     * Highest version this schema describes; createForVersion and upgrade reject anything above
     * it.
     */
    private final int version;

    SchemaManager(int version) {
        this.version = version;
    }

    private void createObjects(int version, SQLiteDatabase db) { applyObjects(objects, 0, version, db); }

    /**
     * Every object relies on IF NOT EXISTS, so objects already present are left as they are. A
     * changed definition only takes effect if the old entry's range ends and a new entry starts.
     */
    private void applyObjects(ArrayList<? extends SchemaObject> objects, int oldVersion, int version, SQLiteDatabase db) {
        // create every object that applies to the target version
        for (SchemaObject obj : objects)
            if (obj.appliesTo(version))
                obj.create(version, db);
    }

    /**
     * Drops every registered object regardless of version and relies on DROP ... IF EXISTS, so
     * absent objects are fine. Dropping a table also removes its indices and triggers.
     */
    private void executeDrops(SQLiteDatabase db) {
        for (SchemaObject obj : objects)
            db.execSQL(obj.dropSql());
    }

    /**
     * When the caller already holds a transaction (as SQLiteOpenHelper does around onUpgrade), the
     * action joins it and commit or rollback is left to the caller. Otherwise an exception skips
     * setTransactionSuccessful, so endTransaction rolls everything back.
     */
    private boolean runInTransaction(SQLiteDatabase db, Action action) {
        if (db.inTransaction())
            return action.run();
        try {
            db.beginTransaction();
            boolean result = action.run();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps each sqlite_master name to its CREATE text. Automatic indices have null sql, and a
     * repeated name keeps the last row read.
     */
    private HashMap<String, String> readSchemaSql(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT name, sql FROM sqlite_master ", null);
        HashMap<String, String> existing = new HashMap<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        existing.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return existing;
    }

    /**
     * An object is dropped only when leaving its range; one that never applied to oldVersion is
     * not touched.
     */
    private void dropObsolete(ArrayList<? extends SchemaObject> objects, int oldVersion, int newVersion, SQLiteDatabase db) {
        // drop all OBSOLETE objects
        for (SchemaObject obj : objects) {
            if (!obj.appliesTo(newVersion) && obj.appliesTo(oldVersion)) {
                obj.drop(db);
            }
        }
    }

    /**
     * Example: from 1 to 4 with callbacks only for 4. Step 2 is skipped. Step 3 migrates 1 to 3
     * directly, so the schema is exactly at 3 when the version-4 callbacks start. Step 4 then runs
     * those callbacks around migrating 3 to 4. The final version is never skipped.
     */
    private void upgradeVersions(int oldVersion, int newVersion, SQLiteDatabase db) {
        // Go through the migration steps sequentially.
        // At each step, we invoke the beforeMigration callbacks,
        // run the schema update, then invoke the afterMigration callbacks.

        int versionFrom = oldVersion;
        for (int versionTo = oldVersion + 1; versionTo <= newVersion; ++versionTo) {
            ArrayList<MigrationCallback> beforeCallbacks = callbacks.get(versionTo);
            // Callbacks for the following version force this version to be reached exactly, so
            // they see its structure.
            ArrayList<MigrationCallback> afterCallbacks = (versionTo < newVersion) ? callbacks.get(versionTo + 1) : null;

            // optimization: if there's no callbacks for the next or current step,
            // we may be able to merge migrations together into 1 step
            if ((versionTo != newVersion) &&
                    (beforeCallbacks == null || beforeCallbacks.size() == 0) &&
                    (afterCallbacks == null || afterCallbacks.size() == 0))
            {
                // no callbacks, and the next version won't be a migration point,
                // therefore we can optimize this by combining these steps into one
                continue;
            }

            if (beforeCallbacks != null)
                for (MigrationCallback cb : beforeCallbacks)
                    cb.beforeMigration(versionTo, db);

            migrateTables(versionFrom, versionTo, db);

            // The same callbacks that ran beforeMigration get afterMigration, once the structure
            // matches versionTo.
            if (beforeCallbacks != null)
                for (MigrationCallback cb : beforeCallbacks)
                    cb.afterMigration(versionTo, db);

            // The next step starts from the last version actually reached, so skipped versions
            // fold into one migration.
            versionFrom = versionTo;
        }
    }

    /**
     * Order matters. Obsolete views, triggers and indices go before tables are rebuilt, and new
     * objects are created last so they can reference new tables and columns. Indices of a rebuilt
     * table vanish with its temporary copy and are restored by the final create pass.
     */
    private void migrateTables(int oldVersion, int newVersion, SQLiteDatabase db) {
        // runs without its own transaction; the caller provides it.
        // it's merely responsible for ensuring correct table structure

        // Plan:
        // drop any objects not in the new version
        dropObsolete(objects, oldVersion, newVersion, db);
        // migrate any tables
        for (TableEntry celm : tables)
            celm.migrateTable(oldVersion, newVersion, db);

        // apply any objects that are in this version
        applyObjects(objects, oldVersion, newVersion, db);
    }

    /**
     * Each callback's beforeMigration and afterMigration run around the step into afterVersion, in
     * registration order.
     */
    void addCallback(int afterVersion, MigrationCallback mcb) {
        ArrayList<MigrationCallback> cbs = callbacks.get(afterVersion);
        if (cbs == null) {
            cbs = new ArrayList<>();
            callbacks.put(afterVersion, cbs);
        }
        cbs.add(mcb);
    }

    /**
     * Tables go in at nextTableIndex and others are appended. Example: table A, index I, table B
     * gives [A, B, I].
     */
    void addObject(SchemaObject newObject) {
        if (newObject instanceof TableEntry) {
            objects.add(nextTableIndex++, newObject);
            tables.add((TableEntry)newObject);
        } else {
            objects.add(newObject);
        }
    }

    /**
     * Create all schema objects that apply to the given version, if they do not exist.
     */
    public void createForVersion(final int version, SQLiteDatabase db) {
        // Valid versions run from 1 to the schema's own version; 0 is rejected.
        if (version > this.version || version < 1)
            throw new IllegalArgumentException("Invalid version:" + version);

        runInTransaction(db, new Action() {
            @Override
            public boolean run() {
                createObjects(version, db);
                return false;
            }
        });
    }

    /**
     * Drop all objects of this schema. This can be used to reset a db to a clean state.
     */
    public void dropAll(SQLiteDatabase db) {
        runInTransaction(db, new Action() {
            @Override
            public boolean run() {
                executeDrops(db);
                return true;
            }
        });
    }

    /**
     * Check to see if the current schema of the database matches the given version.
     * Note: this does not consider values contained in the tables.
     */
    public boolean validateSchema(int version, SQLiteDatabase db) {
        // Iterate through the current tables and look them up by name in the
        // list of added tables. Remove any objects found in this list.
        // XXX: this assumes sqlite_master has a unique name column
        HashMap<String, String> existing = readSchemaSql(db);

        // for all the tables we SHOULD have, delete any entries in the
        // hash map that match the corresponding table entry
        for (SchemaObject obj : objects) {
            String name = obj.name;
            // Lookup by name assumes each object's name appears once in sqlite_master.
            String sql = existing.get(name);

            // it must exist and match
            if (obj.appliesTo(version)) {
                if (sql == null || !obj.matchesExisting(version, sql))
                    return false;

                // Removing the match lets an expired entry sharing a name with a current one pass
                // the second loop.
                existing.remove(name);
            }
        }

        // any object that does not apply to this version must not exist
        for (SchemaObject obj : objects) {
            // Only registered names are checked; extra database objects, such as automatic
            // indices, do not fail validation.
            String sql = existing.get(obj.name);

            if (!obj.appliesTo(version) && sql != null)
                return false;
        }

        return true;
    }

    public void upgrade(final int oldVersion, final int version, SQLiteDatabase db) {
        // Downgrades and same-version calls (oldVersion >= version) throw.
        if (version > this.version || version < 1 || oldVersion < 1 || oldVersion > this.version || oldVersion >= version)
            throw new IllegalArgumentException("Invalid upgrade versions: " + oldVersion + ", " + version);

        runInTransaction(db, new Action() {
            @Override
            public boolean run() {
                upgradeVersions(oldVersion, version, db);
                return true;
            }
        });
    }

    private static abstract class Action {
        public abstract boolean run();
    }

    public abstract static class SchemaObject {
        public final String name;
        public final String sql;
        public final int minVersion;
        public final int maxVersion;

        SchemaObject(String name, String sql, int minVersion, int maxVersion) {
            this.name = name;
            this.sql = sql;
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
        }

        private boolean sqlEquals(String a,String b) {
            // compares ignoring whitespace and case outside of quotes
            SqlTextReader ra = new SqlTextReader(a);
            SqlTextReader rb = new SqlTextReader(b);
            // Whitespace outside quotes is dropped entirely, so "a b" equals "ab" and "x  INT"
            // equals "X int".
            while (ra.hasMore() && rb.hasMore()) {
                if (ra.nextChar() != rb.nextChar())
                    return false;
            }

            // if there's anything left, they're not equal
            return ra.hasMore() == rb.hasMore();
        }

        public void create(int version, SQLiteDatabase db) { db.execSQL(createSql(version)); }

        /**
         * The range is [minVersion, maxVersion): min 2, max 5 applies to 2, 3 and 4. A max of -1
         * means no upper bound.
         */
        public boolean appliesTo(int version) { return (maxVersion == -1 || version < maxVersion) && version >= minVersion; }

        public boolean matchesExisting(int version, String existingSql) {
            // we always add CREATE TABLE IF NOT EXISTS ...
            // for the purpose of matching the SQL, we just ignore the IF NOT EXISTS to get around this
            // note: this assumes that no functions/etc. are used inside the SQL, other than "IF NOT EXISTS"
            String ownSql = createSql(version).replace("IF NOT EXISTS ", "");
            return existingSql != null && sqlEquals(existingSql, ownSql);
        }

        public void drop(SQLiteDatabase db) { db.execSQL(dropSql()); }

        protected abstract String createSql(int version);
        protected abstract String dropSql();
    }

    public static class TableEntry extends SchemaObject {
        // these lists MUST EXCLUDE constraints and primary keys
        private final ArrayList<ColumnEntry> columns = new ArrayList<>();

        // this list MUST INCLUDE all columns, in order
        private final ArrayList<SchemaObject> definitions = new ArrayList<>();
        private String cachedSql = null;

        TableEntry(String name, int minVersion, int maxVersion) {
            // sql stays null; a table's text is always built from its definitions.
            super(name, null, minVersion, maxVersion);
        }

        private void executeAddColumn(int version, ColumnEntry ce, SQLiteDatabase db) {
            db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + ce.createSql(version));
        }

        /**
         * Rows are copied through a renamed copy. The column list holds only columns present in
         * both versions, and columns new in version take their defaults. A column redefined under
         * the same name is carried over by name.
         */
        private void recreateTable(int oldVersion, int version, SQLiteDatabase db) {
            // A table named temp_<name> must not already exist, or the rename fails.
            String tempTableName = "temp_" + name;
            db.execSQL("ALTER TABLE " + name + " RENAME TO " + tempTableName);

            // create the table in its new form
            create(version, db);

            StringBuilder toCols = new StringBuilder();
            boolean firstName = true;

            // copy every column of the new version that existed in the old one
            for (ColumnEntry col : columns) {
                // assert: columnNameExists returns true if the columns "match" on NAME only
                if (col.appliesTo(version) && (col.appliesTo(oldVersion) || columnNameExists(oldVersion, col))) {
                    if (firstName)
                        firstName = false;
                    else
                        toCols.append(", ");

                    toCols.append(col.name);
                }
            }

            String colNames = toCols.toString();
            db.execSQL("INSERT INTO " + name + "(" + colNames + ") SELECT " + colNames + " FROM " + tempTableName);
            // Dropping the copy also drops indices and triggers that followed it through the
            // rename. migrateTables recreates the applicable ones afterwards.
            db.execSQL("DROP TABLE " + tempTableName);
        }

        private void migrateTable(int oldVersion, int version, SQLiteDatabase db) {
            // THIS FUNCTION REQUIRES OUTER TRANSACTION
            // only tables that exist in both versions are migrated here
            if (appliesTo(version) && appliesTo(oldVersion)) {
                // the table is recreated if any definition was removed, or if a definition
                // was added that cannot be added with ALTER TABLE
                boolean recreateTable = false;

                for (SchemaObject obj : definitions) {
                    if (obj.appliesTo(oldVersion) && !obj.appliesTo(version)) {
                        recreateTable = true;
                        break;
                    } else if (!obj.appliesTo(oldVersion) && obj.appliesTo(version) && !(obj instanceof ColumnEntry && supportsAddColumn())) {
                        recreateTable = true;
                        break;
                    }
                }

                if (recreateTable) {
                    recreateTable(oldVersion, version, db);
                    return;
                }

                // Only additions remain, since any removal forced a rebuild above. Columns are
                // appended in registration order.
                if (supportsAddColumn()) {
                    for (ColumnEntry ce : columns) {
                        if (ce.appliesTo(oldVersion))
                            continue;
                        if (ce.appliesTo(version))
                            executeAddColumn(version, ce, db);
                    }
                }
            }
        }

        /**
         * Matches on name only and skips ce itself, so a changed column definition still counts as
         * present in the older version.
         */
        private boolean columnNameExists(int version, ColumnEntry ce) {
            for (ColumnEntry col : columns)
                if (col != ce &&
                        col.appliesTo(version) &&
                        col.name.equals(ce.name))
                    return true;

            return false;
        }

        @Override
        protected String createSql(int version) { return buildCreateStatement(version, "CREATE TABLE IF NOT EXISTS " + name); }

        @Override
        public String dropSql() { return "DROP TABLE IF EXISTS " + name; }

        public void addColumn(ColumnEntry column) {
            columns.add(column);
            definitions.add(column);
            cachedSql = null;
        }

        public void addConstraint(ConstraintEntry constraint) {
            definitions.add(constraint);
            cachedSql = null;
        }

        public void addPrimaryKey(PrimaryKeyEntry primaryKey) {
            definitions.add(primaryKey);
            cachedSql = null;
        }

        /**
         * Definitions not applying to version are left out. The rest keep registration order,
         * which is why columns must be added before constraints.
         */
        protected String buildCreateStatement(int version, String header) {
            StringBuilder sb = new StringBuilder();
            sb.append(header);
            sb.append(" (");

            boolean firstCol = true;
            for (SchemaObject el : definitions) {
                if (!el.appliesTo(version))
                    continue;

                if (firstCol)
                    firstCol = false;
                else
                    sb.append(", ");

                sb.append(el.createSql(version));
            }

            sb.append(")");
            return sb.toString();
        }

        /**
         * Tables answering false rebuild on every added column.
         */
        protected boolean supportsAddColumn() {
            return true;
        }
    }

    public static class VirtualTableEntry extends TableEntry {
        VirtualTableEntry(String name, int minVersion, int maxVersion) {
            super(name, minVersion, maxVersion);
        }

        @Override
        protected String createSql(int version) {
            // FTS4 is fixed; columns and the tokenizer become its arguments.
            return buildCreateStatement(version, "CREATE VIRTUAL TABLE IF NOT EXISTS " + name + " USING FTS4");
        }

        public void addTokenizer(TokenizerEntry tokenizer) {
            super.definitions.add(tokenizer);
            super.cachedSql = null;
        }

        @Override
        protected boolean supportsAddColumn() {
            // new columns always cause the table to be recreated
            return false;
        }
    }

    public static class ColumnEntry extends SchemaObject {
        ColumnEntry(String name, String sql, int minVersion, int maxVersion) {
            super(name, sql, minVersion, maxVersion);
        }

        // these are always inlined, so createSql is always these two together
        // with " " in between

        @Override
        protected String createSql(int version) { return name + " " + sql; }

        /**
         * Columns, constraints, primary keys and tokenizers live inside a table and never sit in
         * objects, so this null is never executed.
         */
        @Override
        protected String dropSql() { return null; }
    }

    public static class TriggerEntry extends SchemaObject {
        TriggerEntry(String name, String sql, int minVersion, int maxVersion) {
            super(name, sql, minVersion, maxVersion);
        }

        @Override
        protected String createSql(int version) { return "CREATE TRIGGER IF NOT EXISTS " + name + " " + sql; }

        @Override
        protected String dropSql() { return "DROP TRIGGER IF EXISTS " + name; }
    }

    public static class IndexEntry extends SchemaObject {
        IndexEntry(String name, String sql, int minVersion, int maxVersion) {
            super(name, sql, minVersion, maxVersion);
        }

        @Override
        protected String createSql(int version) { return "CREATE INDEX IF NOT EXISTS " + name + " " + sql; }

        @Override
        protected String dropSql() { return "DROP INDEX IF EXISTS " + name; }
    }

    public static class ViewEntry extends SchemaObject {
        ViewEntry(String name, String sql, int minVersion, int maxVersion) {
            super(name, sql, minVersion, maxVersion);
        }

        @Override
        protected String createSql(int version) { return "CREATE VIEW IF NOT EXISTS " + name + " AS " + sql; }

        @Override
        protected String dropSql() { return "DROP VIEW IF EXISTS " + name; }
    }

    public static class ConstraintEntry extends SchemaObject {
        /**
         * When set, createSql emits sql alone, without the CONSTRAINT name prefix.
         */
        boolean unnamed;

        ConstraintEntry(String name, String sql, int minVersion, int maxVersion, boolean unnamed) {
            super(name, sql, minVersion, maxVersion);
            this.unnamed = unnamed;
        }

        @Override
        protected String createSql(int version) {
            StringBuilder sb = new StringBuilder();
            if (!unnamed)
                sb.append("CONSTRAINT " + name + " ");

            sb.append(sql);
            return sb.toString();
        }

        @Override
        protected String dropSql() { return null; }
    }

    public static class PrimaryKeyEntry extends SchemaObject {
        PrimaryKeyEntry(String sql, int minVersion, int maxVersion) {
            // SQLite allows one PRIMARY KEY clause per table, so the ranges of several entries
            // must not overlap.
            super("primary_key", sql, minVersion, maxVersion);
        }

        @Override
        protected String createSql(int version) { return "PRIMARY KEY " + sql; }

        @Override
        protected String dropSql() { return null; }
    }

    public static class TokenizerEntry extends SchemaObject {
        TokenizerEntry(String sql, int minVersion, int maxVersion) {
            super("THE_TOKENIZER", sql, minVersion, maxVersion);
        }

        @Override
        protected String createSql(int version) { return "TOKENIZE=" + sql; }

        @Override
        protected String dropSql() { return null; }
    }
}
