package com.garrobex.task.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract between the TaskProvider and applications: its uris and the columns of its Tasks
 * table.
 */
public final class TaskContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.garrobex.task.provider");

    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.task.provider/task");
    public static final Uri TASKS_URI = CONTENT_URI;

    /**
     * Observers of the tasks are notified on the task uri.
     */
    public static final Uri NOTIFY_URI = CONTENT_URI;

    public static final String[] ID_PROJECTION = new String[] {
            BaseColumns._ID
    };

    /**
     * Every column of the Tasks table.
     */
    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            "syncServerId",
            "dirty",
            "deleted",
            "accountKey",
            "mailboxKey",
            "subject",
            "importance",
            "utc_start_date",
            "start_date",
            "utc_due_date",
            "due_date",
            "complete",
            "completed_date",
            "sensitivity",
            "reminder_set",
            "reminder_date",
            "body",
            "creation_date",
            "rrule",
            "rrule_start_date",
            "dead_occur",
            "regenerate",
            "tags",
            "body_type",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "sync5"
    };

    /**
     * Implemented by the schema of the Tasks database.
     */
    public interface SchemaDefinition {
    }

    private TaskContract() {
    }
}
