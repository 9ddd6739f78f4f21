package exchange.ews;

/**
 * Folder permission levels.
 */
public enum PermissionLevel {
    /**
     * Same order as the calendar levels, without the two free/busy ones.
     */
    OWNER,
    PUBLISHING_EDITOR,
    EDITOR,
    PUBLISHING_AUTHOR,
    AUTHOR,
    NONEDITING_AUTHOR,
    REVIEWER,
    CONTRIBUTOR,
    CUSTOM,
    NONE,
    /**
     * No level given: a delegate's folder left at this level is not sent, so the server keeps it.
     */
    NOT_DEFINED
}
