package com.garrobex.note.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.calllog.ContactProjection;
import app.galsarel.provider.EntityColumns;
import app.common.ArrayUtils;
import app.common.Logger2;
import app.db.AbstractSyncProvider;
import app.db.DeletedRowUtils;
import app.db.PropertiesStore;
import app.db.DatabaseOps;
import app.db.TagManager;
import app.db.UriUtils;
import com.garrobex.pimbase.provider.PimContentProvider;
import db.schema.MigrationCallback;
import db.schema.SchemaBuilder;
import notes.provider.uris.ListItemTagUris;
import notes.provider.uris.NoteListUris;
import projection.ProjectionMap;
import search.index.SearchIndexManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Serves the Notes table, list_item views of it, a filter query, a properties store and tags. The
 * match codes set in registerUris drive every switch below.
 */
public class NoteProvider extends AbstractSyncProvider {

    static final String LOGTAG = "NoteProvider";
    /**
     * The <i>bodyProjection</i> is a projection of the body column using a search function to
     * marshall the column into a readable format.
     */
    private static final String bodyProjection =
            SearchIndexManager.toIndexedColumn("body") + " AS body";

    /**
     * This projection map selects columns from the notes table so that they map onto the list_item
     * uri columns.
     */
    private static final ProjectionMap noteProjectionMap;

    /**
     * This extends the <i>noteProjectionMap</i> by adding the message class, date and body
     * columns to allow those fields to be queried.
     */
    private static final ProjectionMap listItemProjectionMap;

    /**
     * This extends the <i>noteProjectionMap</i> by adding {@code snippet} calls onto text columns
     * for filtering.
     */
    private static final ProjectionMap filterProjectionMap;
    private PropertiesStore propertyTable;
    private TagManager noteTable;
    private SearchIndexManager bodyHelper;

    static {
        // The uri column is NOTES_URI plus "/" and the row id, for example ".../note/42". SQLite
        // counts SUBSTR positions from 1, so a start of 0 with length 256 yields at most the first
        // 255 characters of the indexed body.
        ProjectionMap.Builder builder = ProjectionMap.builder();
        // ID column to identify the row
        builder.add("_id", "_id")
                // Account of the note
                .add("account_id", "accountKey")
                // Mime type hard coded to Note type
                .add("mime_type",
                        "'vnd.android.cursor.item/vnd.blackberry.note'")
                // ID column used to identify the note in this provider
                .add("duid", "_id")
                // Create a URI from the notes URI and the ID column
                .add("uri", "'" + NoteContract.NOTES_URI + "/'||" +
                        "_id")
                // Primary text is the message subject for notes
                .add("primary_text", "subject")
                // Secondary text is a preview of the body
                .add("secondary_text", String.format(Locale.US,
                        "SUBSTR(%s, 0, %d)",
                        SearchIndexManager.toIndexedColumn("body"),
                        256))
                        // There is no tertiary text
                .add("tertiary_text", "''")
                        // Project the creationDate column to match list_item uri timestamp column
                .add("timestamp", "creationDate")
                        // State, group and counts are not used
                .add("state", "''")
                .add("group_id", "''")
                .add("primary_count", "''")
                .add("secondary_count", "''");

        noteProjectionMap = builder.build();

        // Adds raw note columns under their own names for list_item queries.
        builder = noteProjectionMap.toBuilder();
        builder.add("messageClass")
                .add("lastModifiedDate")
                .add("body")
                .add("creationDate");

        listItemProjectionMap = builder.build();

        // Overrides primary_text and secondary_text with snippets 0 and 1 for filter queries.
        builder = noteProjectionMap.toBuilder();

        builder.add("primary_text", SearchIndexManager.getSnippet(0))
                .add("secondary_text", SearchIndexManager.getSnippet(1));

        filterProjectionMap = builder.build();
    }

    /**
     * If the body is set without a body type, the default text body type is added.
     *
     * @param values The values that will be writen to the main table.
     * @return The values object, so that it can be used inline.
     */
    private ContentValues ensureBodyType(ContentValues values) {
        // Only fills in bodyType when body is present. Values that already name a type or carry no
        // body pass through, and null returns null.
        if (values != null && values.containsKey("body") &&
                !values.containsKey("bodyType")) {
            values.put("bodyType", 1);
        }
        return values;
    }

    /**
     * Set the body selection to the database column name for the selected <i>body</i> preference.
     *
     * @param params An object wrapping the query parameters.
     * @param bodyPreference Specifies whether to get HTML or text value.
     */
    private void applyBodyPreference(AbstractSyncProvider.QueryParams params,
                                     final String bodyPreference) {
        // Any preference other than html, including the default text, rewrites body as plain text
        // from the search index. With html the projection is left untouched.
        if (!"html".equals(bodyPreference) && params.projection != null) {
            List<String> projectionList = Arrays.asList(params.projection);
            if (projectionList.contains("body")
                    || projectionList.contains("bodyType")) {

                // Update the projection to use the value from the preferred body column name.
                String[] newProjection = new String[params.projection.length];
                // The copy keeps the caller's array unchanged, since Arrays.asList writes
                // replacements through to the array it wraps.
                System.arraycopy(params.projection, 0, newProjection, 0, newProjection.length);

                projectionList = Arrays.asList(newProjection);
                // Add a default body type
                Collections.replaceAll(projectionList, "bodyType", "1 AS bodyType");
                // Use the search function on the body column to marshall the field into a plain
                // text format.
                if (Collections.replaceAll(projectionList, "body", bodyProjection)) {
                    // If the body projection was added, we add a join to the search column table
                    bodyHelper.addSearchJoin(params);
                }
                // Set the custom projection.
                params.projection = newProjection;
            }
        }
    }

    /**
     * Get the selected body preference from the uri parameters.
     *
     * @param uri The query URI.
     * @return Returns "text" or the lower case preference
     */
    private String getBodyPreference(Uri uri) {
        String bodyPreference = uri.getQueryParameter("bodyPreference");
        if (bodyPreference == null) {
            bodyPreference = "text";
        } else {
            // Trimmed and lower-cased so " HTML " matches "html".
            bodyPreference = bodyPreference.trim().toLowerCase();
        }
        return bodyPreference;
    }

    @Override
    public String getType(Uri uri) {
        // Codes 0 to 3 are the note and list_item uris. Filter, property and tag uris return no
        // type.
        switch (UriUtils.matchUri(uriMatcher, uri)) {

            case 1:
                return "vnd.android.cursor.item/vnd.blackberry.note";
            case 0:
                return "vnd.android.cursor.dir/vnd.blackberry.note";
            case 3:
                return "vnd.android.cursor.item/vnd.blackberry.notes.list";
            case 2:
                return "vnd.android.cursor.dir/vnd.blackberry.notes.list";

            default:
                return null;
        }
    }

    @Override
    protected void initializeDatabaseHelpers() {
        dbHelper = new DatabaseHelper(getContext());
        bodyHelper = new NoteSearchIndex((DatabaseHelper) dbHelper);
        noteTable = new TagManager(this, dbHelper, "Notes",
                "tags", ListItemTagUris.tagUri);
        propertyTable = new PropertiesStore(dbHelper);
        ((DatabaseHelper) dbHelper).setBodyHelper(bodyHelper);
    }

    @Override
    protected List<DatabaseOps> getListeners() {
        List<DatabaseOps> listeners = new ArrayList<>();
        listeners.add(bodyHelper);
        listeners.add(noteTable);
        return listeners;
    }

    @Override
    protected void registerUris(UriMatcher matcher) {
        // These codes are the case labels in getType, pimQuery, pimInsert and pimUpdate;
        // renumbering one means changing all of them.
        uriMatcher.addURI("com.garrobex.note.provider", "note", 0);
        uriMatcher.addURI("com.garrobex.note.provider", "note/#", 1);
        uriMatcher.addURI("com.garrobex.note.provider", "list_item", 2);
        uriMatcher.addURI("com.garrobex.note.provider", "list_item/#", 3);
        uriMatcher.addURI("com.garrobex.note.provider", "list_item/filter/*", 4);
        uriMatcher.addURI("com.garrobex.note.provider", "property", 5);
        uriMatcher.addURI("com.garrobex.note.provider", "property/*", 6);
        uriMatcher.addURI("com.garrobex.note.provider", "tag", 7);
    }

    @Override
    public int pimDelete(final Uri uri, final String selection, final String[] selectionArgs) {
        int rowsDeleted = deleteRows(uri, "Notes", selection, selectionArgs);
        // If the delete was successful, the uri and the matching notes list row are notified.
        if (rowsDeleted > 0) {
            notify(uri);
            // The list_item row with the same id is notified too, because list_item rows are
            // projections of Notes rows.
            notifyRowUpdated(NoteListUris.listItemUri, UriUtils.getId(uriMatcher, uri));
        }
        return rowsDeleted;
    }

    @Override
    public Uri pimInsert(Uri uri, ContentValues values) {

        Uri result = null;

        final int matchedUri = UriUtils.matchUri(uriMatcher, uri);

        switch (matchedUri) {

            case 0:
                noteTable.serializeTags(values);

                // Sync adapter inserts that carry only lastModifiedDate get the same creationDate,
                // instead of the column's current-time default.
                if (app.galsarel.provider.UriUtils.isSyncAdapterUri(uri) &&
                        values.containsKey("lastModifiedDate") &&
                        !values.containsKey("creationDate")) {

                    values.put("creationDate",
                            values.getAsLong("lastModifiedDate"));
                }

                result = insertRow(uri, "Notes", values);
                break;
        }

        // Property inserts replace by key and return the request uri. Other codes leave the result
        // null and notify nothing.
        if (matchedUri == 5) {
            propertyTable.replace(values);
            result = uri;
        }

        if (result != null) {
            // If the insert was successful, the note list must be notified.
            notify(uri);
            notify(NoteListUris.listItemUri);
        }
        return result;
    }

    @Override
    public Cursor pimQuery(final Uri uri, final String[] projection, final String whereClause,
                           final String[] selectionArgs, final String sortOrder) {

        // Requested columns are checked against the union of entity, full note, searchable and
        // contact columns before any query runs.
        checkProjection(projection, ArrayUtils.merge(EntityColumns.entityProjection,
                NoteContract.FULL_PROJECTION, NoteContract.NoteColumns.SEARCHABLE_COLUMNS,
                ContactProjection.PROJECTION));

        final QueryParams params = new QueryParams();
        params.tableName = "Notes";
        params.projection = projection;
        params.selection = whereClause;
        params.selectionArgs = selectionArgs;
        params.sortOrder = sortOrder;
        params.uriMatch = UriUtils.matchUri(uriMatcher, uri);

        Cursor cursor = null;

        switch (params.uriMatch) {
            case 0:
                applyBodyPreference(params, getBodyPreference(uri));
                cursor = queryTable(uri, params);
                break;

            case 1:
                applyBodyPreference(params, getBodyPreference(uri));
                long id = UriUtils.parseId(uri, params.uriMatch);
                String selectCurrent = String.valueOf(id);
                params.selection = PimContentProvider.whereWithId(selectCurrent, params.selection);
                cursor = queryTable(uri, params);
                break;

            case 2:
                // This query returns a LIST_ITEM model
                applyBodyPreference(params, getBodyPreference(uri));
                // The body preference runs first, on the caller's column names; mapColumns then
                // rewrites them into list item expressions.
                params.projection = DeletedRowUtils.mapColumns(params.projection, listItemProjectionMap);
                // Include the body table in the query so that we can add snippets to the notes list.
                bodyHelper.addSearchJoin(params);
                cursor = queryTable(uri, params);
                break;

            case 3:
                // This query returns a LIST_ITEM model
                applyBodyPreference(params, getBodyPreference(uri));
                // The single list item uses the base map, so it lacks the messageClass,
                // lastModifiedDate, body and creationDate columns that the list query offers.
                params.projection = DeletedRowUtils.mapColumns(params.projection, noteProjectionMap);
                id = UriUtils.parseId(uri, params.uriMatch);
                selectCurrent = String.valueOf(id);
                params.selection = PimContentProvider.whereWithId(selectCurrent, params.selection);
                // Include the body table in the query so that we can add snippets to the notes list.
                bodyHelper.addSearchJoin(params);
                cursor = queryTable(uri, params);
                break;

            // Filter queries skip the body preference; their text columns come from search
            // snippets.
            case 4:
                // This query returns a LIST_ITEM model
                params.projection = DeletedRowUtils.mapColumns(params.projection, filterProjectionMap);
                // Prepare the query parameters using the matching query from the body table.
                bodyHelper.prepareQuery(uri, params);
                cursor = queryTable(uri, params);
                break;

            case 5:
                cursor = propertyTable.query(params);
                break;

            case 6:
                // The projection is replaced by the property name taken from the last path
                // segment.
                params.projection = new String[]{uri.getLastPathSegment()};
                cursor = propertyTable.query(params);
                break;

            case 7:
                TagManager.applyTagsQueryDefaults(params);
                cursor = super.queryTable(uri, params);
                break;

        }

        // Unmatched codes fall through and return a null cursor.
        return cursor;
    }

    @Override
    public int pimUpdate(final Uri uri, final ContentValues values, final String whereClause,
                         final String[] selectionArgs) {
        int rowsUpdated = 0;
        final int matchedUri = UriUtils.matchUri(uriMatcher, uri);
        // The id is parsed before the match is checked; it is used for the where clause and the
        // list item notification.
        final long id = UriUtils.parseId(uri, matchedUri);

        // Body updates without a type are stored as type 1.
        ensureBodyType(values);

        // Only single-note and property uris update; the note id is combined with the caller's
        // where clause.
        if (matchedUri == 1) {
            noteTable.serializeTags(values);
            final String selectCurrent = String.valueOf(id);
            final String whereId = PimContentProvider.whereWithId(selectCurrent, whereClause);
            rowsUpdated = updateRows(uri, "Notes", values, whereId, selectionArgs);
        }

        if (matchedUri == 5) {
            rowsUpdated = propertyTable.replace(values);
        }
        if (rowsUpdated > 0) {
            notify(uri);
            notifyRowUpdated(NoteListUris.listItemUri, id);
        }

        return rowsUpdated;
    }

    public static final class DatabaseHelper extends SyncDatabaseHelper {

        private SearchIndexManager bodyHelper = null;

        public DatabaseHelper(Context context) {
            // Version 9 is the highest version used in NoteSchema.createTables; a new schema step
            // needs a higher number here.
            super(context, "NoteProvider.db", null, 9, LOGTAG);
        }

        @Override
        public void createSchema2(final SchemaBuilder builder) {
            NoteSchema.createTables(mContext, builder, new MigrationCallback() {
                @Override
                public void beforeMigration(final int version, SQLiteDatabase db) {
                }

                @Override
                public void afterMigration(final int version, SQLiteDatabase db) {
                    // The body helper is set only after construction, so a migration that runs
                    // before then skips index population.
                    if (bodyHelper != null) {
                        // Populate the search index for this migration version
                        boolean migrated = version >= 7;
                        // Migrations at version 7 and above pass migrated as true.
                        bodyHelper.populateIndex(db, version, migrated);
                    }
                }
            });
        }

        @Override
        public SchemaBuilder getSchema() {
            // Schema builder for the current database version
            final SchemaBuilder builder = new SchemaBuilder(getVersion());
            // Add the body trigger function to the builder.
            NoteSchema.createBodyTriggers(builder);
            return builder;
        }

        /**
         * Set a reference to the body helper
         *
         * @param helper a {@link SearchIndexManager} for this database.
         */
        public void setBodyHelper(SearchIndexManager helper) {
            this.bodyHelper = helper;
        }

        @Override
        public void onDatabaseReset(final SQLiteDatabase db, int oldVersion) {
            Logger2.info(LOGTAG, "onDatabaseReset: failedVersion=%d", oldVersion);
        }

        @Override
        public void onPimUpgrade(SQLiteDatabase database, final int oldVersion,
                                 final int newVersion) {
            super.onPimUpgrade(database, oldVersion, newVersion);
            boolean resync = false;
            // A resync runs when the upgrade reaches version 6 or 7 from below. For example, 5 to
            // 6 and 6 to 9 resync, but 7 to 9 does not.
            if (oldVersion < 6 && newVersion >= 6) {
                resync = true;
            } else if (oldVersion < 7 &&
                    newVersion >= 7) {
                resync = true;
            }

            if (resync) {
                // Trigger a resync after upgrading past version 6 or 7
                Logger2.info(LOGTAG, "triggering resync after upgrade: oldVersion=%d, newVersion=%d",
                        oldVersion, newVersion);
                deleteRowsAndAwaitUpgrade(database, "Notes",
                        "accountKey", new Integer[]{46, 49});
            }
        }
    }
}
