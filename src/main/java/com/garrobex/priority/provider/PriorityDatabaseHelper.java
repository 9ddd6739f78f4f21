/*
 * Declares the priority provider's SQLite schema through a SchemaBuilder: four tables, each keyed
 * by account_id and duid, with a priority_state column that defaults to 0. createSchema2 adds the
 * tables in a fixed order and then passes the same builder to any schema extensions. In this class
 * getSchemaExtensions returns null, so no extension tables are added.
 */
package com.garrobex.priority.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.pimbase.database.PimDatabaseHelper;

import handlers.SchemaExtension;
import logging.Logger;
import db.schema.SchemaBuilder;

class PriorityDatabaseHelper extends PimDatabaseHelper {

    // Database version.
    private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_NAME = "PriorityProvider.db";

    public PriorityDatabaseHelper(Context context) {
        // The version passed here is 4, and the meeting table's declarations reuse that same
        // number.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * duid carries its own UNIQUE as well as the (account_id, duid) pair, so a duid cannot repeat
     * even under a different account.
     */
    private void createEmailConversationTable(SchemaBuilder schema) {
        // Create the EmailConversation Table
        schema.createTable(1, "EmailConversation")
                .addColumnFrom(1, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "duid", "INTEGER NOT NULL UNIQUE")
                .addColumnFrom(1, "priority_state", "INTEGER NOT NULL DEFAULT 0")
                .addConstraintFrom(1, null, "UNIQUE (account_id, duid)", true);
    }

    private void createEmailMessageTable(SchemaBuilder schema) {
        // Create the EmailMessage Table
        schema.createTable(1, "EmailMessage")
                .addColumnFrom(1, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "duid", "INTEGER NOT NULL UNIQUE")
                .addColumnFrom(1, "priority_state", "INTEGER NOT NULL DEFAULT 0")
                .addConstraintFrom(1, null, "UNIQUE (account_id, duid)", true);
    }

    /**
     * Unlike the other three tables, duid is not unique on its own here. Both uniqueness rules are
     * scoped to an account: one on duid and one on the friendly_name and address pair. So one
     * address may appear twice under an account if the friendly names differ.
     */
    private void createEmailSenderTable(SchemaBuilder schema) {
        // Create the EmailSender Table
        schema.createTable(1, "EmailSender")
                .addColumnFrom(1, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "duid", "INTEGER NOT NULL")
                .addColumnFrom(1, "friendly_name", "TEXT NOT NULL")
                .addColumnFrom(1, "address", "TEXT NOT NULL")
                .addColumnFrom(1, "priority_state", "INTEGER NOT NULL DEFAULT 0")
                .addConstraintFrom(1,
                        "UK_EMAIL_SENDER_FRIENDLY_NAME_ADDRESS",
                        "UNIQUE (account_id, friendly_name, address)", true)
                .addConstraintFrom(1, null, "UNIQUE (account_id, duid)", true);
    }

    /**
     * The other tables pass 1 to the builder, while this table passes 4, the same value as
     * DATABASE_VERSION.
     */
    private void createMeetingMessageTable(SchemaBuilder schema) {
        final int MEETING_TABLE_VERSION = 4;

        // Create the MeetingMessage Table
        schema.createTable(MEETING_TABLE_VERSION, "MeetingMessage")
                .addColumnFrom(MEETING_TABLE_VERSION, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(MEETING_TABLE_VERSION, "duid", "INTEGER NOT NULL UNIQUE")
                .addColumnFrom(MEETING_TABLE_VERSION, "priority_state", "INTEGER NOT NULL DEFAULT 0")
                .addConstraintFrom(MEETING_TABLE_VERSION, null, "UNIQUE (account_id, duid)", true);
    }

    @Override
    public void createSchema2(SchemaBuilder schema) {
        Logger.debug("Priority", "PriorityDatabaseHelper: createSchema()");
        createEmailConversationTable(schema);
        createEmailMessageTable(schema);
        createMeetingMessageTable(schema);
        createEmailSenderTable(schema);
        // Extensions run only after the four built-in tables have been declared. A null array is
        // skipped rather than iterated.
        SchemaExtension[] schemaExtensions = getSchemaExtensions();
        if (schemaExtensions != null) {
            for (SchemaExtension schemaExtension : schemaExtensions) {
                schemaExtension.createSchema(schema);
            }
        }
    }

    @Override
    protected void onDatabaseReset(SQLiteDatabase db, final int version) {
    }

    /**
     * This method is package-private and not final, so a subclass in this package can return
     * extensions for createSchema2 to apply.
     */
    SchemaExtension[] getSchemaExtensions() {
        // No extensions are supplied by this class itself
        return null;
    }
}
