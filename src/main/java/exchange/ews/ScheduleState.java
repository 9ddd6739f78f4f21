package exchange.ews;

/**
 * Whether automatic replies are off, on, or on for a time range: OofState on the wire.
 */
public enum ScheduleState {
    DISABLED,
    ENABLED,
    SCHEDULED
}
