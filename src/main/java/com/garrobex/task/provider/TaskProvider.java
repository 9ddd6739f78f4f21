package com.garrobex.task.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.calllog.ContactProjection;
import app.calllog.SectionUtils;
import app.common.ArrayUtils;
import app.common.Logger2;
import app.db.AbstractSyncProvider;
import app.db.DatabaseOps;
import app.db.DeletedRowUtils;
import app.db.PropertiesStore;
import app.db.TagManager;
import app.db.UriUtils;
import app.galsarel.provider.EntityColumns;
import app.reminders.TaskReminderManager;
import app.tasks.sections.TaskSectionSql;

import com.garrobex.pimbase.provider.PimContentProvider;

import db.schema.MigrationCallback;
import db.schema.SchemaBuilder;
import projection.ProjectionMap;
import search.index.SearchIndexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves the Tasks table, list_item views of it, a filter query, a properties store and tags, in
 * the way the NoteProvider serves the notes. Writes keep the task reminders in step through a
 * TaskReminderManager.
 */
public class TaskProvider extends AbstractSyncProvider {

    static final String LOGTAG = "TaskProvider";

    static final Uri LIST_ITEM_URI = Uri.parse("content://com.garrobex.task.provider/list_item");
    static final Uri TAG_URI = Uri.parse("content://com.garrobex.task.provider/tag");

    /**
     * Selects Tasks columns under the list_item column names.
     */
    private static final ProjectionMap taskProjectionMap = ProjectionMap.builder()
            .add("_id", "_id")
            .add("account_id", "accountKey")
            .add("mime_type", "'vnd.android.cursor.item/vnd.blackberry.task'")
            .add("duid", "_id")
            .add("uri", "'" + TaskContract.CONTENT_URI + "/'||_id")
            .add("primary_text", "subject")
            .add("secondary_text", String.format(Locale.US, "SUBSTR(%s, 0, %d)",
                    SearchIndexManager.toIndexedColumn("body"), 256))
            .add("tertiary_text", "''")
            .add("timestamp", "utc_due_date")
            .add("state", "complete")
            .add("group_id", "''")
            .add("primary_count", "''")
            .add("secondary_count", "''")
            .build();

    private static final ProjectionMap filterProjectionMap = taskProjectionMap.toBuilder()
            .add("primary_text", SearchIndexManager.getSnippet(0))
            .add("secondary_text", SearchIndexManager.getSnippet(1))
            .build();

    private PropertiesStore propertyTable;
    private TagManager taskTable;
    private SearchIndexManager bodyHelper;
    private TaskReminderManager reminderManager;

    @Override
    public String getType(Uri uri) {
        switch (UriUtils.matchUri(uriMatcher, uri)) {
            case 0:
                return "vnd.android.cursor.dir/vnd.blackberry.task";
            case 1:
                return "vnd.android.cursor.item/vnd.blackberry.task";
            case 2:
                return "vnd.android.cursor.dir/vnd.blackberry.tasks.list";
            case 3:
                return "vnd.android.cursor.item/vnd.blackberry.tasks.list";
            default:
                return null;
        }
    }

    @Override
    protected void initializeDatabaseHelpers() {
        dbHelper = new DatabaseHelper(getContext());
        bodyHelper = new TaskSearchIndex(dbHelper);
        taskTable = new TagManager(this, dbHelper, "Tasks", "tags", TAG_URI);
        propertyTable = new PropertiesStore(dbHelper);
        reminderManager = new TaskReminderManager("Tasks", getContext(), this);
        ((DatabaseHelper) dbHelper).bodyHelper = bodyHelper;
    }

    @Override
    protected List<DatabaseOps> getListeners() {
        final List<DatabaseOps> listeners = new ArrayList<>();
        listeners.add(bodyHelper);
        listeners.add(taskTable);
        listeners.add(reminderManager);
        return listeners;
    }

    @Override
    protected void registerUris(UriMatcher matcher) {
        matcher.addURI("com.garrobex.task.provider", "task", 0);
        matcher.addURI("com.garrobex.task.provider", "task/#", 1);
        matcher.addURI("com.garrobex.task.provider", "list_item", 2);
        matcher.addURI("com.garrobex.task.provider", "list_item/#", 3);
        matcher.addURI("com.garrobex.task.provider", "list_item/filter/*", 4);
        matcher.addURI("com.garrobex.task.provider", "property", 5);
        matcher.addURI("com.garrobex.task.provider", "property/*", 6);
        matcher.addURI("com.garrobex.task.provider", "tag", 7);
    }

    /**
     * The database the recurrence of tasks writes the next occurrences into.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public int pimDelete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int rowsDeleted = deleteRows(uri, "Tasks", selection, selectionArgs);
        if (rowsDeleted > 0) {
            notify(uri);
            notifyRowUpdated(LIST_ITEM_URI, UriUtils.getId(uriMatcher, uri));
        }
        return rowsDeleted;
    }

    @Override
    public Uri pimInsert(final Uri uri, final ContentValues values) {
        Uri result = null;
        final int matchedUri = UriUtils.matchUri(uriMatcher, uri);
        if (matchedUri == 0) {
            taskTable.serializeTags(values);
            result = insertRow(uri, "Tasks", values);
        } else if (matchedUri == 5) {
            propertyTable.replace(values);
            result = uri;
        }
        if (result != null) {
            notify(uri);
            notify(LIST_ITEM_URI);
        }
        return result;
    }

    @Override
    public Cursor pimQuery(final Uri uri, final String[] projection, final String selection,
                           final String[] selectionArgs, final String sortOrder) {
        checkProjection(projection, ArrayUtils.merge(EntityColumns.entityProjection,
                TaskContract.PROJECTION, ContactProjection.PROJECTION));

        final QueryParams params = new QueryParams();
        params.tableName = "Tasks";
        params.projection = projection;
        params.selection = selection;
        params.selectionArgs = selectionArgs;
        params.sortOrder = sortOrder;
        params.uriMatch = UriUtils.matchUri(uriMatcher, uri);
        // The unified provider hands on the section keys of TaskSectionSql (title, due_date, ...):
        // on the list items and tags, whose columns their ORDER BY names, each stands for it.
        final TaskSectionSql sections = new TaskSectionSql(getContext());
        if (params.uriMatch > 1 && sections.hasSection(sortOrder)) {
            params.sortOrder = sections.getOrderBy(sortOrder);
        }

        switch (params.uriMatch) {
            case 0:
                return queryTable(uri, params);
            case 1:
                params.selection = PimContentProvider.whereWithId(
                        String.valueOf(UriUtils.parseId(uri, params.uriMatch)), params.selection);
                return queryTable(uri, params);
            case 2:
                params.projection = DeletedRowUtils.mapColumns(params.projection, taskProjectionMap);
                bodyHelper.addSearchJoin(params);
                return withSections(uri, queryTable(uri, params), params, sections, sortOrder);
            case 3:
                params.projection = DeletedRowUtils.mapColumns(params.projection, taskProjectionMap);
                params.selection = PimContentProvider.whereWithId(
                        String.valueOf(UriUtils.parseId(uri, params.uriMatch)), params.selection);
                bodyHelper.addSearchJoin(params);
                return queryTable(uri, params);
            case 4:
                params.projection = DeletedRowUtils.mapColumns(params.projection, filterProjectionMap);
                bodyHelper.prepareQuery(uri, params);
                return queryTable(uri, params);
            case 5:
                return propertyTable.query(params);
            case 6:
                params.projection = new String[]{uri.getLastPathSegment()};
                return propertyTable.query(params);
            case 7:
                TagManager.applyTagsQueryDefaults(params);
                return queryTable(uri, params);
            default:
                return null;
        }
    }

    /**
     * With getHeaders=true, the list items carry the titles and counts of their sections, as the
     * unified provider merges them. The section query wraps the list item query, so it reads the
     * columns of the caller's projection, under the same selection arguments.
     */
    private Cursor withSections(Uri uri, Cursor cursor, QueryParams params, TaskSectionSql sections,
                                String sortOrder) {
        if (cursor == null || !uri.getBooleanQueryParameter("getHeaders", false)) {
            return cursor;
        }
        // "name" and sort orders of no section type have no section query.
        final String sectionQuery = sections.buildSectionQuery(buildSelectSql(params), sortOrder);
        if (sectionQuery == null) {
            return cursor;
        }
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<Integer> counts = new ArrayList<>();
        try (Cursor sectionCursor = getReadableDatabase().rawQuery(sectionQuery, params.selectionArgs)) {
            SectionUtils.readSections(titles, counts, sectionCursor);
        }
        SectionUtils.setSectionExtras(cursor, SectionUtils.sectionBundle(titles, counts));
        return cursor;
    }

    @Override
    public int pimUpdate(final Uri uri, final ContentValues values, final String selection,
                         final String[] selectionArgs) {
        int rowsUpdated = 0;
        final int matchedUri = UriUtils.matchUri(uriMatcher, uri);
        final long id = UriUtils.parseId(uri, matchedUri);
        if (matchedUri == 1) {
            taskTable.serializeTags(values);
            rowsUpdated = updateRows(uri, "Tasks", values,
                    PimContentProvider.whereWithId(String.valueOf(id), selection), selectionArgs);
        } else if (matchedUri == 5) {
            rowsUpdated = propertyTable.replace(values);
        }
        if (rowsUpdated > 0) {
            notify(uri);
            notifyRowUpdated(LIST_ITEM_URI, id);
        }
        return rowsUpdated;
    }

    public static final class DatabaseHelper extends SyncDatabaseHelper {

        private SearchIndexManager bodyHelper;

        public DatabaseHelper(Context context) {
            // Version 15 is the highest level used in TaskSchema.createSchema.
            super(context, "TaskProvider.db", null, 15, LOGTAG);
        }

        @Override
        public void createSchema2(final SchemaBuilder builder) {
            TaskSchema.createSchema(builder, new MigrationCallback() {
                @Override
                public void beforeMigration(final int version, SQLiteDatabase db) {
                }

                @Override
                public void afterMigration(final int version, SQLiteDatabase db) {
                    // Level 9 moves the search index to its second version.
                    if (bodyHelper != null) {
                        bodyHelper.populateIndex(db, version, true);
                    }
                }
            });
        }

        @Override
        public SchemaBuilder getSchema() {
            final SchemaBuilder builder = new SchemaBuilder(getVersion());
            createSchema2(builder);
            return builder;
        }

        @Override
        protected void onDatabaseReset(final SQLiteDatabase db, int oldVersion) {
            Logger2.info(LOGTAG, "onDatabaseReset: failedVersion=%d", oldVersion);
        }
    }
}
