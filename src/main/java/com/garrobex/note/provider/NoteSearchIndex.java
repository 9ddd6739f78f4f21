package com.garrobex.note.provider;

import android.net.Uri;

import app.db.AbstractSyncProvider;
import db.schema.SchemaBuilder;
import search.index.SearchIndexManager;

/**
 * Implementation of the {@link SearchIndexManager} for the notes body.
 */
public class NoteSearchIndex extends SearchIndexManager {

    /**
     * Construct an instance of this class to track changes to the data helper.
     *
     * @param helper the database helper that owns this body index.
     */
    public NoteSearchIndex(AbstractSyncProvider.SyncDatabaseHelper helper) {
        // Indexes the subject and body columns of Notes, keyed by _id.
        super(helper, "Notes", "_id", NoteSchema.textColumns,
                "body");
    }

    /**
     * Add the delete triggers of the search table for the notes table.
     *
     * @param startVersion the version that this snippet is added to the database.
     * @param stopVersion  the version that this snippet is no longer used, or -1.
     * @param builder      the builder used to create the database.
     * @param languageId   the language id to use for this version.
     */
    public static void createSyncTriggers(final int startVersion,
                                          final int stopVersion,
                                          final SchemaBuilder builder,
                                          final int languageId) {
        SearchIndexManager.addDeleteTrigger(startVersion, stopVersion, builder,
                "Notes", "_id", languageId);
    }

    /**
     * Add the search table triggers for the given columns of the notes table.
     *
     * @param startVersion the version this trigger installed for.
     * @param stopVersion  the version that ends the trigger's use, or -1.
     * @param builder      the create statements for the body database.
     * @param columns      the columns that are indexed.
     * @param languageId   the language types to use for this column. Text for v1 and html for v2.
     */
    public static void createColumnTriggers(final int startVersion,
                                            final int stopVersion,
                                            final SchemaBuilder builder,
                                            final String[] columns,
                                            final int languageId) {

        SearchIndexManager.createSearchTable(startVersion, stopVersion, builder,
                "Notes", "_id", columns, languageId);
    }

    @Override
    public void prepareQuery(Uri uri, AbstractSyncProvider.QueryParams params) {
        // Map the primary and secondary text onto the note columns.
        super.buildQuery(uri, params, NoteSchema.primaryProjectionMap);
    }

    @Override
    protected String getLanguageIdColumn() {
        // The language id is read from bodyType, whose schema default is 1.
        return "bodyType";
    }

    @Override
    protected int getLanguageId() {
        // Returns 2, the language id the triggers use from schema version 5 on.
        return 2;
    }
}
