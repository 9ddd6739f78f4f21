/*
 * Binds the shared search index logic to the Tasks table, keyed by _id and indexing
 * TaskSchema.textColumns, with static helpers that TaskSchema.createSearchTables calls to register
 * search tables and delete triggers.
 */
package com.garrobex.task.provider;

import android.net.Uri;

import app.db.AbstractSyncProvider;
import db.schema.SchemaBuilder;
import search.index.SearchIndexManager;

public class TaskSearchIndex extends SearchIndexManager {

    public TaskSearchIndex(AbstractSyncProvider.SyncDatabaseHelper openHelper) {
        super(openHelper, "Tasks", "_id", TaskSchema.textColumns, "body");
    }

    public static void createTriggers(int from, int to, SchemaBuilder builder, int expectedVersion) {
        SearchIndexManager.addDeleteTrigger(from, to, builder, "Tasks", "_id", expectedVersion);
    }

    public static void createIndexes(int from, int to, SchemaBuilder builder, String[] textColumns, int expectedVersion) {
        SearchIndexManager.createSearchTable(from, to, builder, "Tasks", "_id", textColumns, expectedVersion);
    }

    @Override
    public void prepareQuery(Uri uri, AbstractSyncProvider.QueryParams parameters) {
        // Supplies textColumnMap so the generic primary_text and secondary_text query fields
        // resolve to the subject and body columns.
        super.buildQuery(uri, parameters, TaskSchema.textColumnMap);
    }

    @Override
    protected String getLanguageIdColumn() {
        // Language ids come from body_type, which the schema defaults to 1 for each new task.
        return "body_type";
    }

    @Override
    protected int getLanguageId() {
        return 2;
    }
}
