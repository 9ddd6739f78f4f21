package exchange.ews;

/**
 * Well-known folders of a mailbox; NONE for a folder that is not distinguished.
 */
public enum FolderType {
    NONE,
    MAILBOX_ROOT,
    INBOX,
    OUTBOX,
    DRAFTS,
    SENT_ITEMS,
    DELETED_ITEMS,
    JUNK_EMAIL,
    CALENDAR,
    CONTACTS,
    TASKS,
    NOTES,
    JOURNAL,
    HOLDS_MESSAGES,
    IM_CONTACT_LIST,
    QUICK_CONTACTS,
    RECIPIENT_CACHE
}
