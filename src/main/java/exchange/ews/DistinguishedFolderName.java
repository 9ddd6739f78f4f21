/*
 * Names the predefined mailbox folders, from everyday ones such as the inbox and calendar to
 * system roots such as recoverable items.
 */
package exchange.ews;

/**
 * Predefined folder names.
 */
public enum DistinguishedFolderName {
    CALENDAR,
    CONTACTS,
    DELETED_ITEMS,
    DRAFTS,
    INBOX,
    JUNK_EMAIL,
    JOURNAL,
    NOTES,
    OUTBOX,
    SENT_ITEMS,
    TASKS,
    ALL,
    MANAGED_CUSTOM_FOLDER,
    RSS_SUBSCRIPTIONS,
    SYNC_ISSUES,
    CONVERSATION_HISTORY,
    PERSONAL,
    RECOVERABLE_ITEMS,
    NON_IPM_ROOT
}
