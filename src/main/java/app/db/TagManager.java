/*
 * Mirrors one item table's ';'-separated tag column into two tables: Tags, which holds unique
 * names, and TagLinks, which pairs tag ids with item ids. The DatabaseOps callbacks (insertRow,
 * updateRows, replaceRow, deleteRows, deleteById) ignore any table other than tableName. They read
 * an item's current tags either from the item rows or from the link tables, diff them against the
 * incoming ContentValues, insert names and links, unlink removed tags, and then delete tags no
 * longer linked to any item. When a step reports changed rows, provider.notify is called with
 * tagsUri. Each callback logs its exceptions instead of rethrowing them.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import app.common.Logger2;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.calllog.ContactProjection;
import db.schema.SchemaBuilder;
import org.apache.commons.lang3.StringUtils;

public class TagManager implements DatabaseOps {
    private final SQLiteOpenHelper dbHelper;
    private final AbstractSyncProvider provider;
    private final String tableName;
    private final String tagsColumn;
    private final Uri tagsUri;

    /**
     * Each field is assigned before its check, so a null argument throws NullPointerException
     * before the constructor returns.
     */
    public TagManager(AbstractSyncProvider provider, SQLiteOpenHelper dbHelper, String tableName, String tagsColumn, Uri tagsUri) {
        this.provider = provider;
        Preconditions.checkNotNull(provider, "Provider cannot be null");
        this.dbHelper = dbHelper;
        Preconditions.checkNotNull(dbHelper, "DB helper cannot be null");
        this.tableName = tableName;
        Preconditions.checkNotNull(tableName, "Table name cannot be null");
        this.tagsColumn = tagsColumn;
        Preconditions.checkNotNull(tagsColumn, "Name of tags column cannot be null");
        this.tagsUri = tagsUri;
        Preconditions.checkNotNull(tagsUri, "Tags notification uri cannot be null");
    }

    public static void createTables(int version, SchemaBuilder schemaBuilder, String itemTableName) {
        createTagTables(version, -1, schemaBuilder, itemTableName);
    }

    private List<String> loadTagsForItem(long itemId) {
        // GROUP_CONCAT folds the item's linked names into one ';'-joined string, for example
        // "home;work". With no links it yields NULL, which splitTags turns into an empty list.
        SQLiteStatement statement = this.dbHelper.getReadableDatabase().compileStatement(buildSelectTagNamesSql());
        try {
            statement.bindLong(1, itemId);
            List<String> tags = splitTags(statement.simpleQueryForString());
            statement.close();
            return tags;
        } catch (Throwable t) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
            }
            throw t;
        }
    }

    public static void applyTagsQueryDefaults(AbstractSyncProvider.QueryParams queryParams) {
        Preconditions.checkNotNull(queryParams, "QueryParams cannot be null");
        queryParams.tableName = "Tags";
        String[] projection = queryParams.projection;
        // A projection supplied by the caller is kept; only a null or empty one gets the default.
        if (projection == null || projection.length == 0) {
            queryParams.projection = ContactProjection.PROJECTION;
        }
    }

    private int addTags(List<String> tags, long itemId) {
        if (tags == null || tags.isEmpty()) {
            return 0;
        }
        // Names must exist before linking, because the link SQL looks up tag ids by name. The
        // count returned is the one reported for the name insert, so links alone do not add to it.
        int inserted = insertTagNames(tags);
        insertTagLinks(tags, itemId);
        return inserted;
    }

    private String buildUnlinkSql(List<String> tags, List<String> args) {
        Preconditions.checkNotNull(tags, "List of tags cannot be null");
        Preconditions.checkArgument(tags.size() > 0, "List of tags cannot be empty");
        Preconditions.checkNotNull(args, "List of args cannot be null");
        StringBuilder sb = new StringBuilder();
        Locale locale = Locale.US;
        sb.append(String.format(locale, "DELETE FROM %s ", "TagLinks"));
        // The item id is the first placeholder, so callers bind it at index 1 and the tag names
        // from index 2. For [a, b] the statement ends "...WHERE Tags.name IN (?, ?))" and args
        // gains a, b.
        sb.append(String.format(locale, "WHERE %s.%s = ? ", "TagLinks", "item_id"));
        sb.append(String.format(locale, "AND %s.%s IN ", "TagLinks", "tag_id"));
        sb.append(String.format(locale, "(SELECT %s.%s FROM %s WHERE %s.%s IN (", "Tags", "_id", "Tags", "Tags", "name"));
        Iterator<String> it = tags.iterator();
        while (it.hasNext()) {
            String tag = it.next();
            sb.append("?");
            args.add(tag);
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("))");
        return sb.toString();
    }

    private String buildOrphanDeleteSql() {
        Locale locale = Locale.US;
        // The LEFT JOIN leaves tag_id NULL for a Tags row with no TagLinks row, so only unlinked
        // tags are deleted.
        return String.format(locale, "DELETE FROM %s WHERE %s IN ", "Tags", "_id") + String.format(locale, "(SELECT %s FROM %s LEFT JOIN %s ON %s.%s=%s.%s ", "_id", "Tags", "TagLinks", "Tags", "_id", "TagLinks", "tag_id") + String.format(locale, "WHERE %s IS NULL)", "tag_id");
    }

    private String buildLinkSql(List<String> tags, List<String> args) {
        Preconditions.checkNotNull(tags, "List of tags cannot be null");
        Preconditions.checkArgument(tags.size() > 0, "List of tags cannot be empty");
        Preconditions.checkNotNull(args, "List of args cannot be null");
        StringBuilder sb = new StringBuilder();
        Locale locale = Locale.US;
        // OR IGNORE together with UNIQUE (tag_id, item_id) skips pairs that already exist. A name
        // absent from Tags selects no row and so creates no link.
        sb.append(String.format(locale, "INSERT OR IGNORE INTO %s(%s, %s) ", "TagLinks", "tag_id", "item_id"));
        // The item id is bound as a constant column of the SELECT, giving it placeholder 1 ahead
        // of the names.
        sb.append(String.format(locale, "SELECT %s.%s, ? FROM %s ", "Tags", "_id", "Tags"));
        sb.append(String.format(locale, "WHERE %s.%s IN (", "Tags", "name"));
        Iterator<String> it = tags.iterator();
        while (it.hasNext()) {
            String tag = it.next();
            sb.append("?");
            args.add(tag);
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    private String buildInsertTagNamesSql(List<String> tags, List<String> args) {
        Preconditions.checkNotNull(tags, "List of tags cannot be null");
        Preconditions.checkArgument(tags.size() > 0, "List of tags cannot be empty");
        Preconditions.checkNotNull(args, "List of args cannot be null");
        StringBuilder sb = new StringBuilder();
        // Produces one "(?)" row per tag, for example "INSERT INTO Tags(name) VALUES (?), (?)". A
        // name that already exists is dropped by the UNIQUE ON CONFLICT IGNORE constraint instead
        // of failing the statement.
        sb.append(String.format(Locale.US, "INSERT INTO %s(%s) VALUES ", "Tags", "name"));
        Iterator<String> it = tags.iterator();
        while (it.hasNext()) {
            String tag = it.next();
            sb.append("(?)");
            args.add(tag);
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    private String buildSelectTagNamesSql() {
        Locale locale = Locale.US;
        return String.format(locale, "SELECT GROUP_CONCAT(%s.%s,';') FROM %s ", "Tags", "name", "Tags") + String.format(locale, "JOIN %s ON %s.%s=%s.%s ", "TagLinks", "Tags", "_id", "TagLinks", "tag_id") + String.format(locale, "WHERE %s.%s = ? ", "TagLinks", "item_id") + String.format(locale, "ORDER BY %s.%s", "Tags", "name");
    }

    private int removeTagLinks(List<String> tags, long itemId) {
        if (tags == null || tags.isEmpty()) {
            return 0;
        }
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        ArrayList args = new ArrayList();
        SQLiteStatement statement = writableDatabase.compileStatement(buildUnlinkSql(tags, args));
        try {
            // Binding order follows buildUnlinkSql: the item id first, then each name in list
            // order starting at index 2.
            statement.bindLong(1, itemId);
            Iterator<String> it = args.iterator();
            int i = 2;
            while (it.hasNext()) {
                statement.bindString(i, it.next());
                i++;
            }
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.close();
            return executeUpdateDelete;
        } catch (Throwable t) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
            }
            throw t;
        }
    }

    private int deleteOrphanTags() {
        SQLiteStatement statement = this.dbHelper.getWritableDatabase().compileStatement(buildOrphanDeleteSql());
        try {
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.close();
            return executeUpdateDelete;
        } catch (Throwable t) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
            }
            throw t;
        }
    }

    private void removeTags(List<String> tags, long itemId) {
        if (tags != null && !tags.isEmpty()) {
            // The unlink count is discarded, so removing links alone never triggers a notification
            // from this path.
            removeTagLinks(tags, itemId);
        }
    }

    private Map<Long, List<String>> queryTagsByItems(String selection, String[] selectionArgs) {
        HashMap result = new HashMap();
        // Reads only the id and the raw tag column of rows matching the caller's selection. If
        // nothing matches, the map is empty.
        Cursor cursor = this.dbHelper.getReadableDatabase().query(this.tableName, new String[]{"_id", this.tagsColumn}, selection, selectionArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int tagsIndex = cursor.getColumnIndex(this.tagsColumn);
                do {
                    long itemId = cursor.getLong(idIndex);
                    // A repeated id would replace the earlier entry, since the map is keyed by
                    // item id.
                    result.put(Long.valueOf(itemId), splitTags(cursor.getString(tagsIndex)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        } catch (Throwable t) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
            }
            throw t;
        }
    }

    private void pruneTagsAndNotify() {
        if (deleteOrphanTags() > 0) {
            this.provider.notify(this.tagsUri);
        }
    }

    private void handleInsert(long itemId, ContentValues values) {
        Preconditions.checkNotNull(values, "ContentValues cannot be null");
        int changes = 0;
        // A missing key and a key whose value yields no tags both leave the tables untouched and
        // send no notification.
        if (values.containsKey(this.tagsColumn)) {
            List<String> tagsFromValues = getTagsFromValues(values, this.tagsColumn);
            if (!tagsFromValues.isEmpty()) {
                changes = addTags(tagsFromValues, itemId);
            }
        }
        if (changes > 0) {
            this.provider.notify(this.tagsUri);
        }
    }

    private void handleUpdateMap(Map<Long, List<String>> map, ContentValues values) {
        Preconditions.checkNotNull(map, "Map of item IDs to tags cannot be null");
        Preconditions.checkNotNull(values, "ContentValues cannot be null");
        int changes = 0;
        // Runs only when the values carry the tags column, so updates that leave tags out keep the
        // existing links.
        if (!map.isEmpty() && values.containsKey(this.tagsColumn)) {
            List<String> tagsFromValues = getTagsFromValues(values, this.tagsColumn);
            for (Map.Entry<Long, List<String>> entry : map.entrySet()) {
                long itemId = entry.getKey().longValue();
                // Set differences drive the sync. With old {a, b} and new {b, c}, c is added and a
                // is unlinked. Duplicates and order in the lists are ignored.
                HashSet newTags = new HashSet(tagsFromValues);
                HashSet oldTags = new HashSet(entry.getValue());
                // Link tags that are new for this item
                HashSet addedTags = new HashSet(newTags);
                addedTags.removeAll(oldTags);
                changes += addTags(new ArrayList(addedTags), itemId);
                // Unlink tags that are no longer set on this item
                HashSet removedTags = new HashSet(oldTags);
                removedTags.removeAll(newTags);
                removeTags(new ArrayList(removedTags), itemId);
            }
            // Orphan cleanup runs once after every item has been processed, so a tag moved from
            // one item to another in the same batch survives.
            changes += deleteOrphanTags();
        }
        if (changes > 0) {
            this.provider.notify(this.tagsUri);
        }
    }

    private void clearTagsForItems(Map<Long, List<String>> map) {
        Preconditions.checkNotNull(map, "Map of item IDs to tags cannot be null");
        for (Map.Entry<Long, List<String>> entry : map.entrySet()) {
            // Each item's known tags are unlinked before the single orphan pass, which then
            // deletes names no other item still uses.
            removeTags(entry.getValue(), entry.getKey().longValue());
        }
        if (deleteOrphanTags() > 0) {
            this.provider.notify(this.tagsUri);
        }
    }

    private int insertTagLinks(List<String> tags, long itemId) {
        if (tags == null || tags.isEmpty()) {
            return 0;
        }
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        ArrayList args = new ArrayList();
        // Parameter 1 is the item id; names are bound from index 2, in the order buildLinkSql
        // appended them to args.
        SQLiteStatement statement = writableDatabase.compileStatement(buildLinkSql(tags, args));
        try {
            statement.bindLong(1, itemId);
            Iterator<String> it = args.iterator();
            int i = 2;
            while (it.hasNext()) {
                statement.bindString(i, it.next());
                i++;
            }
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.close();
            return executeUpdateDelete;
        } catch (Throwable t) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
            }
            throw t;
        }
    }

    private int insertTagNames(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return 0;
        }
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        ArrayList args = new ArrayList();
        String sql = buildInsertTagNamesSql(tags, args);
        String[] argsArray = new String[args.size()];
        args.toArray(argsArray);
        SQLiteStatement statement = writableDatabase.compileStatement(sql);
        try {
            // bindAllArgsAsStrings binds the names to placeholders 1..n, in the same order they
            // were appended to args.
            statement.bindAllArgsAsStrings(argsArray);
            int executeUpdateDelete = statement.executeUpdateDelete();
            statement.close();
            return executeUpdateDelete;
        } catch (Throwable t) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
            }
            throw t;
        }
    }

    public static List<String> getTagsFromValues(ContentValues values, String column) {
        Preconditions.checkNotNull(values, "ContentValues cannot be null");
        Preconditions.checkNotNull(column, "Tags column name cannot be null");
        // A missing key or null value gives an empty list, via splitTags.
        return splitTags(values.getAsString(column));
    }

    // Splits a ';'-separated tag string into trimmed, non-empty tags
    public static List<String> splitTags(String value) {
        if (value == null || value.isEmpty()) {
            return new ArrayList();
        }
        ArrayList tags = new ArrayList();
        // Example: " a; ;b;" splits into [" a", " ", "b"]. Blanks are removed in place without
        // advancing i, and the rest are trimmed, giving [a, b]. Duplicate names are kept.
        Collections.addAll(tags, value.split(";"));
        int i = 0;
        while (i < tags.size()) {
            String trim = ((String) tags.get(i)).trim();
            if (trim.length() == 0) {
                tags.remove(i);
            } else {
                tags.set(i, trim);
                i++;
            }
        }
        return tags;
    }

    public static void createTagTables(int version, int endVersion, SchemaBuilder schemaBuilder, String itemTableName) {
        // Tags.name is unique with ON CONFLICT IGNORE, so re-inserting a name is a silent no-op.
        // TagLinks allows each (tag_id, item_id) pair once and declares foreign keys to Tags._id
        // and to the item table's _id, the latter with ON DELETE CASCADE.
        schemaBuilder.createTable(version, endVersion, "Tags").addColumn(version, endVersion, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT").addColumn(version, endVersion, "name", "TEXT NOT NULL").addConstraint(version, endVersion, "Tags_name_uq", "UNIQUE (name) ON CONFLICT IGNORE");
        schemaBuilder.createTable(version, endVersion, "TagLinks").addColumn(version, endVersion, "tag_id", "INTEGER").addColumn(version, endVersion, "item_id", "INTEGER").addConstraint(version, endVersion, "TagLinks_uq", "UNIQUE (tag_id, item_id)").addConstraint(version, endVersion, "TagLinks_tag_id_fk", "FOREIGN KEY (tag_id) REFERENCES Tags(_id)").addConstraint(version, endVersion, "TagLinks_item_id_fk", "FOREIGN KEY (item_id) REFERENCES " + itemTableName + "(_id) ON DELETE CASCADE");
    }

    public void serializeTags(ContentValues values) {
        if (values != null && values.containsKey(this.tagsColumn)) {
            List<String> tagsFromValues = getTagsFromValues(values, this.tagsColumn);
            if (!tagsFromValues.isEmpty()) {
                // Rewrites the value into canonical form, for example " a ; b;" becomes "a;b". A
                // value with no usable tags is stored as null. Values lacking the key are left as
                // they are.
                values.put(this.tagsColumn, StringUtils.join(tagsFromValues, ";"));
            } else {
                values.putNull(this.tagsColumn);
            }
        }
    }

    @Override
    public void beginTransaction() {
    }

    @Override
    public void markTransactionSuccessful() {
    }

    @Override
    public void endTransaction() {
    }

    @Override
    public void deleteById(String table, long itemId) {
        if (!TextUtils.equals(this.tableName, table)) {
            return;
        }
        try {
            // Only orphaned tags are deleted here; no link rows are removed for the given item id.
            pruneTagsAndNotify();
        } catch (Exception e) {
            Logger2.error("TagManager", e, "Unable to manage tags on deleting an item.");
        }
    }

    @Override
    public void updateRows(int count, String table, ContentValues values, String selection, String[] selectionArgs) {
        if (!TextUtils.equals(this.tableName, table)) {
            return;
        }
        // A count of 0 means no rows changed, so the tag tables are not queried.
        if (count > 0) {
            try {
                Map<Long, List<String>> tagsByItem = queryTagsByItems(selection, selectionArgs);
                // An update that sets deleted = 1 unlinks every tag of the matched items instead
                // of diffing against the new tag value.
                if (DeletedRowUtils.isDeletedValue(values)) {
                    clearTagsForItems(tagsByItem);
                } else {
                    handleUpdateMap(tagsByItem, values);
                }
            } catch (Exception e) {
                Logger2.error("TagManager", e, "Unable to manage tags on updating items.");
            }
        }
    }

    @Override
    public void deleteRows(int count, String table, String selection, String[] selectionArgs) {
        if (!TextUtils.equals(this.tableName, table)) {
            return;
        }
        if (count > 0) {
            // Same as deleteById: only unlinked tags are pruned, and the selection is not
            // consulted.
            try {
                pruneTagsAndNotify();
            } catch (Exception e) {
                Logger2.error("TagManager", e, "Unable to manage tags on deleting items.");
            }
        }
    }

    @Override
    public void insertRow(String table, long itemId, ContentValues values) {
        if (!TextUtils.equals(this.tableName, table)) {
            return;
        }
        try {
            handleInsert(itemId, values);
        } catch (Exception e) {
            Logger2.error("TagManager", e, "Unable to manage tags on inserting an item.");
        }
    }

    @Override
    public void replaceRow(String table, long itemId, ContentValues values) {
        if (!TextUtils.equals(this.tableName, table)) {
            return;
        }
        try {
            HashMap tagsByItem = new HashMap();
            // The item's current tags come from the link tables rather than the item row, and feed
            // the same delete-or-diff logic as updateRows.
            tagsByItem.put(Long.valueOf(itemId), loadTagsForItem(itemId));
            if (DeletedRowUtils.isDeletedValue(values)) {
                clearTagsForItems(tagsByItem);
            } else {
                handleUpdateMap(tagsByItem, values);
            }
        } catch (Exception e) {
            Logger2.error("TagManager", e, "Unable to manage tags on updating an item.");
        }
    }
}
