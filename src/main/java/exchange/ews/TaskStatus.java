package exchange.ews;

/**
 * The state of a task (EWS TaskStatusType).
 */
public enum TaskStatus {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    WAITING_ON_OTHERS,
    DEFERRED
}
