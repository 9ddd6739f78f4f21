/*
 * syncColumns is the projection queryNote reads into an existing note; noteColumns lists the
 * content columns of a note.
 */
package notes;

/**
 * Notes specific syncing columns.
 */
public final class NoteSyncColumns {

    public static final String[] syncColumns = {"_id",
        "syncServerId", "dirty",
        "deleted", "accountKey",
        "mailboxKey", "creationDate",
        "sync2"};

    public static final String[] noteColumns = {"subject",
        "messageClass", "lastModifiedDate",
        "body", "tags",
        "bodyType", "_count",
        "sync1", "sync2",
        "sync3", "sync4", "sync5"};
}
