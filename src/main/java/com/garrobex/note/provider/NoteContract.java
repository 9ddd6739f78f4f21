/*
 * Defines the note provider's content URIs and the column-name arrays that callers use as query
 * projections and as the set of searchable columns.
 */
package com.garrobex.note.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract between the NoteProvider and applications. Contains definitions
 * for the supported URIs and columns.
 */
public final class NoteContract {
    /**
     * NOTES_URI adds the note path to this base, and a single note's URI is that path followed by
     * '/' and the note's _id.
     */
    public static final Uri AUTHORITY_URI =
            Uri.parse("content://com.garrobex.note.provider");

    public static final Uri NOTES_URI =
            Uri.parse("content://com.garrobex.note.provider/note");

    public static final String[] ID_PROJECTION = new String[] {
            BaseColumns._ID
    };

    public static final String[] NOTE_PROJECTION = new String[] {
            BaseColumns._ID,
            "syncServerId",
            "dirty",
            "deleted",
            "accountKey",
            "mailboxKey",
            "subject",
            "messageClass",
            "lastModifiedDate",
            "creationDate",
            "body",
            "tags",
            "bodyType"
    };


    /**
     * Has the same columns as NOTE_PROJECTION in the same order, followed by the five columns
     * sync1 to sync5.
     */
    public static final String[] FULL_PROJECTION = new String[] {
            BaseColumns._ID,
            "syncServerId",
            "dirty",
            "deleted",
            "accountKey",
            "mailboxKey",
            "subject",
            "messageClass",
            "lastModifiedDate",
            "creationDate",
            "body",
            "tags",
            "bodyType",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "sync5"
    };

    /**
     * Define columns that have the ability to be filtered using the {@code SearchIndexManager}.
     */
    public interface NoteColumns extends BaseColumns {

        /**
         * A subset of the note columns open to search filtering; it leaves out the id, sync,
         * account, mailbox, dirty and deleted columns.
         */
        String[] SEARCHABLE_COLUMNS = new String[] {
                "subject",
                "messageClass",
                "lastModifiedDate",
                "body",
                "bodyType",
                "creationDate",
                "tags"
        };
    }
}
