/*
 * Lists the permission levels a calendar folder can carry, including free/busy-only levels, custom
 * and none.
 */
package exchange.ews;

/**
 * Calendar folder permission level.
 */
public enum CalendarPermissionLevel {
    OWNER,
    PUBLISHING_EDITOR,
    EDITOR,
    PUBLISHING_AUTHOR,
    AUTHOR,
    NONEDITING_AUTHOR,
    REVIEWER,
    CONTRIBUTOR,
    FREE_BUSY_TIME_ONLY,
    FREE_BUSY_TIME_AND_SUBJECT_AND_LOCATION,
    CUSTOM,
    NONE
}
